// Stand-in for the Paper server API, which no registry here serves: only the members this plug-in
// and the stand-in server in stubs/ call.
package org.bukkit;

import java.util.Date;

public interface BanList {

    enum Type {
        NAME
    }

    /**
     * Bans target until expires, or for good when expires is null.
     */
    void addBan(String target, String reason, Date expires, String source);
}
