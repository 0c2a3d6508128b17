/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.block;

public interface BlockState {

    Block getBlock();
}
