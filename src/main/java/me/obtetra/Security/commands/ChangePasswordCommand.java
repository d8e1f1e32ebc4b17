/*
 * Handles the player command for setting or changing an account password. It checks permission and
 * refuses the console, then looks at the player's cached account. A first password is set at once.
 * When a password already exists, the new one goes to a confirmation conversation instead.
 */
package me.obtetra.Security.commands;

import me.obtetra.Security.Security;
import me.obtetra.Security.accounts.Account;
import me.obtetra.Security.conversations.ChangePasswordConfirmation;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChangePasswordCommand implements CommandExecutor {

    private Security plugin;
    private ChangePasswordConfirmation changePasswordConfirmation;

    public ChangePasswordCommand(Security plugin) {
        this.plugin = plugin;
        // One confirmation object is built per executor and shared by every player who runs this
        // command.
        this.changePasswordConfirmation = new ChangePasswordConfirmation(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("security.changepassword")) {
            sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "no-perms", "You do not have permission to use that command"));
            return true;
        }

        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (args.length != 1) {
                // Returning false makes Bukkit show the command's usage text. Every other path
                // returns true because it has already sent its own message.
                return false;
            }
            String newPassword = args[0];
            Account account = plugin.getAccountFromCache(player);
            // Only an existing password needs confirming. An unprotected account is changed
            // directly and told the admin address from plugin.getEmail().
            if (account.hasPassword()) {
                changePasswordConfirmation.begin(player, newPassword);
            } else {
                account.changePassword(newPassword);
                player.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "password-set", "Your password has been set. If you forget your password please contact send an email to a server admin at {0}", plugin.getEmail()));
            }
            return true;
        } else {
            sender.sendMessage(plugin.getCommandColour() + plugin.getLanguage().get(sender, "console-change-password", "You must be logged in to change your password"));
            return true;
        }
    }
}
