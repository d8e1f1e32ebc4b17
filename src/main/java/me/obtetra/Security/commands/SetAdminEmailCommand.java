/*
 * Lets an admin store one admin email address on the plugin and echoes it back. This is the
 * address ChangePasswordCommand shows to players who set a first password.
 */
package me.obtetra.Security.commands;

import me.obtetra.Security.Security;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class SetAdminEmailCommand implements CommandExecutor {

    private Security plugin;

    public SetAdminEmailCommand(Security plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("security.admin")) {
            sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "no-perms", "You do not have permission to use that command"));
            return true;
        }

        if (args.length != 1) {
            return false;
        }

        // The address is stored exactly as typed, with no format check.
        String email = args[0];
        plugin.setEmail(email);
        sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "admin-email-set", "The admin email address has been set to {0}", email));
        return true;
    }
}
