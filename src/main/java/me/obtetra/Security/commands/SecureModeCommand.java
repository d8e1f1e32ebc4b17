/*
 * Turns a player's secure mode on or off after a fixed chain of checks: command permission,
 * console refusal, a permission lock, and an existing password. Only then is the single
 * enable/disable argument parsed. The requested state goes to a confirmation conversation rather
 * than being applied here.
 */
package me.obtetra.Security.commands;

import me.obtetra.Security.Security;
import me.obtetra.Security.accounts.Account;
import me.obtetra.Security.conversations.SecureModeConfirmation;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SecureModeCommand implements CommandExecutor {

    private Security plugin;
    private SecureModeConfirmation secureModeConfirmation;

    public SecureModeCommand(Security plugin) {
        this.plugin = plugin;
        secureModeConfirmation = new SecureModeConfirmation(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("security.changemode")) {
            sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "no-perms", "You do not have permission to use that command"));
            return true;
        }

        if (sender instanceof Player) {
            Player player = (Player) sender;
            // Holding security.requiresecuremode blocks the command both ways, even for "enable".
            // Because this check comes before the argument check, such players never see the usage
            // text.
            if (player.hasPermission("security.requiresecuremode")) {
                player.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "SecureMode-permission-locked", "Your account is locked into secure mode"));
                return true;
            }

            Account account = plugin.getAccountFromCache(player);
            // The password check also comes before the argument count. A player without a password
            // gets this message even when the arguments are wrong.
            if (!account.hasPassword()) {
                sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "SecureMode-no-password", "You must protect your account with a password before you can set the security mode"));
                return true;
            }

            if (args.length != 1) {
                return false;
            }
            boolean secure;
            // Matching ignores case, so "Enable" and "ENABLE" both set true. Any other word is
            // echoed back in the error, and usage is not shown.
            if (args[0].equalsIgnoreCase("enable")) {
                secure = true;
            } else if (args[0].equalsIgnoreCase("disable")) {
                secure = false;
            } else {
                player.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "SecureMode-invalid-arg", "You must enter either enable or disable: {0}", args[0]));
                return true;
            }

            // Only the requested state is passed on; applying it is left to the confirmation
            // conversation.
            secureModeConfirmation.begin(player, secure);
            return true;
        } else {
            sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "SecureMode-console", "You must be logged in to change your security mode"));
            return true;
        }
    }
}
