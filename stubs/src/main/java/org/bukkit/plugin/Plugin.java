// Stand-in for the Bukkit API's org.bukkit.plugin.Plugin: a plugin runs its commands and is enabled and disabled.
package org.bukkit.plugin;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

public interface Plugin extends CommandExecutor, TabCompleter {
    void onEnable();

    void onDisable();
}
