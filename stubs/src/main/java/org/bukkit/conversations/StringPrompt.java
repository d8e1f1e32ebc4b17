// Stand-in for the Bukkit API's StringPrompt: a prompt that waits for the player's line.
package org.bukkit.conversations;

public abstract class StringPrompt implements Prompt {
}
