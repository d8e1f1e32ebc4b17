/*
 * Makes a player enter a recovery email address through a chat conversation that restarts until it
 * gets input shaped like an address. The prompt splits the input on "@". When there is exactly one
 * non-empty part on each side, it saves the input with setRecoveryEmail and ends with a
 * PromptReply. Any other input, and any 60-second inactivity timeout, starts the conversation
 * again through begin. No path in this conversation kicks the player.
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

public class RequireRecoveryEmail {

    private ConversationFactory template;

    public RequireRecoveryEmail(Security plugin) {
        template = new ConversationFactory(plugin);
        // Local echo is on, so the player sees the address they typed, unlike in the password
        // conversations.
        template.withLocalEcho(true);
        template.withFirstPrompt(new StringPrompt() {
            @Override
            public Prompt acceptInput(ConversationContext context, String input) {
                Security plugin = (Security) context.getPlugin();
                if (context.getForWhom() instanceof Player) {
                    Player player = (Player) context.getForWhom();
                    Account account = plugin.getAccountFromCache(player);
                    // Worked cases: "a@b" splits into two non-empty parts and is accepted. "a@b@c"
                    // gives three parts and is rejected. "@b" gives an empty first part and is
                    // rejected. "a@" gives just ["a"], because split drops trailing empty strings,
                    // so it is rejected too.
                    String[] parts = input.split("@");
                    if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
                        account.setRecoveryEmail(input);
                        return new PromptReply(plugin.getLanguage().get(player, "email-set",
                                "Your email address has been set. If you forget your password please use this address to send an email to a server admin at {0}",
                                plugin.getEmail()));
                    } else {
                        // A rejected value starts a new conversation for the same player and ends
                        // this one, so the request is shown again.
                        begin(player);
                        return Prompt.END_OF_CONVERSATION;
                    }
                }
                return Prompt.END_OF_CONVERSATION;
            }

            @Override
            public String getPromptText(ConversationContext cc) {
                Security plugin = (Security) cc.getPlugin();
                Player player = (Player) cc.getForWhom();
                return plugin.getLanguage().get(player, "recovery-email-required", "You are required to set a recovery email address for your account on this server, so that your password can be reset if you forget it. Press T and enter the email address you wish to use for password recovery");
            }
        });
        template.withTimeout(60);
        template.addConversationAbandonedListener(new ConversationAbandonedListener() {
            @Override
            public void conversationAbandoned(ConversationAbandonedEvent abandonedEvent) {
                // Only an inactivity timeout restarts the prompt; other cancellers let the
                // conversation end.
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
     * Called from the constructor's prompt and listener as well as from outside; each call builds
     * a new conversation from the shared template.
     */
    public void begin(Player player) {
        template.buildConversation(player).begin();
    }
}
