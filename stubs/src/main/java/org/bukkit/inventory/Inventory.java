// Stand-in for the Bukkit API's org.bukkit.inventory.Inventory: slots of item stacks (no stack size limit).
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] slots;

    public Inventory(int size) {
        slots = new ItemStack[size];
    }

    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    public synchronized void setContents(ItemStack... items) {
        // Bukkit puts each item in the slot of its index, but here the items are re-added, so
        // items of the same type merge.
        Arrays.fill(slots, null);
        addItem(items);
    }

    public synchronized HashMap<Integer, ItemStack> all(Material type) {
        HashMap<Integer, ItemStack> found = new HashMap<>();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].getType() == type) found.put(i, slots[i]);
        }
        return found;
    }

    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Bukkit spills a full stack into empty slots, but here the whole amount joins the
            // first stack of its type.
            int slot = first(item.getType());
            if (slot < 0) slot = first(null);
            if (slot < 0) leftover.put(i, item);
            else if (slots[slot] == null) slots[slot] = new ItemStack(item.getType(), item.getAmount());
            else slots[slot].setAmount(slots[slot].getAmount() + item.getAmount());
        }
        return leftover;
    }

    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int toRemove = items[i].getAmount();
            for (int slot = 0; slot < slots.length && toRemove > 0; slot++) {
                if (slots[slot] == null || slots[slot].getType() != items[i].getType()) continue;
                int taken = Math.min(toRemove, slots[slot].getAmount());
                toRemove -= taken;
                slots[slot].setAmount(slots[slot].getAmount() - taken);
                if (slots[slot].getAmount() == 0) slots[slot] = null;
            }
            if (toRemove > 0) leftover.put(i, new ItemStack(items[i].getType(), toRemove));
        }
        return leftover;
    }

    private int first(Material type) {
        for (int i = 0; i < slots.length; i++) {
            if (type == null ? slots[i] == null : slots[i] != null && slots[i].getType() == type) return i;
        }
        return -1;
    }
}
