package ru.alvonor.walchemist;

import java.util.Map;

import org.bukkit.Material;

/** The brewing menu: its click state, its handler and the recipes that fill it. */
public class BrewingMenu {
    private final ClickState clickState = new ClickState();
    final BrewHandler handler = new BrewHandler();
    final Map<Integer, ItemRecipe> recipes = Map.of(
            0, new ItemRecipe(Material.GLASS_BOTTLE),
            3, new ItemRecipe(Material.NETHER_WART),
            4, new ItemRecipe(Material.BLAZE_POWDER));

    static ClickState getClickState(int first, BrewingMenu menu, int second, byte third) {
        return menu.clickState;
    }

    BrewHandler getHandler(char first, short second, int third) {
        return this.handler;
    }
}
