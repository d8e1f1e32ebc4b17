// Stand-in for the Bukkit API's ConversationContext.
package org.bukkit.conversations;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class ConversationContext {
    private final Plugin plugin;
    private final Conversable forWhom;
    private final Map<Object, Object> sessionData = new HashMap<>();

    /**
     * Starts with no session data; Bukkit's public constructor takes an initial map.
     */
    ConversationContext(Plugin plugin, Conversable forWhom) {
        this.plugin = plugin;
        this.forWhom = forWhom;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Conversable getForWhom() {
        return forWhom;
    }

    public Object getSessionData(Object key) {
        return sessionData.get(key);
    }

    public void setSessionData(Object key, Object value) {
        sessionData.put(key, value);
    }
}
