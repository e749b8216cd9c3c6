package ru.alvonor.walchemist;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The handler of the brewing menu: brews a potion for a player who may brew. */
public class BrewHandler implements PlayerAction {
    static final String PERMISSION = "walchemist.brew";

    @Override
    public void act(char first, char second, int third, Player player, BrewContext context) {
        player.getInventory().addItem(new ItemStack(Material.POTION));
    }

    @Override
    public boolean isAllowed(Player player, BrewContext context) {
        return player.hasPermission(BrewHandler.PERMISSION);
    }
}
