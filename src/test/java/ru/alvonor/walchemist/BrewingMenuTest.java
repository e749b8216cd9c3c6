/*
 * Drives the plug-in through a Server object: each test loads the plug-in that plugin.yml names,
 * fires inventory events through the plug-in manager and advances the scheduler one tick at a
 * time. One player holds walchemist.brew and one does not; a brewing stand is the menu's inventory
 * and a chest is one it must not touch.
 */
package ru.alvonor.walchemist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BrewingMenuTest {
    private final Server server = new Server();
    private final Player brewer = new Player("alice", "walchemist.brew");
    private final Player visitor = new Player("bob");
    private final Inventory stand = new Inventory(InventoryType.BREWING);
    private final Inventory chest = new Inventory(InventoryType.CHEST);

    @BeforeEach
    void start() throws Exception {
        // JUnit makes a new test instance per test, so each test loads the plug-in into a new
        // server with empty inventories.
        this.server.loadPlugin();
    }

    @Test
    void enabledPluginFillsAnOpenedBrewingStandAndLeavesAChestAlone() {
        this.call(new InventoryOpenEvent(this.brewer, this.stand));
        this.call(new InventoryOpenEvent(this.brewer, this.chest));
        assertEquals(Material.GLASS_BOTTLE, this.stand.getItem(0).getType());
        // Slot 1 has no recipe, so it stays empty while 0, 3 and 4 are filled.
        assertNull(this.stand.getItem(1));
        assertEquals(Material.NETHER_WART, this.stand.getItem(3).getType());
        assertEquals(Material.BLAZE_POWDER, this.stand.getItem(4).getType());
        assertTrue(Arrays.stream(this.chest.getContents()).allMatch(Objects::isNull));
    }

    @Test
    void clickInTheStandIsCancelledAndBrewsAPotionOnlyForAPlayerWithThePermission() {
        InventoryClickEvent chestClick = new InventoryClickEvent(this.brewer, this.chest);
        this.call(chestClick);
        assertFalse(chestClick.isCancelled());
        assertNull(this.brewer.getInventory().getItem(0));
        InventoryClickEvent standClick = new InventoryClickEvent(this.brewer, this.stand);
        this.call(standClick);
        assertTrue(standClick.isCancelled());
        // The assertions after this expect one potion in all, in the brewer's slot 0, and none for
        // the visitor.
        this.call(new InventoryClickEvent(this.visitor, this.stand));
        assertEquals(Material.POTION, this.brewer.getInventory().getItem(0).getType());
        assertNull(this.brewer.getInventory().getItem(1));
        assertNull(this.visitor.getInventory().getItem(0));
    }

    @Test
    void watcherRunsWhileTheStandIsOpenAndIsCancelledOnTheTickAfterClosing() {
        this.call(new InventoryOpenEvent(this.brewer, this.stand));
        // Due from tick 1 on, the watcher has run three times and must still be pending.
        this.tick(3);
        assertEquals(1, this.server.getScheduler().getPendingTasks().size());
        this.call(new InventoryCloseEvent(this.brewer, this.stand));
        // One tick after the close the watcher must be cancelled; the scheduler drops cancelled
        // tasks at the end of each tick.
        this.tick(1);
        assertTrue(this.server.getScheduler().getPendingTasks().isEmpty());
    }

    @Test
    void watcherOfAPlayerWithoutThePermissionIsCancelledOnItsFirstTick() {
        this.call(new InventoryOpenEvent(this.visitor, this.stand));
        // The watcher is scheduled even without the permission and must be gone after its first
        // tick.
        assertEquals(1, this.server.getScheduler().getPendingTasks().size());
        this.tick(1);
        assertTrue(this.server.getScheduler().getPendingTasks().isEmpty());
    }

    private void call(Event event) {
        this.server.getPluginManager().callEvent(event);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            this.server.getScheduler().tick();
        }
    }
}
