/*
 * Defines an action performed for a player in a brew context; by default isAllowed denies every
 * player.
 */
package ru.alvonor.walchemist;

import org.bukkit.entity.Player;

public interface PlayerAction {
    void act(char first, char second, int third, Player player, BrewContext context);
    default boolean isAllowed(Player player, BrewContext context) {return false;}
}
