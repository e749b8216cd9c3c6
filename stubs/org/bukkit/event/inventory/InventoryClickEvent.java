// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent): a player clicks in an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryEvent {
    private boolean cancelled;

    public InventoryClickEvent(Player player, Inventory inventory) {
        super(player, inventory);
    }

    /**
     * This returns a Player; Bukkit returns a HumanEntity.
     */
    public Player getWhoClicked() {
        return this.player;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
