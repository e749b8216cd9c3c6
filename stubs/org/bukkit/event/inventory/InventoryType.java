// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType): the kinds of inventory and their sizes.
package org.bukkit.event.inventory;

public enum InventoryType {
    BREWING(5),
    CHEST(27),
    PLAYER(36);

    private final int size;

    InventoryType(int size) {
        this.size = size;
    }

    public int getDefaultSize() {
        return this.size;
    }
}
