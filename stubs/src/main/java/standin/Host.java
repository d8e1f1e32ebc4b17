// Stand-in for a Minecraft server that runs Bukkit plugins (none can be had here): it loads a plugin
// from plugin.yml, keeps players, bans, a tick clock and events, and reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Host implements Server, PluginManager, BukkitScheduler {
    /** Every line the host has printed, colour codes removed. */
    public final List<String> log = new ArrayList<>();
    private final File folder;
    private final PrintStream out;
    private final boolean onlineMode;
    private final Map<String, HostPlayer> players = new LinkedHashMap<>();
    private final Set<String> bannedIPs = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Plugin> enabled = new ArrayList<>();
    private final Map<Listener, Plugin> listeners = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** A server on the given folder; what it prints also goes to out, unless out is null. */
    public Host(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        folder.mkdirs();
        Properties properties = new Properties();
        File file = new File(folder, "server.properties");
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            }
        }
        onlineMode = !"false".equals(properties.getProperty("online-mode"));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(new File(args[0]), System.out);
        for (int i = 1; i < args.length; i++) {
            host.load(new File(args[i]));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        boolean running = true;
        while (running) {
            String line = in.readLine();
            try {
                running = host.line(line == null ? "stop" : line);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Loads a plugin from its jar or classes folder, as a server does, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, info) ->
                own.put(command.toLowerCase(), new PluginCommand(command, (String) info.get("usage"), plugin)));
        commands.putAll(own);
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, info) ->
                permissionDefaults.put(permission, String.valueOf(info.get("default"))));
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print(record.getLevel() + " [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }
        };
        plugin.init(this, new File(folder, "plugins/" + name), logger, own);
        enabled.add(plugin);
        print("Enabling " + name);
        // Unlike Bukkit, which calls onLoad before onEnable, the plugin gets only onEnable here.
        plugin.onEnable();
        settle();
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean line(String line) throws IOException {
        String[] words = line.trim().split(" +");
        if (line.isBlank()) {
            return true;
        } else if (line.startsWith("/")) {
            command(console, line.substring(1));
        } else if (words[0].endsWith(":")) {
            type(words[0].substring(0, words[0].length() - 1), line.substring(line.indexOf(':') + 1).trim());
        } else if (words[0].equals("join")) {
            join(words);
        } else if (words[0].equals("stop")) {
            for (Plugin plugin : new ArrayList<>(enabled)) {
                disablePlugin(plugin);
            }
            print("Server stopped");
            return false;
        } else if (words[0].equals("wait")) {
            for (int i = 0; i < 20 * Integer.parseInt(words[1]); i++) {
                tick();
            }
        } else if (words.length == 2 && players.containsKey(words[1]) && words[0].equals("quit")) {
            quit(players.get(words[1]));
        } else if (words.length == 2 && players.containsKey(words[1]) && words[0].equals("damage")) {
            EntityDamageEvent event = new EntityDamageEvent(players.get(words[1]));
            fire(event);
            print(words[1] + (event.isCancelled() ? " takes no damage" : " takes damage"));
        } else {
            print("Unknown line, or no such player online: " + line);
        }
        settle();
        return true;
    }

    private void join(String[] words) throws IOException {
        String name = words[1];
        String ip = words[2];
        if (bannedIPs.contains(ip)) {
            print(name + " is refused: " + ip + " is banned");
            return;
        }
        List<String> permissions = new ArrayList<>(Arrays.asList(words).subList(3, words.length));
        boolean op = permissions.remove("op");
        HostPlayer player = new HostPlayer(this, name, new InetSocketAddress(InetAddress.getByName(ip), 25565), op,
                new HashSet<>(permissions));
        players.put(name, player);
        print(name + " joined from " + ip);
        fire(new PlayerJoinEvent(player));
    }

    private void type(String name, String text) {
        HostPlayer player = players.get(name);
        if (player == null) {
            print(name + " is not online");
        } else if (text.startsWith("/")) {
            command(player, text.substring(1));
        } else if (player.conversation() != null) {
            player.conversation().acceptInput(text);
        } else {
            print("<" + name + "> " + text);
        }
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // Unlike Bukkit, no command permission is checked, aliases from plugin.yml are never
        // registered, and an exception thrown by the executor is not caught.
        if (command == null || !enabled.contains(command.getPlugin())) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /** Takes the player offline: their conversations are abandoned and PlayerQuitEvent is fired. */
    void quit(HostPlayer player) {
        if (players.remove(player.getName(), player)) {
            player.abandonConversations();
            print(player.getName() + " left");
            fire(new PlayerQuitEvent(player));
        }
    }

    boolean hasDefaultPermission(String permission, boolean op) {
        String value = permissionDefaults.get(permission);
        // Unlike Bukkit, where a permission with no default, or one never declared, goes to ops
        // and "not op" goes to non-ops, here only a declared default of "true", or "op" for an op,
        // grants anything.
        return "true".equals(value) || op && "op".equals(value);
    }

    void print(String text) {
        text = text.replaceAll("\u00a7.", "");
        log.add(text);
        if (out != null) {
            out.println(text);
        }
    }

    /**
     * Handlers run in listener registration order, ignoring priority and ignoreCancelled, and an
     * exception from one is thrown on instead of being logged with the remaining handlers still
     * run, as Bukkit does.
     */
    private void fire(Object event) {
        for (Map.Entry<Listener, Plugin> entry : new ArrayList<>(listeners.entrySet())) {
            for (Method method : entry.getKey().getClass().getMethods()) {
                if (enabled.contains(entry.getValue()) && method.isAnnotationPresent(EventHandler.class)
                        && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getKey(), event);
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
    }

    private void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due == tick && tasks.remove(task)) {
                task.runnable.run();
            }
        }
    }

    /** Ticks on while a task is due on the next tick: joins, loads, saves and deferred kicks. */
    private void settle() {
        while (tasks.stream().anyMatch(task -> task.due == tick + 1)) {
            tick();
        }
    }

    @Override
    public boolean getOnlineMode() {
        return onlineMode;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public void banIP(String address) {
        bannedIPs.add(address);
        print("Banned IP " + address);
    }

    @Override
    public void unbanIP(String address) {
        bannedIPs.remove(address);
        print("Unbanned IP " + address);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Unlike Bukkit, which also cancels the plugin's tasks and unregisters its listeners, this
        // only drops it from enabled: fire and command skip it after that, but tasks it scheduled
        // still run.
        if (enabled.remove(plugin)) {
            print("Disabling " + plugin.getLogger().getName());
            ((JavaPlugin) plugin).onDisable();
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        Task task = new Task(runnable, tick + Math.max(1, delay));
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        // Unlike Bukkit, the task runs on the host's own thread one tick later rather than on a
        // separate thread.
        return runTaskLater(plugin, runnable, 1);
    }

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long due;

        private Task(Runnable runnable, long due) {
            this.runnable = runnable;
            this.due = due;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }
}
