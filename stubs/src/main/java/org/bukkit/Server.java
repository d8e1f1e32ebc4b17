// Stand-in for the Bukkit API's Server; standin.Host implements it.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    boolean getOnlineMode();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    void banIP(String address);

    void unbanIP(String address);

    BukkitScheduler getScheduler();
}
