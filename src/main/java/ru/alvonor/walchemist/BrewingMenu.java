/*
 * Runs the brewing menu as a plug-in that, once enabled, listens for its own inventory events.
 * Every handler first asks the one shared click state whether the inventory's type is the menu's:
 * an open fills the inventory from the slot-keyed recipes, adds the player to the viewers and
 * starts a watcher; a click is cancelled and handed on with the player; a close removes the player
 * from the viewers.
 */
package ru.alvonor.walchemist;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in's main class, the brewing menu: its click state, its handler and the recipes that fill it. */
public class BrewingMenu extends JavaPlugin implements Listener {
    private final ClickState clickState = new ClickState();
    final BrewHandler handler = new BrewHandler();
    /**
     * Keys are slots, so slots 1 and 2 stay empty; Map.of throws on a duplicate key or a null.
     */
    private final Map<Integer, ItemRecipe> recipes = Map.of(
            0, new ItemRecipe(Material.GLASS_BOTTLE),
            3, new ItemRecipe(Material.NETHER_WART),
            4, new ItemRecipe(Material.BLAZE_POWDER));

    static ClickState getClickState(int first, BrewingMenu menu, int second, byte third) {
        return menu.clickState;
    }

    BrewHandler getHandler(char first, short second, int third) {
        return this.handler;
    }

    @Override
    public void onEnable() {
        this.getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onOpen(InventoryOpenEvent event) {
        if (this.clickState.matches('\0', 0L, event.getInventory().getType())) {
            Player player = (Player) event.getPlayer();
            this.clickState.fill(event.getInventory(), (byte) 0, this.recipes, 1, 0);
            this.clickState.getViewers(0L, this, (byte) 0).add(player);
            // With delay 1 and period 1, the watcher first runs on the next tick, then on every
            // tick.
            new PlayerTask(this, player, new BrewContext()).runTaskTimer(this, 1, 1);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (this.clickState.matches('\0', 0L, event.getInventory().getType())) {
            // Cancelling keeps the click from moving items.
            event.setCancelled(true);
            this.clickState.handleClick(this, (short) 0, (Player) event.getWhoClicked(), (short) 0, 0);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (this.clickState.matches('\0', 0L, event.getInventory().getType())) {
            this.clickState.getViewers(0L, this, (byte) 0).remove(event.getPlayer());
        }
    }
}
