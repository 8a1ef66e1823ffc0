// Stand-in for the Bukkit server API: a player on the server (the stand-in has none online).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();
}
