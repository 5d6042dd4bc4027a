// Stand-in for the Paper server API, which no registry here serves: only the members this plug-in
// and the stand-in server in stubs/ call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /**
     * Registers every @EventHandler method of the listener.
     */
    void registerEvents(Listener listener, Plugin plugin);
}
