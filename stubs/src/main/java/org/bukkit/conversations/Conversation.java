// Stand-in for the Bukkit API's Conversation: shows prompts, takes input, times out and ends.
package org.bukkit.conversations;

import org.bukkit.scheduler.BukkitTask;

public class Conversation {
    private final ConversationFactory factory;
    private final ConversationContext context;
    private Prompt prompt;
    private BukkitTask timeout;

    Conversation(ConversationFactory factory, ConversationContext context) {
        this.factory = factory;
        this.context = context;
        this.prompt = factory.firstPrompt;
    }

    public ConversationContext getContext() {
        return context;
    }

    public void begin() {
        context.getForWhom().beginConversation(this);
    }

    /** Whether the player's other messages are held back while this runs. */
    public boolean isModal() {
        return factory.modal;
    }

    /** Called by the one who converses when this conversation's turn comes. */
    public void start() {
        show();
    }

    /** The player's line for the current prompt. */
    public void acceptInput(String input) {
        if (factory.localEcho) {
            context.getForWhom().sendRawMessage(input);
        }
        prompt = prompt.acceptInput(context, input);
        show();
    }

    /** Ends the conversation; the canceller is null on a normal end. */
    public void abandon(InactivityConversationCanceller canceller) {
        if (timeout != null) {
            timeout.cancel();
        }
        ConversationAbandonedEvent event = new ConversationAbandonedEvent(context, canceller);
        for (ConversationAbandonedListener listener : factory.listeners) {
            listener.conversationAbandoned(event);
        }
        context.getForWhom().conversationEnded(this);
    }

    private void show() {
        if (timeout != null) {
            timeout.cancel();
        }
        while (prompt != Prompt.END_OF_CONVERSATION) {
            context.getForWhom().sendRawMessage(factory.prefix.getPrefix(context) + prompt.getPromptText(context));
            if (!(prompt instanceof MessagePrompt)) {
                if (factory.timeout > 0) {
                    timeout = factory.plugin.getServer().getScheduler().runTaskLater(factory.plugin,
                            () -> abandon(new InactivityConversationCanceller()), factory.timeout * 20L);
                }
                return;
            }
            prompt = prompt.acceptInput(context, null);
        }
        abandon(null);
    }
}
