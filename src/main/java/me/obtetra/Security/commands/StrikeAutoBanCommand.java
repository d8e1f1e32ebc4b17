/*
 * Lets an admin configure automatic IP banning after repeated strikes. It accepts either the
 * single word "disabled" or a strike count plus a duration in minutes or "forever". Both values
 * are validated before plugin.setStrikeAutoBan is called, and the setting is echoed back.
 */
package me.obtetra.Security.commands;

import me.obtetra.Security.Security;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class StrikeAutoBanCommand implements CommandExecutor {

    private Security plugin;

    public StrikeAutoBanCommand(Security plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("security.admin")) {
            sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "no-perms", "You do not have permission to use that command"));
            return true;
        }

        // When there are not exactly two arguments, only a lone "disabled" (in any case) is
        // accepted. Every other count returns false, so Bukkit shows usage.
        if (args.length != 2) {
            if (args.length == 1 && args[0].equalsIgnoreCase("disabled")) {
                // Disabling stores Security.NO_AUTO_BAN as the strike count, with a duration of 0.
                plugin.setStrikeAutoBan(Security.NO_AUTO_BAN, 0);
                sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "StrikeAutoBan-disabled", "Strike auto-ban is disabled"));
                return true;
            } else {
                return false;
            }
        }

        int maxStrikes;
        try {
            // For example, "3" passes, "0" and "-2" fail the minimum of one strike, and "3.5" or
            // "three" throw NumberFormatException. Each failure sends its own message and returns
            // true.
            maxStrikes = Integer.parseInt(args[0]);
            if (maxStrikes < 1) {
                sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "StrikeAutoBan-not-enough-strikes", "There must be at least one strike needed to ban an IP"));
                return true;
            }
        } catch (NumberFormatException ex) {
            sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "StrikeAutoBan-strikes-NaN", "max-strikes must be a whole number: {0}", args[0]));
            return true;
        }

        int duration;
        try {
            // "forever" in any case is checked before parsing and maps to Security.FOREVER. A
            // numeric 0 is accepted; only negative numbers are rejected.
            if (args[1].equalsIgnoreCase("forever")) {
                duration = Security.FOREVER;
            } else {
                duration = Integer.parseInt(args[1]);
                if (duration < 0) {
                    sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "StrikeAutoBan-negative-duration", "Time doesn't run backwards: {0}", args[1]));
                    return true;
                }
            }
        } catch (NumberFormatException ex) {
            sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "StrikeAutoBan-duration-NaN", "duration must be a whole number of minutes: {0}", args[1]));
            return true;
        }

        plugin.setStrikeAutoBan(maxStrikes, duration);

        String durationString;
        // For arguments "3 30" the reply reads "Strike auto-ban set to ban for 30 mins after the 3
        // strike". The duration wording is built here, while the count is passed as-is.
        if (duration == Security.FOREVER) {
            durationString = "forever";
        } else {
            durationString = "for " + duration + " mins";
        }
        sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "StrikeAutoBan-set", "Strike auto-ban set to ban {0} after the {1} strike", durationString, maxStrikes));
        return true;
    }
}
