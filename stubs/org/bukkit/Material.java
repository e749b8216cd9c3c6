// Stand-in for the Bukkit API (org.bukkit.Material): only the materials the plug-in uses.
package org.bukkit;

public enum Material {
    GLASS_BOTTLE,
    NETHER_WART,
    BLAZE_POWDER,
    POTION
}
