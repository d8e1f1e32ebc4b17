/*
 * Makes a player set an account password through a chat conversation that starts again after each
 * inactivity timeout. The prompt takes whatever non-null text the player types as the new password
 * and stores it with changePassword on the cached Account. It then ends with a PromptReply that
 * gives the admin email. When 60 seconds pass without input, the abandoned listener calls begin
 * again, so the player is asked once more instead of being kicked.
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

public class RequirePassword {

    private ConversationFactory template;

    public RequirePassword(Security plugin) {
        template = new ConversationFactory(plugin);
        template.withLocalEcho(false);
        template.withFirstPrompt(new StringPrompt() {
            @Override
            public Prompt acceptInput(ConversationContext context, String input) {
                // Returning this keeps the conversation on the same prompt, so a null input only
                // shows the request again.
                if (input == null) {
                    return this;
                }
                Security plugin = (Security) context.getPlugin();
                if (context.getForWhom() instanceof Player) {
                    Player player = (Player) context.getForWhom();
                    Account account = plugin.getAccountFromCache(player);
                    // No current password is requested and the input is checked for nothing but
                    // null, so any typed text becomes the password.
                    account.changePassword(input);
                    return new PromptReply(plugin.getLanguage().get(player, "password-set",
                            "Your password has been set. If you forget your password please contact send an email to a server admin at {0}", plugin.getEmail()));
                }
                return Prompt.END_OF_CONVERSATION;
            }

            @Override
            public String getPromptText(ConversationContext cc) {
                Security plugin = (Security) cc.getPlugin();
                Player player = (Player) cc.getForWhom();
                return plugin.getLanguage().get(player, "password-required", "You are required to set a password for your account on this server. Press T and enter a new password:");
            }
        });
        template.withTimeout(60);
        template.addConversationAbandonedListener(new ConversationAbandonedListener() {
            @Override
            public void conversationAbandoned(ConversationAbandonedEvent abandonedEvent) {
                // Inactivity only: restarting from the listener repeats the prompt every 60
                // seconds for as long as the player stays silent. Other cancellers end the
                // conversation without a restart.
                if (abandonedEvent.getCanceller() instanceof InactivityConversationCanceller) {
                    if (abandonedEvent.getContext().getForWhom() instanceof Player) {
                        Player player = (Player) abandonedEvent.getContext().getForWhom();
                        begin(player);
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
     * Also called from the abandoned listener; each call builds a fresh conversation from the
     * shared template.
     */
    public void begin(Player player) {
        template.buildConversation(player).begin();
    }
}
