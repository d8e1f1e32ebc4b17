/*
 * Confirms a password change by asking the player for their current password in a chat
 * conversation with a 60-second limit. begin first stores the requested new password in the
 * conversation's session data and then starts the conversation. The single prompt checks the typed
 * text against the cached Account. On a match it reads the stored value back, passes it to
 * changePassword and ends with a PromptReply. A mismatch kicks the player, and so does an
 * inactivity timeout through the abandoned listener.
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

public class ChangePasswordConfirmation {

    private ConversationFactory template;

    /**
     * Key for session data. An enum constant equals only itself, so no other code's key can clash
     * with it unless that code uses this constant.
     */
    private enum Keys {

        NEW_PASSWORD
    }

    /**
     * Returns whatever begin stored. The cast expects a String, and the result is null if nothing
     * was stored under NEW_PASSWORD.
     */
    private String getNewPassword(ConversationContext context) {
        return (String) context.getSessionData(Keys.NEW_PASSWORD);
    }

    private void setNewPassword(ConversationContext context, String newPassword) {
        context.setSessionData(Keys.NEW_PASSWORD, newPassword);
    }

    public ChangePasswordConfirmation(Security plugin) {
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
                        // The new password comes from the session data set in begin, not from this
                        // input; the input only serves as proof of the current password.
                        account.changePassword(getNewPassword(context));
                        return new PromptReply(plugin.getLanguage().get(player, "password-changed", "Your password has been changed successfully"));
                    } else {
                        // Unlike the unlock flow, a wrong password here records no strike. The
                        // kick is deferred to the main thread with runTask, and the method falls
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
                return plugin.getLanguage().get(player, "confirm-password-change-prompt", "In order to change your password you must first press T and enter your current password (60s timeout):");
            }
        });
        // After 60 seconds without input the conversation is abandoned, and the listener below
        // turns that into a kick.
        template.withTimeout(60);
        template.addConversationAbandonedListener(new ConversationAbandonedListener() {
            @Override
            public void conversationAbandoned(ConversationAbandonedEvent abandonedEvent) {
                // Only an inactivity timeout kicks; other cancellers end the conversation without
                // further action.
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
     * The new password must be stored in this exact conversation's context before begin, because
     * acceptInput reads it from that context once the player replies.
     */
    public void begin(Player player, String newPassword) {
        Conversation conversation = template.buildConversation(player);
        setNewPassword(conversation.getContext(), newPassword);
        conversation.begin();
    }
}
