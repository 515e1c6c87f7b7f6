// Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin: set up from its PluginClassLoader, as Spigot does.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public JavaPlugin() {
        PluginClassLoader loader = (PluginClassLoader) getClass().getClassLoader();
        String name = (String) loader.description.get("name");
        dataFolder = new File("plugins", name);
        logger = Logger.getLogger(name);
        Object declared = loader.description.get("commands");
        if (declared instanceof Map) {
            for (Object command : ((Map<?, ?>) declared).keySet()) {
                commands.put(command.toString(), new PluginCommand(command.toString(), this));
            }
        }
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        // The lookup is exact here, while Bukkit lower-cases the name and also tries it prefixed
        // by the plugin's name.
        return commands.get(name);
    }
}
