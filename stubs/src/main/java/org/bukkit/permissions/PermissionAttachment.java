// Stand-in for the Bukkit API's org.bukkit.permissions.PermissionAttachment: a type that CommandSender names; no members are called.
package org.bukkit.permissions;

public class PermissionAttachment {
}
