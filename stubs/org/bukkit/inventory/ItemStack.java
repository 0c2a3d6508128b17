/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;

public final class ItemStack {

    private final Material type;
    /** Only a written book carries meta here. */
    private BookMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        meta = type == Material.WRITTEN_BOOK ? new BookMeta() : null;
    }

    public Material getType() {
        return type;
    }

    public BookMeta getItemMeta() {
        return meta;
    }

    public void setItemMeta(BookMeta meta) {
        this.meta = meta;
    }
}
