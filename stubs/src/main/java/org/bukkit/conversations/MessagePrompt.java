// Stand-in for the Bukkit API's MessagePrompt: shown, then followed at once by the next prompt.
package org.bukkit.conversations;

public abstract class MessagePrompt implements Prompt {
    @Override
    public Prompt acceptInput(ConversationContext context, String input) {
        return getNextPrompt(context);
    }

    protected abstract Prompt getNextPrompt(ConversationContext context);
}
