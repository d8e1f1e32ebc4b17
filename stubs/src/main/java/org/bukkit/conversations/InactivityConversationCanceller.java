// Stand-in for the Bukkit API's InactivityConversationCanceller: what ends a conversation that timed out.
package org.bukkit.conversations;

public class InactivityConversationCanceller {
}
