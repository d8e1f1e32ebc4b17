/*
 * Starts a confirmation conversation for a player who wants to set a recovery email. It refuses
 * senders without permission, the console, and players without a password. It also rejects text
 * that is not a single non-empty part on each side of one "@".
 */
package me.obtetra.Security.commands;

import me.obtetra.Security.Security;
import me.obtetra.Security.accounts.Account;
import me.obtetra.Security.conversations.RecoveryEmailConfirmation;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetRecoveryEmailCommand implements CommandExecutor {

    private Security plugin;
    private RecoveryEmailConfirmation recoveryEmailConfirmation;

    public SetRecoveryEmailCommand(Security plugin) {
        this.plugin = plugin;
        recoveryEmailConfirmation = new RecoveryEmailConfirmation(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("security.changeemail")) {
            sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "no-perms", "You do not have permission to use that command"));
            return true;
        }

        if (sender instanceof Player) {
            Player player = (Player) sender;
            // An address containing spaces arrives as several arguments, so it fails here and
            // shows usage.
            if (args.length != 1) {
                return false;
            }
            String email = args[0];
            Account account = plugin.getAccountFromCache(player);

            // A recovery email requires a password. This check runs before the format check, so a
            // player without a password never sees the invalid-email message.
            if (!account.hasPassword()) {
                player.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "SetRecoveryEmail-no-password", "You must secure your account with a password in order to use a recovery email"));
                return true;
            }

            String[] parts = email.split("@");
            if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
                player.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "invalid-email", "You must enter a valid email address"));
                return true;
            }

            // The address is only passed on here; storing it is left to the confirmation
            // conversation.
            recoveryEmailConfirmation.begin(player, email);
            return true;
        } else {
            sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "SetRecoveryEmail-console", "You must be logged in to change your recovery email"));
            return true;
        }
    }
}
