// Stand-in for the Bukkit API's org.bukkit.block.Container: a block with an inventory (a chest).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Container implements BlockState {
    private final Inventory inventory = new Inventory(27);

    public Inventory getInventory() {
        return inventory;
    }
}
