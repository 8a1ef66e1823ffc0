// Stand-in for the Bukkit server API: a command that the server runs for a sender.
package org.bukkit.command;

public abstract class Command {
    /** Runs the command as typed under the label, with the words after it. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
