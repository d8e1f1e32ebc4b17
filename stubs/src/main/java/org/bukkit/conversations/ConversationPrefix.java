// Stand-in for the Bukkit API's ConversationPrefix.
package org.bukkit.conversations;

public interface ConversationPrefix {
    String getPrefix(ConversationContext context);
}
