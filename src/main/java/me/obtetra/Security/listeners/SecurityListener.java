/*
 * Forwards each player join and quit to the plugin, and cancels damage to a player while the
 * plugin reports them as spawn-protected. registerEvents stores the plugin before it registers the
 * listener, and all three handlers read that stored plugin, so the field is set before any event
 * can arrive.
 */
package me.obtetra.Security.listeners;

import me.obtetra.Security.Security;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands joins and quits on to the plugin, and spawn-protects players until they are validated.
 */
public class SecurityListener implements Listener {

    private Security plugin;

    public void registerEvents(Security plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.playerJoined(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.playerQuit(event.getPlayer());
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Only players are checked, and the instanceof test also guards the cast. Damage to any
        // other entity is left as it was.
        if (event.getEntity() instanceof Player && plugin.isSpawnProtected((Player) event.getEntity())) {
            event.setCancelled(true);
        }
    }
}
