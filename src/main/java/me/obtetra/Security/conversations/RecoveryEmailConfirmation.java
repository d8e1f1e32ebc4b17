/*
 * Confirms a change of recovery email address by asking the player for their account password in a
 * chat conversation with a 60-second limit. begin puts the new address into session data and
 * starts the conversation. The prompt checks the typed password against the cached Account. If it
 * matches, the prompt reads the address back, saves it with setRecoveryEmail and replies with a
 * PromptReply naming it. A wrong password or an inactivity timeout kicks the player.
 */
package me.obtetra.Security.conversations;

import me.obtetra.Security.Security;
import me.obtetra.Security.accounts.Account;

import org.bukkit.conversations.Conversation;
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

public class RecoveryEmailConfirmation {

    private ConversationFactory template;

    /**
     * Key for the address in session data. Only this class holds the constant, so no other
     * session-data key can be equal to it.
     */
    private enum Keys {

        EMAIL
    }

    /**
     * Returns null if begin stored no address for this conversation; the cast expects a String.
     */
    private String getEmail(ConversationContext context) {
        return (String) context.getSessionData(Keys.EMAIL);
    }

    private void setEmail(ConversationContext context, String email) {
        context.setSessionData(Keys.EMAIL, email);
    }

    public RecoveryEmailConfirmation(Security plugin) {
        template = new ConversationFactory(plugin);
        // Non-modal, unlike the other conversations in this package, so the player keeps receiving
        // other chat while this prompt is open.
        template.withModality(false);
        template.withLocalEcho(false);
        template.withFirstPrompt(new StringPrompt() {
            @Override
            public Prompt acceptInput(ConversationContext context, String input) {
                Security plugin = (Security) context.getPlugin();
                if (context.getForWhom() instanceof Player) {
                    final Player player = (Player) context.getForWhom();
                    Account account = plugin.getAccountFromCache(player);
                    if (account.passwordMatch(input)) {
                        // The address was stored by begin before the conversation started. It is
                        // saved on the account and then filled into the reply as the {0} argument.
                        String email = getEmail(context);
                        account.setRecoveryEmail(email);
                        return new PromptReply(plugin.getLanguage().get(player, "recovery-email-set", "If you need to reset your password, you can confirm your identity using {0}", email));
                    } else {
                        // Wrong password: the kick is scheduled with runTask to run on the main
                        // thread on a later tick, and the conversation ends at once.
                        new BukkitRunnable() {

                            @Override
                            public void run() {
                                player.kickPlayer("Incorrect password");
                            }
                        }.runTask(plugin);
                        return Prompt.END_OF_CONVERSATION;
                    }
                }
                // Reached only when the target is not a Player; no address is saved.
                return Prompt.END_OF_CONVERSATION;
            }

            @Override
            public String getPromptText(ConversationContext cc) {
                Security plugin = (Security) cc.getPlugin();
                Player player = (Player) cc.getForWhom();
                return plugin.getLanguage().get(player, "recovery-email-password-prompt", "Please press T and enter your password to confirm email address change(60s timeout):");
            }
        });
        // After 60 seconds without input the conversation is abandoned with an inactivity
        // canceller, which the listener checks for.
        template.withTimeout(60);
        template.addConversationAbandonedListener(new ConversationAbandonedListener() {
            @Override
            public void conversationAbandoned(ConversationAbandonedEvent abandonedEvent) {
                // Only abandonment by inactivity kicks the player.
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
        template.withPrefix(new ConversationPrefix() {

            @Override
            public String getPrefix(ConversationContext cc) {
                return ((Security) cc.getPlugin()).getCommandColour().toString();
            }
        });
    }

    /**
     * setEmail must run on this conversation's own context before begin, because the prompt reads
     * the address from there when the password arrives.
     */
    public void begin(Player player, String email) {
        Conversation conversation = template.buildConversation(player);
        setEmail(conversation.getContext(), email);
        conversation.begin();
    }
}
