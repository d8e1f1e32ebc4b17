/*
 * Acts as the Bukkit plugin entry point and tracks each player from join to validation. On join,
 * the account comes from an in-memory cache or is loaded from disk, and the player is
 * spawn-protected while validating. Once a password check, a matching last IP or a passwordless
 * account clears them, they move to the validated set. Strikes are counted per IP, and an address
 * is banned after too many. Accounts stay cached for half an hour after a player quits, so a quick
 * rejoin reuses them. Auto-ban settings and the admin email are read from the config on enable and
 * written back when changed.
 */
package me.obtetra.Security;

import java.util.HashMap;
import java.util.HashSet;

import me.obtetra.Security.accounts.Account;
import me.obtetra.Security.accounts.AccountLoader;
import me.obtetra.Security.commands.ChangePasswordCommand;
import me.obtetra.Security.commands.GetRecoveryEmailCommand;
import me.obtetra.Security.commands.ResetPasswordCommand;
import me.obtetra.Security.commands.SecureModeCommand;
import me.obtetra.Security.commands.SetAdminEmailCommand;
import me.obtetra.Security.commands.SetRecoveryEmailCommand;
import me.obtetra.Security.commands.StrikeAutoBanCommand;
import me.obtetra.Security.conversations.AccountUnlockConfirmation;
import me.obtetra.Security.conversations.RequirePassword;
import me.obtetra.Security.conversations.RequireRecoveryEmail;
import me.obtetra.Security.i18n.LanguageWrapper;
import me.obtetra.Security.listeners.SecurityListener;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Security extends JavaPlugin {

    /**
     * Duration value meaning a ban is never lifted automatically.
     */
    public static final int FOREVER = 0;
    /**
     * maxStrikes value that turns strike counting and banning off.
     */
    public static final int NO_AUTO_BAN = 0;
    private int maxStrikes;
    private int duration;
    private String email;
    /**
     * Strike counts keyed by IP text; an entry is cleared when a player from that IP is validated.
     */
    private HashMap<String, Integer> ipStrikes = new HashMap<String, Integer>();
    /**
     * Names of players that have passed validation.
     */
    private HashSet<String> validated = new HashSet<String>();
    /**
     * Names still being validated, which isSpawnProtected reports.
     */
    private HashSet<String> validating = new HashSet<String>();
    /**
     * Accounts keyed by player name; an entry outlives its player until the expiry task set in
     * playerQuit fires.
     */
    private HashMap<String, Account> cache = new HashMap<String, Account>();
    private LanguageWrapper lang;
    private AccountUnlockConfirmation accountUnlockConfirmation;
    private RequirePassword requirePassword;
    private RequireRecoveryEmail requireRecoveryEmail;
    private ChatColor commandColour = ChatColor.GOLD;

    public LanguageWrapper getLanguage() {
        return lang;
    }

    @Override
    public void onEnable() {
        // In offline mode this stops here, before any command, listener or conversation is set up,
        // so the rest of onEnable never runs.
        if (!getServer().getOnlineMode()) {
            getLogger().warning("You may not use this plugin in offline mode. Please enable online mode in your server.properties and restart the server");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        lang = new LanguageWrapper(this, "eng");

        // Writes the bundled config if none exists, then reads it; missing keys fall back to 3
        // strikes, 5 minutes and N/A.
        saveDefaultConfig();
        reloadConfig();
        maxStrikes = getConfig().getInt("max-strikes", 3);
        duration = getConfig().getInt("duration", 5);
        email = getConfig().getString("email", "N/A");

        getCommand("ChangePassword").setExecutor(new ChangePasswordCommand(this));
        getCommand("GetRecoveryEmail").setExecutor(new GetRecoveryEmailCommand(this));
        getCommand("ResetPassword").setExecutor(new ResetPasswordCommand(this));
        getCommand("SecureMode").setExecutor(new SecureModeCommand(this));
        getCommand("SetAdminEmail").setExecutor(new SetAdminEmailCommand(this));
        getCommand("SetRecoveryEmail").setExecutor(new SetRecoveryEmailCommand(this));
        getCommand("StrikeAutoBan").setExecutor(new StrikeAutoBanCommand(this));

        new SecurityListener().registerEvents(this);

        // Create conversations
        accountUnlockConfirmation = new AccountUnlockConfirmation(this);
        requirePassword = new RequirePassword(this);
        requireRecoveryEmail = new RequireRecoveryEmail(this);

        // Players already online when the plugin is enabled go through the same join path, so each
        // is spawn-protected and validated as if newly joined.
        for (Player player : getServer().getOnlinePlayers()) {
            playerJoined(player);
        }
    }

    @Override
    public void onDisable() {

    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handles any of the plugin's commands that has no executor of its own by answering that
        // it is not implemented.
        sender.sendMessage(lang.get(sender,
                "command-not-implemented", "The {0} command has not yet been implemented", command.getName()));
        return true;
    }

    /**
     * Increment the strike count for a specific ip address, and potentially ban
     * the ip address from the server
     *
     * @param ip The ip address to increment the strike count for
     */
    public void strike(final String ip) {
        // Nothing is counted while auto-ban is off.
        if (maxStrikes == NO_AUTO_BAN) {
            return;
        }

        if (!ipStrikes.containsKey(ip)) {
            ipStrikes.put(ip, 0);
        }

        // With maxStrikes 3, strikes one to three only count and the fourth bans; the count is not
        // reset by the ban, so each later strike bans again.
        final int strikes = ipStrikes.get(ip) + 1;
        ipStrikes.put(ip, strikes);

        if (strikes > maxStrikes) {
            getServer().banIP(ip);

            if (duration != FOREVER) {
                // Ticks run at 20 per second, so 60 * 20 * duration ticks is duration minutes; the
                // default of 5 gives 6000 ticks.
                Bukkit.getScheduler().runTaskLater(this, new Runnable() {
                    @Override
                    public void run() {
                        getServer().unbanIP(ip);
                    }
                }, 60 * 20 * duration);
            }
        }
    }

    private void unstrike(String ip) {
        if (ipStrikes.containsKey(ip)) {
            ipStrikes.remove(ip);
        }
    }

    /**
     * Applies from the next strike and is saved to the config; unbans that are already scheduled
     * keep their old delay.
     */
    public void setStrikeAutoBan(int maxStrikes, int duration) {
        this.maxStrikes = maxStrikes;
        this.duration = duration;

        getConfig().set("max-strikes", maxStrikes);
        getConfig().set("duration", duration);
        saveConfig();
    }

    public void setEmail(String email) {
        this.email = email;

        getConfig().set("email", email);
        saveConfig();
    }

    public String getEmail() {
        return email;
    }

    /**
     * Handle player joining the server
     *
     * @param player The player that joined
     */
    public void playerJoined(final Player player) {
        // A cached account from a recent visit is reused, which keeps its loaded data and lets
        // Account.load skip the disk.
        Account account = cache.get(player.getName());
        if (account == null) {
            account = new Account(this, player.getName());
        }

        // Spawn-protect the player until they are validated
        validating.add(player.getName());
        // onLoad runs on the main thread, either straight away when the data is already in memory
        // or scheduled after an async file read.
        new AccountLoader(player, account) {
            @Override
            public void onLoad(final Player player, final Account account) {
                // Cached before any validation call, because playerValidated reads the account
                // back from the cache.
                cache.put(player.getName(), account);
                // Forcing secure mode here also rules out the IP-based auto-login below.
                if (!account.isSecure() && player.hasPermission(Permissions.requireSecureMode)) {
                    account.setMode(true);
                }

                if (account.hasPassword()) {
                    // See if we can automatically log them in
                    if (!account.isSecure()
                            && account.getLastIP() != null
                            && account.getLastIP().equals(player.getAddress().getAddress().getHostAddress())) {
                        // We don't need to validate them. They have a validated ip match
                        playerValidated(player);
                    } else {
                        // Aw they have a password. Let them have some proper attention
                        accountUnlockConfirmation.begin(player);
                    }
                } else {
                    // They have no password so enjoy the game!
                    playerValidated(player);
                    
                    // If they need a password tell them so and tell them how to get one
                    if (player.hasPermission(Permissions.requirePassword)) {
                        requirePassword.begin(player);
                    }
                }

                // If they need an email tell them so and tell them how to get one
                if (!account.hasEmail()
                            && player.hasPermission(Permissions.requireRecoveryEmail)) {
                    requireRecoveryEmail.begin(player);
                }
            }
        }.load();
    }

    /**
     * Moves the player from spawn protection to validated, forgives their IP's strikes and stores
     * the IP, so a later join from it can log in automatically in non-secure mode; the account
     * must already be cached.
     */
    public void playerValidated(final Player player) {
        validating.remove(player.getName());
        validated.add(player.getName());
        unstrike(player.getAddress().getAddress().getHostAddress());
        // Update the last ip used, once it is validated
        getAccountFromCache(player).validated(player.getAddress().getAddress().getHostAddress());
    }

    public void playerQuit(final Player player) {
        final String playerName = player.getName();
        validated.remove(playerName);
        validating.remove(playerName);
        Account account = getAccountFromCache(player);
        // No account is cached yet when the player leaves before it has loaded
        if (account == null) {
            return;
        }
        // The cache entry is dropped after 20 * 60 * 30 ticks, which is 30 minutes; Account.load
        // cancels this task if the player rejoins first.
        account.setCacheExpiry(new BukkitRunnable() {
            @Override
            public void run() {
                cache.remove(playerName);
            }
        }.runTaskLater(this, 20 * 60 * 30));
    }

    public boolean isValidated(Player player) {
        return validated.contains(player.getName());
    }

    public boolean isSpawnProtected(Player player) {
        return validating.contains(player.getName());
    }

    public Account getAccountFromCache(Player player) {
        return getAccountFromCache(player.getName());
    }

    public Account getAccountFromCache(String playerName) {
        return cache.get(playerName);
    }

    public ChatColor getCommandColour() {
        return commandColour;
    }
}
