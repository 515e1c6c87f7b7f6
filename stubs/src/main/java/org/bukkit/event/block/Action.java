// Stand-in for the Bukkit API's org.bukkit.event.block.Action: the one action the stand-in server fires.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
