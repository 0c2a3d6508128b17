/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public final class Bukkit {

    private static final Map<String, World> WORLDS = new HashMap<>();

    private Bukkit() {}

    /** Makes a new, empty world under this name, in place of any earlier one. */
    public static World createWorld(String name) {
        World world = new World(name);
        WORLDS.put(name, world);
        return world;
    }

    public static World getWorld(String name) {
        return WORLDS.get(name);
    }
}
