/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public interface Player extends CommandSender {

    UUID getUniqueId();

    void openBook(ItemStack book);

    /** The block the player looks at within range, or null. */
    Block getTargetBlockExact(int range);
}
