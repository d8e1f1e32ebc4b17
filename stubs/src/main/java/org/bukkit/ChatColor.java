// Stand-in for the Bukkit API's ChatColor: the colour code that a chat line carries.
package org.bukkit;

public enum ChatColor {
    GOLD('6');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
