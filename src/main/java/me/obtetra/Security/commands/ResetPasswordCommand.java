/*
 * Lets an admin clear a named player's password through the account cache. The reply says whether
 * the reset happened or the name was unknown.
 */
package me.obtetra.Security.commands;

import me.obtetra.Security.Security;
import me.obtetra.Security.accounts.Account;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ResetPasswordCommand implements CommandExecutor {

    private Security plugin;

    public ResetPasswordCommand(Security plugin) {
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

        String playerName = args[0];
        // A null account means the name is not in the cache, and nothing is reset.
        Account account = plugin.getAccountFromCache(playerName);
        if (account == null) {
            sender.sendMessage(plugin.getLanguage().get(sender, "unknown-player", "{0} is not a member of this server", playerName + plugin.getCommandColour()));
        } else {
            // The reset runs at once, with no confirmation conversation, unlike a player's own
            // password change when a password already exists.
            account.resetPassword();
            sender.sendMessage(plugin.getLanguage().get(sender, "password-reset", "{0}'s password has been reset. They will not be prompted to enter a password on logging in", playerName + plugin.getCommandColour()));
        }
        return true;
    }
}
