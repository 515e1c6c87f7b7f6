// Stand-in for the Bukkit API's org.bukkit.block.Block: a position in the stand-in world with a type and a state.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private BlockState state;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    /**
     * The same object every call; Bukkit returns a fresh snapshot.
     */
    public BlockState getState() {
        return state;
    }

    /** Stand-in only: how the stand-in server places a block. */
    public void place(Material type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public Location getLocation() {
        return new Location(x, y, z);
    }

    public World getWorld() {
        return world;
    }
}
