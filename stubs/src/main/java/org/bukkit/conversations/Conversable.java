// Stand-in for the Bukkit API's Conversable: what the stand-in host needs of one who converses.
package org.bukkit.conversations;

public interface Conversable {
    /** Starts the conversation, or queues it behind the one that is running. */
    void beginConversation(Conversation conversation);

    /** Called when a conversation ends, so that the next queued one starts. */
    void conversationEnded(Conversation conversation);

    /** Shows a conversation's own line, which no modal conversation holds back. */
    void sendRawMessage(String message);
}
