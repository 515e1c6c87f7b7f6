// Stand-in for the Bukkit API's org.bukkit.entity.Player: only the members that the plugin calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public interface Player extends CommandSender {
    Inventory getInventory();

    boolean isOnline();
}
