/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.event.player;

import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's event, this stub offers no getBook accessor.
 */
public final class PlayerTakeLecternBookEvent extends Event {

    private final Player player;
    private final Lectern lectern;

    public PlayerTakeLecternBookEvent(Player player, Lectern lectern) {
        this.player = player;
        this.lectern = lectern;
    }

    public Player getPlayer() {
        return player;
    }

    public Lectern getLectern() {
        return lectern;
    }
}
