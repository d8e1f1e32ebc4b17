// Stand-in for the Bukkit API's ConversationFactory: the settings that each built conversation runs with.
package org.bukkit.conversations;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class ConversationFactory {
    final Plugin plugin;
    final List<ConversationAbandonedListener> listeners = new ArrayList<>();
    Prompt firstPrompt;
    boolean localEcho = true;
    boolean modal = true;
    int timeout;
    ConversationPrefix prefix = context -> "";

    public ConversationFactory(Plugin plugin) {
        this.plugin = plugin;
    }

    public ConversationFactory withLocalEcho(boolean localEcho) {
        this.localEcho = localEcho;
        return this;
    }

    public ConversationFactory withModality(boolean modal) {
        this.modal = modal;
        return this;
    }

    public ConversationFactory withFirstPrompt(Prompt firstPrompt) {
        this.firstPrompt = firstPrompt;
        return this;
    }

    public ConversationFactory withTimeout(int seconds) {
        this.timeout = seconds;
        return this;
    }

    public ConversationFactory withPrefix(ConversationPrefix prefix) {
        this.prefix = prefix;
        return this;
    }

    public ConversationFactory addConversationAbandonedListener(ConversationAbandonedListener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * Built conversations read this factory's fields live, so later changes reach them; Bukkit
     * copies the settings into each conversation when building it.
     */
    public Conversation buildConversation(Conversable forWhom) {
        return new Conversation(this, new ConversationContext(plugin, forWhom));
    }
}
