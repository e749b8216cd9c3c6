package ru.alvonor.walchemist;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** The item that a recipe of the menu makes. */
public class ItemRecipe {
    private final Material material;

    public ItemRecipe(Material material) {
        this.material = material;
    }

    ItemStack createItem(int first, char second, char third) {
        return new ItemStack(this.material);
    }
}
