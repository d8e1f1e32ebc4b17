/*
 * A one-shot prompt that shows a fixed message and then ends the conversation without waiting for
 * any input.
 */
package me.obtetra.Security.conversations;

import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.MessagePrompt;
import org.bukkit.conversations.Prompt;

public class PromptReply extends MessagePrompt {

    private String reply;

    public PromptReply(String reply) {
        this.reply = reply;
    }

    @Override
    protected Prompt getNextPrompt(ConversationContext cc) {
        // Always ends the conversation right after the reply text is shown.
        return Prompt.END_OF_CONVERSATION;
    }

    @Override
    public String getPromptText(ConversationContext cc) {
        return reply;
    }
}
