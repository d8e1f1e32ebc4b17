/*
 * Holds one player's account data in a YAML document: salt, password hash, last validated IP,
 * recovery email and secure-mode flag. load reads the per-player file once, asynchronously when it
 * exists, then hands control back through an AccountLoader. data is null until load has run, so
 * getters and setters need it first. Every setter marks the account dirty and starts its
 * AccountSaver, which writes a snapshot of the document in the background. Passwords are stored as
 * a random salt plus a hash repeated 1000 times.
 */
package me.obtetra.Security.accounts;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import me.obtetra.Security.Security;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Account {
    /**
     * Shared by all accounts and created on first use in generateHash.
     */
    private static MessageDigest md;
    private static final SecureRandom random = new SecureRandom();
    private Security plugin;
    private String playerName;
    private FileConfiguration data;
    /**
     * Dirty flag, set by each setter and cleared by AccountSaver when it takes a snapshot to
     * write.
     */
    private boolean invalidated = false;
    private AccountSaver saveTask;
    /**
     * Pending cache-removal task from Security.playerQuit, cancelled in load.
     */
    private BukkitTask accountExpiry;
    /**
     * Once true, data stays in memory and later loads skip the file.
     */
    private boolean isLoaded = false;

    public Account(Security plugin, String playerName) {
        this.plugin = plugin;
        this.playerName = playerName;
        this.saveTask = new AccountSaver(plugin, this);
    }

    public void setCacheExpiry(BukkitTask task) {
        accountExpiry = task;
    }

    /**
     * Clear the stored salt and password hash
     */
    public void resetPassword() {
        setSalt(null);
        setHash(null);
    }

    private String getSalt() {
        return data.getString("salt");
    }

    private String getHash() {
        // The hash is kept as a raw byte array in the YAML and turned back into a string with the
        // platform charset, mirroring setHash.
        byte[] bytes = (byte[]) data.get("hash");
        if (bytes == null) {
            return null;
        }
        return new String(bytes);
    }

    public String getLastIP() {
        // Defaults to an empty string, so an account with no recorded IP never equals a real host
        // address.
        return data.getString("last-ip", "");
    }

    public String getEmail() {
        return data.getString("email", "");
    }

    public boolean isSecure() {
        return data.getBoolean("secure-mode", false);
    }

    private void setSalt(String salt) {
        data.set("salt", salt);
        invalidate();
    }

    private void setHash(String hash) {
        data.set("hash", hash == null ? null : hash.getBytes());
        invalidate();
    }

    public void setLastIP(String lastIP) {
        data.set("last-ip", lastIP);
        invalidate();
    }

    private void setEmail(String email) {
        data.set("email", email);
        invalidate();
    }

    private void setSecureMode(boolean secureMode) {
        data.set("secure-mode", secureMode);
        invalidate();
    }

    protected String getData() {
        return data.saveToString();
    }

    protected File getAccountFile() {
        // Accounts are stored as one YAML file per player
        File accountsFolder = new File(plugin.getDataFolder(), "accounts");
        // Returns null when the folder is missing and cannot be made.
        if (!accountsFolder.exists() && !accountsFolder.mkdirs()) {
            plugin.getLogger().severe("Cannot create accounts folder");
            return null;
        }

        // For example, player Steve maps to accounts/Steve.yml under the plugin data folder.
        return new File(accountsFolder, playerName + ".yml");

    }

    private void invalidate() {
        if (saveTask != null) {
            invalidated = true;
            saveTask.start();
        }
    }

    protected boolean isInvalidated() {
        return invalidated;
    }

    protected void validate() {
        invalidated = false;
    }

    public void changePassword(String password) {
        // Each change makes a fresh salt from the decimal text of a random long. setSalt and
        // setHash each start a save; if the first save is still running, the second change is
        // written when it ends.
        String salt = Long.toString(random.nextLong());
        setSalt(salt);
        setHash(generateHash(password, salt));
        plugin.getLogger().info("Generated hash for " + playerName);
    }

    public void setMode(boolean secure) {
        setSecureMode(secure);
    }

    public void validated(String ip) {
        setLastIP(ip);
    }

    public boolean hasPassword() {
        return getHash() != null;
    }

    public boolean passwordMatch(String password) {
        // A null password matches only an account that has no password.
        if (password == null) {
            return !hasPassword();
        }
        
        String generatedHash = generateHash(password, getSalt());
        String storedHash = getHash();
        plugin.getLogger().info("Checking hash for " + playerName);
        if (storedHash == null) {
            return false;
        }
        return MessageDigest.isEqual(generatedHash.getBytes(StandardCharsets.UTF_8),
                storedHash.getBytes(StandardCharsets.UTF_8));
    }

    public void setRecoveryEmail(String email) {
        setEmail(email);
    }

    public boolean hasEmail() {
        // An empty string, the default in getEmail, counts as no email.
        return !getEmail().isEmpty();
    }

    public void load(final AccountLoader accountLoader) {
        // A rejoin before the cache expiry fires cancels it, so the cached account stays.
        if (accountExpiry != null) {
            accountExpiry.cancel();
            accountExpiry = null;
        }
        
        // Already-loaded data is reused and the callback runs on the calling thread.
        if (isLoaded) {
            accountLoader.run();
            return;
        }
        
        // Marked loaded before the file is read, so a later load skips straight to the callback.
        isLoaded = true;
        data = new YamlConfiguration();
        final File accountFile = getAccountFile();
        if (!accountFile.exists()) {
            // No account file. Start with a blank document
            accountLoader.run();
            return;
        }

        // Run async to prevent main thread from blocking
        new BukkitRunnable() {
            @Override
            public void run() {
                // Load account data (i.e. hashed password, salt etc.)
                try {
                    data.load(accountFile);
                } catch (IOException | InvalidConfigurationException ex) {
                    plugin.getLogger().log(
                            Level.SEVERE, "Unable to load account file for " + playerName, ex);
                    // Not handed on as a blank account, which would look passwordless and be saved
                    // over the stored one
                    accountLoader.loadFailed(plugin);
                    return;
                }
                
                // Returns to the main thread for onLoad.
                accountLoader.runTask(plugin);
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * Salt and repeatedly hash a password
     */
    private static String generateHash(String password, String salt) {
        // The digest is created once and kept in the static field for all later hashes.
        if (md == null) {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                Bukkit.getLogger().severe("[Security] MD5 hashing algorithm isn't installed :o");
            }
        }

        String input = password + salt;

        // Hash it a whole bunch of times (1,000 times to be precise!)
        for (int i = 0; i < 1000; i++) {
            // Each round digests the bytes of the previous round's result decoded to a string; all
            // 1000 rounds run for every hash and every check.
            input = new String(md.digest(input.getBytes()));
        }

        return input;
    }
}
