// Stand-in for the Bukkit API's ConversationAbandonedEvent.
package org.bukkit.conversations;

public class ConversationAbandonedEvent {
    private final ConversationContext context;
    private final InactivityConversationCanceller canceller;

    ConversationAbandonedEvent(ConversationContext context, InactivityConversationCanceller canceller) {
        this.context = context;
        this.canceller = canceller;
    }

    public ConversationContext getContext() {
        return context;
    }

    /** The canceller after a timeout; null on a normal end. */
    public InactivityConversationCanceller getCanceller() {
        return canceller;
    }
}
