// Stand-in for Spigot's plugin loader: reads plugin.yml from a plugin jar and makes its main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class PluginClassLoader extends URLClassLoader {
    final Map<String, Object> description;
    private final JavaPlugin plugin;

    public PluginClassLoader(File jar) throws Exception {
        super(new URL[]{jar.toURI().toURL()}, PluginClassLoader.class.getClassLoader());
        // Reads plugin.yml itself into a raw map; Spigot's loader receives an already checked
        // PluginDescriptionFile.
        URL yml = findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(jar + " holds no plugin.yml");
        try (InputStream in = yml.openStream()) {
            description = new Yaml().load(in);
        }
        plugin = Class.forName((String) description.get("main"), true, this)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }
}
