// Stand-in for the Bukkit API's ConversationAbandonedListener.
package org.bukkit.conversations;

public interface ConversationAbandonedListener {
    void conversationAbandoned(ConversationAbandonedEvent abandonedEvent);
}
