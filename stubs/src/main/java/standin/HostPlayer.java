// Stand-in for a player on the stand-in server: their permissions, messages and queue of conversations.
package standin;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.bukkit.conversations.Conversation;
import org.bukkit.entity.Player;

class HostPlayer implements Player {
    private final Host host;
    private final String name;
    private final InetSocketAddress address;
    private final boolean op;
    private final Set<String> granted;
    private final Deque<Conversation> conversations = new ArrayDeque<>();

    HostPlayer(Host host, String name, InetSocketAddress address, boolean op, Set<String> granted) {
        this.host = host;
        this.name = name;
        this.address = address;
        this.op = op;
        this.granted = granted;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean hasPermission(String permission) {
        return granted.contains(permission) || host.hasDefaultPermission(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        if (conversation() == null || !conversation().isModal()) {
            sendRawMessage(message);
        }
    }

    @Override
    public void sendRawMessage(String message) {
        host.print("[" + name + "] " + message);
    }

    @Override
    public void kickPlayer(String reason) {
        host.print(name + " is kicked: " + reason);
        host.quit(this);
    }

    @Override
    public void beginConversation(Conversation conversation) {
        conversations.add(conversation);
        if (conversations.size() == 1) {
            conversation.start();
        }
    }

    @Override
    public void conversationEnded(Conversation conversation) {
        conversations.remove(conversation);
        if (conversation() != null) {
            conversation().start();
        }
    }

    /** The running conversation, or null. */
    Conversation conversation() {
        return conversations.peek();
    }

    /**
     * Unlike Bukkit, which abandons every queued conversation with a ConversationAbandonedEvent,
     * this abandons only the running one, passing null, and drops the rest unnotified.
     */
    void abandonConversations() {
        Conversation running = conversation();
        conversations.clear();
        if (running != null) {
            running.abandon(null);
        }
    }
}
