// Stand-in for the Bukkit API's PluginManager; standin.Host implements it.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);
}
