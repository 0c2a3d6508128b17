/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** The state of a lectern block; its inventory holds the book in slot 0. */
public final class Lectern implements BlockState {

    private final Block block;
    private final Inventory inventory = new Inventory(1);

    Lectern(Block block) {
        this.block = block;
    }

    @Override
    public Block getBlock() {
        return block;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
