// Stand-in for the Bukkit API's org.bukkit.event.Event: what the PluginManager hands to @EventHandler methods.
package org.bukkit.event;

public abstract class Event {
}
