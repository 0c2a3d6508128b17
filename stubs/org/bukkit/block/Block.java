/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public final class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    /** Set while this block is a lectern; it keeps the lectern's book. */
    private Lectern lectern;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** Only LECTERN and AIR are placed here; a new lectern is empty. */
    public void setType(Material type) {
        lectern = type == Material.LECTERN ? new Lectern(this) : null;
    }

    public BlockState getState() {
        return lectern != null ? lectern : () -> this;
    }
}
