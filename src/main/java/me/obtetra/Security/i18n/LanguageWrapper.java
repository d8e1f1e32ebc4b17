package me.obtetra.Security.i18n;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import me.obtetra.Security.Security;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Gives the text of a message from {@code <language>.yml} in the plugin's data folder, or the
 * built-in text where that file does not hold the message's key.
 */
public class LanguageWrapper {
    private FileConfiguration messages = new YamlConfiguration();

    public LanguageWrapper(Security plugin, String language) {
        File messagesFile = new File(plugin.getDataFolder(), language + ".yml");
        if (messagesFile.exists()) {
            try {
                messages.load(messagesFile);
            } catch (IOException | InvalidConfigurationException ex) {
                plugin.getLogger().log(Level.SEVERE, "Unable to load messages file " + messagesFile.getName(), ex);
            }
        }
    }

    /**
     * The text for key, with each {n} replaced by args[n]
     */
    public String get(CommandSender sender, String key, String defaultText, Object... args) {
        String text = messages.getString(key, defaultText);
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
