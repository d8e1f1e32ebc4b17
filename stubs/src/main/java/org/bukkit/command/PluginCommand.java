// Stand-in for the Bukkit API's PluginCommand: a command of plugin.yml, run by the stand-in host.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {
    private final String usage;
    private final JavaPlugin plugin;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, JavaPlugin plugin) {
        super(name);
        this.usage = usage;
        this.plugin = plugin;
        this.executor = plugin;
    }

    /**
     * Null is kept here; Bukkit instead falls back to the owning plugin.
     */
    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public String getUsage() {
        return usage;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
