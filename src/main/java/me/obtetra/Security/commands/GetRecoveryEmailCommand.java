/*
 * Lets an admin look up another player's recovery email by name. The account comes from the
 * plugin's cache, and the reply is the address, a notice that none is set, or an unknown-player
 * notice.
 */
package me.obtetra.Security.commands;

import me.obtetra.Security.Security;
import me.obtetra.Security.accounts.Account;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class GetRecoveryEmailCommand implements CommandExecutor {

    private Security plugin;

    public GetRecoveryEmailCommand(Security plugin) {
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
        // The lookup is by name, not by Player, so it also works for players who are offline. A
        // null result means the name is not in the cache.
        Account account = plugin.getAccountFromCache(playerName);
        if (account == null) {
            // The command colour is appended after the name, so only the text after the name takes
            // that colour. These replies carry no leading colour prefix, unlike the permission
            // message.
            sender.sendMessage(plugin.getLanguage().get(sender, "unknown-player", "{0} is not a member of this server", playerName + plugin.getCommandColour()));
        } else {
            String email = account.getEmail();
            // hasEmail is false for a player who has never set one.
            if (account.hasEmail()) {
                sender.sendMessage(plugin.getLanguage().get(sender, "display-recovery-email", "{0}'s recovery email address is {1}", playerName + plugin.getCommandColour(), email));
            } else {
                sender.sendMessage(plugin.getLanguage().get(sender, "no-recovery-email", "{0} does not have a recovery email set", playerName + plugin.getCommandColour()));
            }
        }
        return true;
    }
}
