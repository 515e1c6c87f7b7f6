// Stand-in for the Bukkit API's org.bukkit.Server: only the members that the plugin reaches.
package org.bukkit;

import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    Player getPlayer(String name);

    World getWorld(UUID uid);
}
