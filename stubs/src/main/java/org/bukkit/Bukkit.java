// Stand-in for the Bukkit API's Bukkit class: static access to the stand-in server.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Called by the stand-in host when it starts. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Logger getLogger() {
        return Logger.getLogger("Server");
    }
}
