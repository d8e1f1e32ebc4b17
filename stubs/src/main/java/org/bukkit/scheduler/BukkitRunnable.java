// Stand-in for the Bukkit API's BukkitRunnable: a Runnable that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTask(Plugin plugin) {
        return runTaskLater(plugin, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return plugin.getServer().getScheduler().runTaskLater(plugin, this, delay);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this);
    }
}
