// Stand-in for the Bukkit API's org.bukkit.World: a map of blocks; any block not placed is air.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.block.Block;

public class World {
    private final UUID uid = UUID.randomUUID();
    private final Map<String, Block> blocks = new HashMap<>();

    public UUID getUID() {
        return uid;
    }

    public synchronized Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + " " + y + " " + z, key -> new Block(this, x, y, z));
    }
}
