// Stand-in for a Paper (Minecraft) server, which no registry here serves and which is not rebuilt. It
// does the host's part for this plug-in and no more: loads it from plugin.yml, turns lines of text
// into players' chat and quits, runs scheduled tasks, carries out kicks and bans, and prints what
// each player sees.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.BanList;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Each chat line makes its sender online, fires the chat event to the registered listeners by
 * priority, then prints what each viewer sees; it then runs the tasks queued through the
 * scheduler. Kicks and quits remove the player and fire a quit event.
 */
public class StandInServer implements Server {

    private static final Pattern CHAT = Pattern.compile("(\\w+)(?:@(\\S+))?: (.*)");

    private final File folder;
    private final PrintStream out;
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final Map<String, Date> bans = new HashMap<>(); // name -> expiry, null = permanent
    private final List<Listener> listeners = new ArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private JavaPlugin plugin;

    /**
     * @param folder the folder the server runs in; plug-ins keep their data under plugins/
     * @param out    where everything that players see is printed
     */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File("."), System.out);
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.handle(line);
        }
        server.disable();
    }

    /**
     * Creates the main class that plugin.yml names, with the data folder plugins/<name>, and
     * enables it.
     */
    public JavaPlugin enable() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = getClass().getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), name);
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
    }

    /**
     * Carries out one line: "name: message" (chat in world "world"), "name@world: message",
     * "/op name" (every permission) or "/quit name". A player is online from her first chat line.
     */
    public void handle(String line) {
        Matcher chat = CHAT.matcher(line);
        if (line.startsWith("/op ")) {
            operators.add(line.substring(4).trim());
            out.println(line.substring(4).trim() + " is now a server operator");
        } else if (line.startsWith("/quit ")) {
            StandInPlayer player = online.get(line.substring(6).trim());
            if (player != null) {
                quit(player);
            }
        } else if (chat.matches()) {
            chat(chat.group(1), chat.group(2) != null ? chat.group(2) : "world", chat.group(3));
        } else if (!line.isBlank()) {
            out.println("Not understood: " + line);
        }
    }

    private void chat(String name, String world, String message) {
        if (bans.containsKey(name) && (bans.get(name) == null || bans.get(name).after(new Date()))) {
            out.println(name + " is banned");
            return;
        }
        StandInPlayer player = online.computeIfAbsent(name, StandInPlayer::new);
        player.world = world;

        // Paper fires AsyncChatEvent off the main thread, but here it is fired on the calling
        // thread.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(message),
                new LinkedHashSet<>(online.values()));
        fire(event);
        if (event.isCancelled()) {
            out.println("(" + name + "'s message was cancelled)");
        } else {
            for (Audience viewer : event.viewers()) {
                out.println("[to " + ((Player) viewer).getName() + "] <" + name + "> " + plain(event.message()));
            }
        }
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
    }

    private void quit(StandInPlayer player) {
        online.remove(player.name);
        out.println(player.name + " left the game");
        fire(new PlayerQuitEvent(player));
    }

    /**
     * Calls the registered handlers for the event in priority order.
     */
    private void fire(Object event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    EventHandler handler = method.getAnnotation(EventHandler.class);
                    if (handler == null || handler.priority() != priority
                            || !method.getParameterTypes()[0].isInstance(event)
                            || handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                        continue;
                    }
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public BukkitScheduler getScheduler() {
        // The owning plug-in is ignored, and a task runs only once the current chat line is
        // handled, not on the next server tick as in Bukkit.
        return (owner, task) -> tasks.add(task);
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        // The ban type is ignored and every ban is keyed by name in one map, whereas Bukkit keeps
        // separate lists for each type.
        return (target, reason, expires, source) -> {
            bans.put(target, expires);
            out.println("Banned " + target + " until " + (expires == null ? "forever" : expires.toInstant())
                    + " by " + source + ": " + reason);
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return (listener, owner) -> listeners.add(listener);
    }

    private class StandInPlayer implements Player {

        private final String name;
        private String world;

        StandInPlayer(String name) {
            this.name = name;
            out.println(name + " joined the game");
        }

        @Override
        public UUID getUniqueId() {
            // The UUID that a server in offline mode gives a name
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public World getWorld() {
            String current = world;
            return () -> current;
        }

        @Override
        public boolean hasPermission(String permission) {
            // The permission argument is ignored: operators pass every check and others none,
            // whereas Bukkit also honours permissions granted to non-operators.
            return operators.contains(name);
        }

        @Override
        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }

        @Override
        public void kick(Component message) {
            out.println(name + " was kicked: " + plain(message));
            quit(this);
        }
    }
}
