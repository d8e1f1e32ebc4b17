// Stand-in for the Bukkit API's JavaPlugin: a plugin's main class, set up by the stand-in host.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Called by the stand-in host before onEnable; commands are keyed by lower-case name. */
    public final void init(Server server, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    public void saveDefaultConfig() {
        if (configFile().exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, configFile().toPath());
        } catch (IOException ex) {
            // Bukkit logs a failed copy of the resource rather than throwing.
            throw new UncheckedIOException(ex);
        }
    }

    public void reloadConfig() {
        // Unlike Bukkit, no defaults from the jar's config.yml are attached, so a key missing from
        // the file gives the caller's default.
        config = new YamlConfiguration();
        if (configFile().exists()) {
            try {
                config.load(configFile());
            } catch (IOException | InvalidConfigurationException ex) {
                logger.log(Level.SEVERE, "Cannot load " + configFile(), ex);
            }
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void saveConfig() {
        try {
            dataFolder.mkdirs();
            Files.writeString(configFile().toPath(), getConfig().saveToString());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Cannot save " + configFile(), ex);
        }
    }
}
