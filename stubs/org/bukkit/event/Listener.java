/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.event;

public interface Listener {
}
