/*
 * Builds a reusable chat conversation that asks a player for their account password to unlock the
 * account, with a 60-second limit. The constructor sets up one ConversationFactory with a single
 * prompt. That prompt checks the typed text against the cached Account. On a match it calls
 * playerValidated and ends with a PromptReply confirmation. On a mismatch it records a strike
 * against the player's IP address and kicks them. An abandoned-conversation listener kicks the
 * player when the inactivity timeout expires, and begin starts a fresh conversation from the
 * shared factory.
 */
package me.obtetra.Security.conversations;

import me.obtetra.Security.Security;
import me.obtetra.Security.accounts.Account;

import org.bukkit.conversations.ConversationAbandonedEvent;
import org.bukkit.conversations.ConversationAbandonedListener;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.ConversationFactory;
import org.bukkit.conversations.ConversationPrefix;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class AccountUnlockConfirmation {

    /**
     * Built once in the constructor and shared by every call to begin, so every unlock
     * conversation gets the same prompt, timeout, listener and prefix.
     */
    private ConversationFactory template;

    public AccountUnlockConfirmation(Security plugin) {
        template = new ConversationFactory(plugin);
        // Stops the player's typed input from being echoed back to them, so the password does not
        // appear in their own chat.
        template.withLocalEcho(false);
        template.withFirstPrompt(new StringPrompt() {
            @Override
            public Prompt acceptInput(ConversationContext context, String input) {
                Security plugin = (Security) context.getPlugin();
                if (context.getForWhom() instanceof Player) {
                    Player player = (Player) context.getForWhom();
                    // Assumes the plugin cache already holds this player's account, since the
                    // result is used straight away for the password check.
                    Account account = plugin.getAccountFromCache(player);
                    if (account.passwordMatch(input)) {
                        plugin.playerValidated(player);
                        return new PromptReply(plugin.getLanguage().get(player, "account-unlocked", "Your account has been unlocked"));
                    } else {
                        // Each wrong password records a strike against the player's textual IP
                        // address before the kick is scheduled.
                        plugin.strike(player.getAddress().getAddress().getHostAddress());

                        // The kick goes through runTask so that it runs on the main server thread
                        // on a later tick, not inside input handling. The conversation itself ends
                        // right away through END_OF_CONVERSATION.
                        new BukkitRunnable() {

                            @Override
                            public void run() {
                                player.kickPlayer("Incorrect password");
                            }
                        }.runTask(plugin);
                        return Prompt.END_OF_CONVERSATION;
                    }
                }
                // Reached only when the conversation target is not a Player; nothing is checked or
                // changed.
                return Prompt.END_OF_CONVERSATION;
            }

            @Override
            public String getPromptText(ConversationContext cc) {
                Security plugin = (Security) cc.getPlugin();
                Player player = (Player) cc.getForWhom();
                return plugin.getLanguage().get(player, "unlock-prompt", "In order to unlock your account, you have 60 seconds to press T and enter the account password that you set for this server. If you have forgotten it, please exit Minecraft and send an email to {0} requesting a password reset", plugin.getEmail());
            }
        });
        // The timeout counts seconds without input. When it expires, the conversation is abandoned
        // with an InactivityConversationCanceller, which the listener below tests for.
        template.withTimeout(60);
        template.addConversationAbandonedListener(new ConversationAbandonedListener() {
            @Override
            public void conversationAbandoned(ConversationAbandonedEvent abandonedEvent) {
                // Only an inactivity timeout leads to a kick; abandonment by any other canceller
                // leaves the player online.
                if (abandonedEvent.getCanceller() instanceof InactivityConversationCanceller) {
                    if (abandonedEvent.getContext().getForWhom() instanceof Player) {
                        final Player player = (Player) abandonedEvent.getContext().getForWhom();

                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                player.kickPlayer("Timed out waiting for password");
                            }
                        }.runTask(abandonedEvent.getContext().getPlugin());
                    }
                }
            }
        });
        // Prepends the plugin's command colour to every prompt line this conversation shows.
        template.withPrefix(new ConversationPrefix() {

            @Override
            public String getPrefix(ConversationContext cc) {
                return ((Security) cc.getPlugin()).getCommandColour().toString();
            }
        });
    }

    /**
     * Each call builds a new conversation from the shared template and starts it at once, which
     * displays the unlock prompt.
     */
    public void begin(Player player) {
        template.buildConversation(player).begin();
    }
}
