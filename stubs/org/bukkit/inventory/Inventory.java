/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.inventory;

public final class Inventory {

    private final ItemStack[] items;

    public Inventory(int size) {
        items = new ItemStack[size];
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }
}
