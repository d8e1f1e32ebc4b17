/*
 * Confirms switching an account into or out of secure mode by asking for the account password in a
 * chat conversation with a 60-second limit. begin records the requested mode as a Boolean in
 * session data and starts the conversation. The prompt checks the typed password against the
 * cached Account. On a match it reads the mode back, applies it with setMode and replies with text
 * that depends on the chosen mode. A wrong password or an inactivity timeout kicks the player.
 */
package me.obtetra.Security.conversations;

import me.obtetra.Security.Security;
import me.obtetra.Security.accounts.Account;

import org.bukkit.conversations.Conversation;
import org.bukkit.conversations.ConversationAbandonedEvent;
import org.bukkit.conversations.ConversationAbandonedListener;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.ConversationFactory;
import org.bukkit.conversations.InactivityConversationCanceller;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.StringPrompt;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class SecureModeConfirmation {

    private ConversationFactory template;

    /**
     * Key for the requested mode in session data; only this class holds the constant.
     */
    private enum Keys {

        SECURE
    }

    /**
     * Unboxes the stored Boolean, which needs a value under SECURE; begin always stores one before
     * the conversation starts.
     */
    private boolean isSecure(ConversationContext context) {
        return (Boolean) context.getSessionData(Keys.SECURE);
    }

    private void setSecure(ConversationContext context, boolean secure) {
        context.setSessionData(Keys.SECURE, secure);
    }

    public SecureModeConfirmation(Security plugin) {
        template = new ConversationFactory(plugin);
        template.withLocalEcho(false);
        template.withFirstPrompt(new StringPrompt() {
            @Override
            public Prompt acceptInput(ConversationContext context, String input) {
                Security plugin = (Security) context.getPlugin();
                if (context.getForWhom() instanceof Player) {
                    final Player player = (Player) context.getForWhom();
                    Account account = plugin.getAccountFromCache(player);
                    if (account.passwordMatch(input)) {
                        // setMode stores the value first; then true selects the secure-mode reply
                        // and false selects the other one.
                        boolean secure = isSecure(context);
                        account.setMode(secure);
                        if (secure) {
                            return new PromptReply(plugin.getLanguage().get(player, "SecureMode-enabled", "Your account is in secure mode. You will be prompted for password on every login"));
                        } else {
                            return new PromptReply(plugin.getLanguage().get(player, "SecureMode-disabled", "Your account is not in secure mode. You will only be prompted for password on logins from a different IP address"));
                        }
                    } else {
                        // Wrong password: no strike is recorded and no reply is shown. The kick
                        // runs on the main thread through runTask, and the method then falls
                        // through to END_OF_CONVERSATION.
                        new BukkitRunnable() {

                            @Override
                            public void run() {
                                player.kickPlayer("Incorrect password");
                            }
                        }.runTask(plugin);
                    }
                }
                return Prompt.END_OF_CONVERSATION;
            }

            @Override
            public String getPromptText(ConversationContext cc) {
                Security plugin = (Security) cc.getPlugin();
                Player player = (Player) cc.getForWhom();
                return plugin.getLanguage().get(player, "SecureMode-password-prompt", "Please press T and enter your account password to confirm security mode change(60s timeout):");
            }
        });
        // After 60 seconds without input the conversation is abandoned with an inactivity
        // canceller, which the listener turns into a kick.
        template.withTimeout(60);
        template.addConversationAbandonedListener(new ConversationAbandonedListener() {
            @Override
            public void conversationAbandoned(ConversationAbandonedEvent abandonedEvent) {
                // Only inactivity leads to a kick; other cancellers end the conversation quietly.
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
    }

    /**
     * The mode must be set on this conversation's context before begin so that acceptInput can
     * read it back; the boolean is autoboxed to a Boolean when stored.
     */
    public void begin(Player player, boolean secure) {
        Conversation conversation = template.buildConversation(player);
        setSecure(conversation.getContext(), secure);
        conversation.begin();
    }
}
