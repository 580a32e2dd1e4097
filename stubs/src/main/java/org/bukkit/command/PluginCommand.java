// Stand-in for the Paper server API, in memory.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/**
 * A command that a plug-in declares in its plugin.yml; by default the plug-in runs it.
 */
public class PluginCommand extends Command {

    private final Plugin plugin;
    private final String permission;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin plugin, String permission) {
        super(name);
        this.plugin = plugin;
        this.permission = permission;
        this.executor = plugin instanceof CommandExecutor pluginExecutor ? pluginExecutor : null;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean testPermissionSilent(CommandSender target) {
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plug-in gives false here, where Bukkit throws a CommandException; a false
        // result from the executor sends no usage text, unlike Bukkit.
        if (!plugin.isEnabled() || executor == null) {
            return false;
        }
        if (!testPermissionSilent(sender)) {
            sender.sendMessage("\u00a7cYou do not have permission to use this command.");
            return true;
        }
        return executor.onCommand(sender, this, label, args);
    }
}
