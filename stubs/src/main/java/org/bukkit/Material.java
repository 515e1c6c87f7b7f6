// Stand-in for the Bukkit 1.12 API's org.bukkit.Material: the signs the plugin checks, the chest and air
// of the stand-in world, and an item to sell.
package org.bukkit;

public enum Material {
    AIR, CHEST, SIGN_POST, WALL_SIGN, DIAMOND
}
