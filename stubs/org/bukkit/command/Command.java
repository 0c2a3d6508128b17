/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.command;

/** The command being run; the addon reads nothing from it. */
public final class Command {
}
