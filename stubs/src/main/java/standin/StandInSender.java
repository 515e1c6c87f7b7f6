// Stand-in for a Spigot server's console and players as command senders: each message they get prints as
// "[<name>] <text>" without colour codes, a clickable one followed by "{click: <command>}".
package standin;

import java.util.Set;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

class StandInSender implements CommandSender {
    private final String name;

    StandInSender(String name) {
        this.name = name;
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(String[] messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Every sender counts as op and, below, has and has set every permission, unlike a real
     * server, which checks them.
     */
    @Override
    public boolean isOp() {
        return true;
    }

    /**
     * Ignored, so op status never changes.
     */
    @Override
    public void setOp(boolean value) {
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean hasPermission(Permission perm) {
        return true;
    }

    /**
     * The attachment methods return null or do nothing, where a server gives a working
     * PermissionAttachment.
     */
    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return null;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, int ticks) {
        return null;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        return null;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value, int ticks) {
        return null;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
    }

    @Override
    public void recalculatePermissions() {
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }

    @Override
    public boolean isPermissionSet(String name) {
        return true;
    }

    @Override
    public boolean isPermissionSet(Permission perm) {
        return true;
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                String click = component.getClickEvent() == null ? "" : " {click: " + component.getClickEvent().getValue() + "}";
                StandInServer.print("[" + name + "] " + ChatColor.stripColor(component.toPlainText()) + click);
            }
        };
    }

    static class StandInPlayer extends StandInSender implements Player {
        private final Inventory inventory = new Inventory(36);

        StandInPlayer(String name) {
            super(name);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        @Override
        public boolean isOnline() {
            return true;
        }
    }
}
