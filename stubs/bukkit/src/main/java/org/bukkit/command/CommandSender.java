// Stand-in for the Bukkit server API: whoever typed a command.
package org.bukkit.command;

public interface CommandSender {
    boolean isOp();

    void sendMessage(String message);
}
