package draratec.simplerevive;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class, named in plugin.yml. It wires the scheduler, the hooks, the downed
 * manager and the pose bridge together, and answers /simplerevive.
 */
public final class SimpleRevivePlugin extends JavaPlugin {

    private SimpleReviveCompat compat;
    private DownedManager downedManager;
    private PoseBridge poseBridge;

    @Override
    public void onEnable() {
        this.saveDefaultConfig();
        CompatScheduler scheduler = new CompatScheduler(this);
        this.compat = new SimpleReviveCompat(this);
        this.compat.refreshHooks();
        this.downedManager = new DownedManager(this, scheduler, this.compat);
        this.poseBridge = this.createPoseBridge(scheduler);
        this.downedManager.setPoseBridge(this.poseBridge);
        this.getServer().getPluginManager().registerEvents(new SimpleReviveListener(this, this.downedManager), this);
        this.getCommand("simplerevive").setExecutor(this);
    }

    @Override
    public void onDisable() {
        if (this.downedManager != null) {
            this.downedManager.shutdown();
        }
        if (this.poseBridge != null) {
            this.poseBridge.disable();
        }
    }

    /**
     * ProtocolLib is only a soft dependency. Without its classes ProtocolPoseBridge can't even
     * load, and the plug-in runs on Paper's native pose API alone.
     */
    private PoseBridge createPoseBridge(CompatScheduler scheduler) {
        try {
            PoseBridge bridge = new ProtocolPoseBridge(this, scheduler, this.compat);
            bridge.enable();
            return bridge;
        } catch (LinkageError missingProtocolLib) {
            this.getLogger().info("ProtocolLib classes not found. Downed pose sync will use Paper's native fixed-pose API.");
            return null;
        }
    }

    /**
     * "reload" re-reads config.yml and re-hooks the other plug-ins; "lootprotect" toggles the
     * sender's own loot protection, or sets it with on or off.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (action.equals("reload") && args.length == 1) {
            if (!sender.hasPermission("simplerevive.reload")) {
                this.reply(sender, "messages.no-permission");
                return true;
            }
            this.reloadConfig();
            this.compat.refreshHooks();
            this.reply(sender, "messages.reloaded");
            return true;
        }
        if (!action.equals("lootprotect") || args.length > 2) {
            this.reply(sender, "messages.command-usage");
            return true;
        }
        if (!sender.hasPermission("simplerevive.lootprotect")) {
            this.reply(sender, "messages.no-permission");
            return true;
        }
        if (!(sender instanceof Player player)) {
            this.reply(sender, "messages.players-only");
            return true;
        }

        String value = args.length == 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        boolean changed;
        if (value.isEmpty()) {
            changed = this.compat.toggleLootProtected(player);
        } else if (value.equals("on") || value.equals("off")) {
            changed = this.compat.setLootProtected(player, value.equals("on"));
        } else {
            this.reply(sender, "messages.command-usage");
            return true;
        }

        // False means personal protection is switched off in config.yml, so nothing was stored.
        if (!changed) {
            this.reply(sender, "messages.loot-protection-disabled");
            return true;
        }
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("messages.loot-protection-changed", "")
                .replace("%status%", this.compat.getLootProtectionStatusText(player))));
        return true;
    }

    private void reply(CommandSender sender, String path) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', this.getConfig().getString(path, "")));
    }
}
