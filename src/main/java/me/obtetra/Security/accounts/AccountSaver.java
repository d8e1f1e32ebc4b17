/*
 * Writes an account's YAML to its file off the main thread. start snapshots the document text and
 * clears the dirty flag on the calling thread, then schedules one async write. While a write is
 * running, further starts do nothing; when it finishes, run calls start again, so changes made
 * meanwhile are written in a second pass.
 */
package me.obtetra.Security.accounts;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class AccountSaver implements Runnable {
    private Account account;
    private File accountFile;
    private String data;
    private Plugin plugin;
    private BukkitTask running = null;
    
    public AccountSaver(Plugin plugin, Account account) {
        this.plugin = plugin;
        this.account = account;
    }
    
    public void start() {
        if (account.isInvalidated() && running == null) {
            account.validate();
            accountFile = account.getAccountFile();
            data = account.getData();
            running = plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this);
        }
    }
    
    @Override
    public void run() {
        try (FileWriter writer = new FileWriter(accountFile)) {
            writer.write(data);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Unable to save account file " + accountFile.getName(), ex);
        }
        running = null;
        // Write any change that was made while this save was running
        start();
    }
}
