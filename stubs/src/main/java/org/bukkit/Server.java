// Stand-in for the Paper server API, which no registry here serves: only the members this plug-in
// and the stand-in server in stubs/ call.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    BukkitScheduler getScheduler();

    BanList getBanList(BanList.Type type);

    PluginManager getPluginManager();
}
