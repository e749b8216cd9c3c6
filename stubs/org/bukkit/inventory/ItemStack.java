// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): a stack of one material.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Unlike Bukkit's ItemStack, it has no amount.
 */
public class ItemStack {
    private final Material type;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return this.type.name();
    }
}
