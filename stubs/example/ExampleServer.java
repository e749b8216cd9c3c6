// Example for the stand-in of the Bukkit API and the Minecraft server: plays the server's part, loading the
// plug-in that plugin.yml names, firing inventory events for two players and running the scheduler's ticks.
package example;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;

public class ExampleServer {
    public static void main(String[] args) throws Exception {
        // In Bukkit, Server, Player and Inventory are interfaces and cannot be built with new as
        // here.
        Server server = new Server();
        System.out.println("enabled " + server.loadPlugin().getClass().getName());
        PluginManager events = server.getPluginManager();
        for (Player player : new Player[]{new Player("alice", "walchemist.brew"), new Player("bob")}) {
            Inventory stand = new Inventory(InventoryType.BREWING);
            Inventory chest = new Inventory(InventoryType.CHEST);
            events.callEvent(new InventoryOpenEvent(player, stand));
            events.callEvent(new InventoryOpenEvent(player, chest));
            InventoryClickEvent click = new InventoryClickEvent(player, stand);
            events.callEvent(click);
            events.callEvent(new InventoryClickEvent(player, chest));
            System.out.println(player.getName() + " opened and clicked (stand click cancelled: " + click.isCancelled()
                    + "): stand " + ExampleServer.items(stand)
                    + ", chest " + ExampleServer.items(chest) + ", his items " + ExampleServer.items(player.getInventory()));
            ExampleServer.tick(server, player.getName() + "'s watcher after 3 ticks", 3);
            events.callEvent(new InventoryCloseEvent(player, stand));
            ExampleServer.tick(server, player.getName() + " closed the stand; his watcher after 1 tick", 1);
        }
    }

    private static Map<Integer, ItemStack> items(Inventory inventory) {
        Map<Integer, ItemStack> items = new TreeMap<>();
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                items.put(slot, contents[slot]);
            }
        }
        return items;
    }

    private static void tick(Server server, String label, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
        }
        System.out.println(label + ": " + (server.getScheduler().getPendingTasks().isEmpty() ? "cancelled" : "running"));
    }
}
