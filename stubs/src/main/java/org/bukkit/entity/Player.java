// Stand-in for the Bukkit API's Player; standin.HostPlayer implements it.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;
import org.bukkit.conversations.Conversable;

public interface Player extends CommandSender, Conversable, Entity {
    String getName();

    InetSocketAddress getAddress();

    void kickPlayer(String reason);
}
