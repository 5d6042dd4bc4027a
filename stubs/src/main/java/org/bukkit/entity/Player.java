// Stand-in for the Paper server API, which no registry here serves: only the members this plug-in
// and the stand-in server in stubs/ call.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.World;

public interface Player extends Audience {

    UUID getUniqueId();

    String getName();

    World getWorld();

    boolean hasPermission(String permission);

    void sendMessage(String message);

    /**
     * Disconnects the player, showing them the given text.
     */
    void kick(Component message);
}
