// Stand-in for the Bukkit API's org.bukkit.block.BlockFace: the side faces of a block.
package org.bukkit.block;

/**
 * Bukkit also has UP, DOWN and more faces.
 */
public enum BlockFace {
    NORTH, EAST, SOUTH, WEST
}
