// Stand-in for the Paper server API, which no registry here serves: only the members this plug-in
// and the stand-in server in stubs/ call.
package org.bukkit;

public interface World {

    String getName();
}
