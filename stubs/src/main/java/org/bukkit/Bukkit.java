// Stand-in for the Bukkit API's org.bukkit.Bukkit: only the members that the plugin calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        // Bukkit throws if a server is already set, while this stub just replaces it.
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static World getWorld(UUID uid) {
        return server.getWorld(uid);
    }
}
