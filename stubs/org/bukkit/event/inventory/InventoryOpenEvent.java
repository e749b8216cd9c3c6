// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryOpenEvent): a player opens an inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InventoryOpenEvent extends InventoryEvent {
    public InventoryOpenEvent(Player player, Inventory inventory) {
        super(player, inventory);
    }

    public Player getPlayer() {
        return this.player;
    }
}
