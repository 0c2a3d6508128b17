/* Stand-in for the addon host's API, see README. */
package de.galvedor.api;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Listener;

/** What the host offers an addon. */
public interface AddonContext {

    /** everyone: every player holds the node; else only players granted it. */
    void registerPermission(String node, boolean everyone);

    /** The executor also completes tabs when it is a TabCompleter. */
    void registerCommand(String name, String permission, CommandExecutor executor, String... aliases);

    void registerListener(Listener listener);

    /** Runs the task on the server thread after so many ticks of 50 ms. */
    void runLater(long ticks, Runnable task);

    File dataFolder();

    Logger logger();

    /** The addon's config.yml. */
    ConfigurationSection config();
}
