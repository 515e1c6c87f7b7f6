// Stand-in for the Bukkit API's org.bukkit.Location: the coordinates that the plugin reads.
package org.bukkit;

public class Location {
    private final double x, y, z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
