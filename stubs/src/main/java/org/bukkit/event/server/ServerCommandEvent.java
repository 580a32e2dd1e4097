// Stand-in for the Paper server API, in memory.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * The command is as typed at the console, without a slash.
 */
public class ServerCommandEvent extends Event implements Cancellable {

    private final CommandSender sender;
    private final String command;

    public ServerCommandEvent(CommandSender sender, String command) {
        this.sender = sender;
        this.command = command;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getCommand() {
        return command;
    }
}
