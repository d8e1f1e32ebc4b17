/*
 * Bridges Account.load to its caller. A subclass supplies onLoad, and Account either calls run
 * directly or schedules it on the main thread; run then passes the stored player and account to
 * onLoad. On a failed read, loadFailed kicks the player from a main-thread task instead.
 */
package me.obtetra.Security.accounts;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public abstract class AccountLoader extends BukkitRunnable {
    private Player player;
    private Account account;
    
    public AccountLoader(Player player, Account account) {
        this.player = player;
        this.account = account;
    }
    
    public void load() {
        account.load(this);
    }

    public void loadFailed(Plugin plugin) {
        new BukkitRunnable() {
            @Override
            public void run() {
                player.kickPlayer("Unable to load your account");
            }
        }.runTask(plugin);
    }

    @Override
    public void run() {
        onLoad(player, account);
    }
    
    public abstract void onLoad(Player player, Account account);
}
