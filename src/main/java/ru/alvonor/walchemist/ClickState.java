/*
 * Decides per click whether a brewing menu's handler runs, recognizes brewing inventories, and
 * hands out one mutable player list per menu, created on first request.
 */
package ru.alvonor.walchemist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/** The click state of a brewing menu: places its recipes, runs its handler and keeps who has it open. */
public class ClickState implements InventoryPlacer {
    private final Map<BrewingMenu, List<Player>> viewers = new HashMap<>();

    @Override
    public void handleClick(BrewingMenu plugin, short firstKey, Player player, short secondKey, int thirdKey) {
        BrewContext context = new BrewContext();
        // Each click gets a fresh context, and act runs only when isAllowed returns true for it.
        if (plugin.handler.isAllowed(player, context)) {
            plugin.handler.act('\0', '\0', 0, player, context);
        }
    }

    @Override
    public boolean matches(char firstKey, long secondKey, InventoryType type) {
        return type == InventoryType.BREWING;
    }

    List<Player> getViewers(long key, BrewingMenu menu, byte flag) {
        // Repeated calls for an equal menu return the same list.
        return this.viewers.computeIfAbsent(menu, opened -> new ArrayList<>());
    }
}
