/*
 * Turns lethal player damage into a "downed" state and restricts downed players, with all downed
 * and carry state kept in DownedManager. Lethal hits are caught in onDamage, and as a backstop in
 * onLethalDeath, which both call enterDowned. Right-clicks on a downed player let others carry or
 * loot them, and position changes of a carried player are reverted. Commands from downed players
 * are blocked except self-recovery ones, while heal commands and switches to creative or spectator
 * schedule a revive one tick later. Joins, respawns, deaths, quits and kicks are handed to the
 * manager's lifecycle methods, and config keys are read on every event.
 */
package draratec.simplerevive;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class SimpleReviveListener implements Listener {

    private final JavaPlugin plugin;
    private final DownedManager downedManager;

    public SimpleReviveListener(JavaPlugin plugin, DownedManager downedManager) {
        this.plugin = plugin;
        this.downedManager = downedManager;
    }

    /**
     * Runs at HIGHEST with ignoreCancelled, so only damage that earlier handlers let through is
     * considered.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        // Players carrying "NPC" metadata are left to vanilla damage entirely.
        if (player.hasMetadata("NPC")) {
            return;
        }

        // Downed players take no damage at all, so a later hit cannot kill them through this path.
        if (this.downedManager.isDowned(player)) {
            event.setCancelled(true);
            return;
        }

        if (player.hasPermission("simplerevive.bypass")) {
            return;
        }

        // Unless void.allow-downed is true, void damage passes untouched and the player dies
        // normally.
        boolean voidDowned = this.plugin.getConfig().getBoolean("void.allow-downed", false);
        if (!voidDowned && event.getCause() == EntityDamageEvent.DamageCause.VOID) {
            return;
        }

        // Only lethal hits continue: at health 6.0, a final damage of 5.9 returns here, while 6.0
        // or more goes on to the downed check.
        if (event.getFinalDamage() < player.getHealth()) {
            return;
        }

        // A totem in either hand lets the vanilla totem handle the hit instead of downing the
        // player.
        if (canUseTotem(player, event.getCause())) {
            return;
        }

        // Cancelling before enterDowned keeps the lethal damage from being applied.
        event.setCancelled(true);
        this.downedManager.enterDowned(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onRightClickDowned(PlayerInteractEntityEvent event) {
        // The interact event can fire once per hand; filtering to the main hand stops toggleCarry
        // from running twice on one click and undoing itself.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (!(event.getRightClicked() instanceof Player target)) {
            return;
        }

        Player who = event.getPlayer();
        if (!this.downedManager.isDowned(target)) {
            return;
        }

        // The click is cancelled before the clicker is checked, so even a downed clicker gets no
        // vanilla interaction with the target.
        event.setCancelled(true);

        if (this.downedManager.isDowned(who)) {
            return;
        }

        // Sneak plus right-click carries when carry.enabled is on; any other click opens the
        // target's loot inventory.
        if (this.plugin.getConfig().getBoolean("carry.enabled", true) && who.isSneaking()) {
            this.downedManager.toggleCarry(who, target);
            return;
        }

        this.downedManager.openLootInventory(who, target);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!this.downedManager.isDowned(player)) {
            return;
        }

        // Only carried downed players are pinned; a downed player who is not carried keeps normal
        // movement here.
        if (!this.downedManager.isBeingCarried(player)) {
            return;
        }

        // PlayerTeleportEvent is a subtype of PlayerMoveEvent; teleports are not reverted, so a
        // carried player can still be moved by teleport.
        if (event instanceof PlayerTeleportEvent) {
            return;
        }

        if (event.getTo() == null) {
            return;
        }

        // Only X, Y and Z are compared, so looking around is still allowed; any position change is
        // reset to the old location.
        if (event.getFrom().getX() == event.getTo().getX()
                && event.getFrom().getY() == event.getTo().getY()
                && event.getFrom().getZ() == event.getTo().getZ()) {
            return;
        }

        event.setTo(event.getFrom());
    }

    @EventHandler(ignoreCancelled = true)
    public void onCarrierSneak(PlayerToggleSneakEvent event) {
        if (!this.plugin.getConfig().getBoolean("carry.shift-drop", true)) {
            return;
        }

        Player carrier = event.getPlayer();
        if (!this.downedManager.isCarrying(carrier)) {
            return;
        }

        // Only the press that starts sneaking drops the carried player, not the release.
        if (!event.isSneaking()) {
            return;
        }

        // The carried id is captured now, so the drop a tick later targets the player carried at
        // the moment of sneaking.
        UUID carriedId = this.downedManager.getCarriedPlayerId(carrier);
        if (carriedId == null) {
            return;
        }

        this.downedManager.runPlayerLater(carrier, 1L, () -> {
            // The carrier may disconnect during the one-tick delay.
            if (!carrier.isOnline()) {
                return;
            }
            this.downedManager.dropCarried(carrier, carriedId);
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onDownedAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }

        // Downed players cannot deal damage; damage to them is stopped in onDamage.
        if (this.downedManager.isDowned(attacker)) {
            event.setCancelled(true);
        }
    }

    // Not ignoreCancelled: a click in the air arrives already cancelled, yet would still use the
    // item in hand, and cancelling here denies that too.
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (this.downedManager.isDowned(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (this.downedManager.isDowned(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (this.downedManager.isDowned(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (this.downedManager.isDowned(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        if (this.downedManager.isDowned(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        if (this.downedManager.isDowned(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSprint(PlayerToggleSprintEvent event) {
        // Only starting a sprint is blocked; stopping a sprint still goes through.
        if (this.downedManager.isDowned(event.getPlayer()) && event.isSprinting()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // A downed player's command is blocked only if block-commands-while-downed is on and it is
        // not a self-recovery command; everything else falls through to watchHealCommand.
        if (this.downedManager.isDowned(event.getPlayer())
                && this.plugin.getConfig().getBoolean("block-commands-while-downed", true)
                && !isSelfRecoveryCommand(event.getPlayer(), event.getMessage())) {
            event.setCancelled(true);
            String message = this.plugin.getConfig().getString(
                    "messages.commands-blocked-while-downed",
                    "&cNo puedes usar comandos mientras estás derribado."
            );
            // The message uses '&' colour codes, translated before sending.
            event.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            return;
        }

        watchHealCommand(event.getPlayer(), event.getMessage());
    }

    /**
     * At MONITOR with ignoreCancelled, only console commands that no other plugin cancelled are
     * watched.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        watchHealCommand(event.getSender(), event.getCommand());
    }

    /**
     * At MONITOR with ignoreCancelled, only mode changes that were not cancelled reach here.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        GameMode target = event.getNewGameMode();
        if (target != GameMode.CREATIVE && target != GameMode.SPECTATOR) {
            return;
        }

        Player player = event.getPlayer();
        // The event fires before the mode is applied, so the mode is re-read one tick later to
        // confirm it actually changed before reviving.
        this.downedManager.runPlayerLater(player, 1L, () -> {
            if (!player.isOnline()) {
                return;
            }

            GameMode current = player.getGameMode();
            if (current == GameMode.CREATIVE || current == GameMode.SPECTATOR) {
                this.downedManager.reviveImmediately(player);
            }
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Downed players cannot click any inventory; for others, only clicks whose top inventory
        // is a loot inventory go to handleLootClick.
        if (this.downedManager.isDowned(player)) {
            event.setCancelled(true);
            return;
        }

        if (!this.downedManager.isLootInventory(event.getView().getTopInventory())) {
            return;
        }

        this.downedManager.handleLootClick(event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (this.downedManager.isDowned(player)) {
            event.setCancelled(true);
            return;
        }

        if (!this.downedManager.isLootInventory(event.getView().getTopInventory())) {
            return;
        }

        // Raw slots below the top inventory's size belong to the loot inventory: with a 54-slot
        // loot view, a drag over raw slots 50 and 60 is cancelled, while one over 60 and 61 stays
        // in the player's own inventory and is allowed.
        int topSize = event.getView().getTopInventory().getSize();
        boolean drawsOnTop = event.getRawSlots().stream().anyMatch(slot -> slot >= 0 && slot < topSize);
        if (drawsOnTop) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Reconnect handling waits one tick after the join event before the manager acts.
        this.downedManager.runPlayerLater(player, 1L, () -> {
            if (player.isOnline()) {
                this.downedManager.handleReconnect(player);
            }
        });
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // A respawn follows a real death, so any leftover downed state is cleared without
        // announcement.
        this.downedManager.removeSilently(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onLethalDeath(PlayerDeathEvent event) {
        // The death event is treated as cancellable only when the server's implementation makes it
        // Cancellable; otherwise this backstop does nothing.
        if (!(event instanceof Cancellable cancellable)) {
            return;
        }

        Player player = event.getEntity();
        // Deaths the manager forces itself, via isForcingDeath, pass through so a downed player
        // can really die.
        if (cancellable.isCancelled()
                || player.hasMetadata("NPC")
                || this.downedManager.isForcingDeath(player)) {
            return;
        }

        // A player who is already downed is kept alive without re-entering the state; the bypass
        // and void rules apply only to fresh downs.
        boolean forceDowned = this.downedManager.isDowned(player);
        if (!forceDowned) {
            if (player.hasPermission("simplerevive.bypass")) {
                return;
            }

            // Void deaths are recognised by the minecraft:out_of_world damage type key.
            boolean voidDeath = NamespacedKey.minecraft("out_of_world")
                    .equals(event.getDamageSource().getDamageType().getKey());
            if (voidDeath
                    && !this.plugin.getConfig().getBoolean("void.allow-downed", false)) {
                return;
            }
        }

        // The revive health is set before cancelling, so the player keeps the manager's downed
        // health instead of dying.
        event.setReviveHealth(this.downedManager.getDownedHealth(player));
        cancellable.setCancelled(true);

        // Death stays prevented even when enterDowned fails; the failure is only logged.
        if (!forceDowned && !this.downedManager.enterDowned(player)) {
            this.plugin.getLogger().severe("Death prevented for "
                    + player.getName()
                    + ", but the downed session could not be created. Check the preceding error.");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        // At MONITOR, only deaths that stayed uncancelled, such as ones onLethalDeath let through,
        // clear the downed state.
        if (event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            return;
        }
        this.downedManager.removeSilently(event.getEntity());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.downedManager.handleDisconnect(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent event) {
        // A kick is followed by a quit event, so handleDisconnect can be reached from both
        // handlers for one kicked player.
        this.downedManager.handleDisconnect(event.getPlayer());
    }

    private void watchHealCommand(CommandSender sender, String rawCommand) {
        String[] parts = splitCommand(rawCommand);
        // Only "heal", with any namespace prefix, and at most one argument is tracked.
        if (parts.length == 0 || !"heal".equals(commandName(parts[0]))) {
            return;
        }

        // The raw label, such as "essentials:heal", is looked up first, then the bare name; with
        // no matching plugin command, no permission check is made.
        PluginCommand pluginCommand = Bukkit.getPluginCommand(parts[0]);
        if (pluginCommand == null) {
            pluginCommand = Bukkit.getPluginCommand(commandName(parts[0]));
        }
        // A sender lacking permission for the command is ignored, since the heal would not apply.
        if (pluginCommand != null && !pluginCommand.testPermissionSilent(sender)) {
            return;
        }

        Player target;
        if (parts.length == 1) {
            if (!(sender instanceof Player player)) {
                return;
            }
            target = player;
        } else if (parts.length == 2) {
            target = Bukkit.getPlayerExact(parts[1]);
            // If no online player has that exact name, "@s" or the sender's own name, in any case,
            // targets the sender.
            if (target == null && sender instanceof Player player && isSelfTarget(player, parts[1])) {
                target = player;
            }
        } else {
            return;
        }

        if (target == null || !this.downedManager.isDowned(target)) {
            return;
        }

        Player healedPlayer = target;
        // The revive check is deferred one tick so the heal command has run and
        // reviveIfFullyHealed sees the new health.
        this.downedManager.runPlayerLater(healedPlayer, 1L, () -> {
            if (healedPlayer.isOnline()) {
                this.downedManager.reviveIfFullyHealed(healedPlayer);
            }
        });
    }

    /**
     * Example: "/gamemode creative" splits to [gamemode, creative] and is allowed, and "/gm c"
     * followed by the player's own name also passes; "/heal" naming another player returns false
     * and stays blocked.
     */
    private boolean isSelfRecoveryCommand(Player player, String rawCommand) {
        String[] parts = splitCommand(rawCommand);
        if (parts.length == 0) {
            return false;
        }

        String command = commandName(parts[0]);
        if ("heal".equals(command)) {
            return parts.length == 1
                    || (parts.length == 2 && isSelfTarget(player, parts[1]));
        }

        if ("gmc".equals(command) || "gmsp".equals(command) || "gm1".equals(command) || "gm3".equals(command)) {
            return parts.length == 1
                    || (parts.length == 2 && isSelfTarget(player, parts[1]));
        }

        if ("gamemode".equals(command) || "gm".equals(command)) {
            if (parts.length < 2 || !isRecoveryGameMode(parts[1])) {
                return false;
            }
            return parts.length == 2
                    || (parts.length == 3 && isSelfTarget(player, parts[2]));
        }

        return false;
    }

    private boolean isRecoveryGameMode(String value) {
        // Matching is case-insensitive, so "SP" and "Creative" count as recovery modes.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "1", "c", "creative", "3", "sp", "spectator" -> true;
            default -> false;
        };
    }

    private boolean isSelfTarget(Player player, String value) {
        return "@s".equalsIgnoreCase(value)
                || player.getName().equalsIgnoreCase(value);
    }

    private boolean canUseTotem(Player player, EntityDamageEvent.DamageCause cause) {
        // For void, kill and suicide damage, a held totem is ignored and the hit goes on to the
        // downed check.
        if (cause == EntityDamageEvent.DamageCause.VOID
                || cause == EntityDamageEvent.DamageCause.KILL
                || cause == EntityDamageEvent.DamageCause.SUICIDE) {
            return false;
        }

        return isTotem(player.getInventory().getItemInMainHand())
                || isTotem(player.getInventory().getItemInOffHand());
    }

    private boolean isTotem(ItemStack item) {
        return item != null && item.getType() == Material.TOTEM_OF_UNDYING;
    }

    /**
     * Lower-cases and strips everything up to the last colon, so "Minecraft:Heal" becomes "heal".
     */
    private String commandName(String label) {
        String lower = label.toLowerCase(Locale.ROOT);
        int namespaceSeparator = lower.lastIndexOf(':');
        return namespaceSeparator >= 0 ? lower.substring(namespaceSeparator + 1) : lower;
    }

    private String[] splitCommand(String rawCommand) {
        if (rawCommand == null) {
            return new String[0];
        }
        String command = rawCommand.trim();
        while (command.startsWith("/")) {
            command = command.substring(1);
        }
        return command.isBlank() ? new String[0] : command.split("\\s+");
    }
}
