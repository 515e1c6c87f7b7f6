// Stand-in for the Bukkit API's org.bukkit.permissions.PermissionAttachmentInfo: a type that CommandSender names; no members are called.
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
}
