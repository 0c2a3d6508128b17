/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit;

public enum Material {
    AIR, LECTERN, WRITTEN_BOOK;

    public boolean isAir() {
        return this == AIR;
    }
}
