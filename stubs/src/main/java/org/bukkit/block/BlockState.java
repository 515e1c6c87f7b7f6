// Stand-in for the Bukkit API's org.bukkit.block.BlockState: what a block holds (a sign's lines, a container's items).
package org.bukkit.block;

public interface BlockState {
}
