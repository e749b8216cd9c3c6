// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryEvent): something a player does with an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    protected final Player player;
    private final Inventory inventory;

    /**
     * Bukkit builds it from an InventoryView instead.
     */
    protected InventoryEvent(Player player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return this.inventory;
    }
}
