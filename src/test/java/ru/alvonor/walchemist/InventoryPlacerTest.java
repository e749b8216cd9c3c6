/*
 * Checks that the click state, used as an InventoryPlacer, puts each recipe's item at the slot of
 * its map key and leaves all other slots empty.
 */
package ru.alvonor.walchemist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class InventoryPlacerTest {
    @Test
    void fillPlacesEachRecipeAtItsSlotAndSkipsNullRecipes() {
        // getClickState reads none of its arguments; this assignment compiles only because
        // ClickState is an InventoryPlacer.
        InventoryPlacer placer = BrewingMenu.getClickState(0, new BrewingMenu(), 0, (byte) 0);
        Map<Integer, ItemRecipe> recipes = new HashMap<>();
        recipes.put(1, new ItemRecipe(Material.NETHER_WART));
        // A HashMap takes the null value that Map.of would reject; slot 2 must stay empty.
        recipes.put(2, null);
        recipes.put(4, new ItemRecipe(Material.BLAZE_POWDER));
        Inventory inventory = new Inventory(InventoryType.BREWING);
        placer.fill(inventory, (byte) 0, recipes, 1, 0);
        assertEquals(Material.NETHER_WART, inventory.getItem(1).getType());
        assertNull(inventory.getItem(2));
        assertEquals(Material.BLAZE_POWDER, inventory.getItem(4).getType());
        assertNull(inventory.getItem(0));
    }
}
