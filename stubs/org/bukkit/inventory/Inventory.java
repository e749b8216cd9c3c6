// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): holds the stacks set into its slots.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType type;
    private final ItemStack[] contents;

    public Inventory(InventoryType type) {
        this.type = type;
        this.contents = new ItemStack[type.getDefaultSize()];
    }

    public InventoryType getType() {
        return this.type;
    }

    public ItemStack getItem(int slot) {
        return this.contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        this.contents[slot] = item;
    }

    /** Puts each stack into the first empty slot; a stack that finds none is left out. */
    public void addItem(ItemStack... items) {
        for (ItemStack item : items) {
            int slot = Arrays.asList(this.contents).indexOf(null);
            if (slot >= 0) {
                this.contents[slot] = item;
            }
        }
    }

    public ItemStack[] getContents() {
        return this.contents.clone();
    }
}
