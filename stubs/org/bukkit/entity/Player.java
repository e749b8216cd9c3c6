// Stand-in for the Bukkit API (org.bukkit.entity.Player): a named player with his permissions and inventory.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class Player {
    private final String name;
    private final Set<String> permissions;
    private final Inventory inventory = new Inventory(InventoryType.PLAYER);

    public Player(String name, String... permissions) {
        this.name = name;
        this.permissions = Set.of(permissions);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Unlike Bukkit, an unset permission is false here, not its default.
     */
    public boolean hasPermission(String permission) {
        return this.permissions.contains(permission);
    }

    public Inventory getInventory() {
        return this.inventory;
    }
}
