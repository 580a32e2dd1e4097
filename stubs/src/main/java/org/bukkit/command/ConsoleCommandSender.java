// Stand-in for the Paper server API, in memory.
package org.bukkit.command;

import java.util.logging.Logger;

/**
 * The server console: it holds every permission and logs what it is sent.
 */
public class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(String message) {
        Logger.getLogger("Server").info(message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
