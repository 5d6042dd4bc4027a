// Stand-in for the Paper server API, which no registry here serves: only the members this plug-in
// and the stand-in server in stubs/ call.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * A chat message from a player, delivered to each audience left in viewers() unless cancelled.
 */
public class AsyncChatEvent implements Cancellable {

    private final Player player;
    private final Component message;
    private final Set<Audience> viewers;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message, Set<Audience> viewers) {
        this.player = player;
        this.message = message;
        this.viewers = viewers;
    }

    public Player getPlayer() {
        return player;
    }

    public Component message() {
        return message;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
