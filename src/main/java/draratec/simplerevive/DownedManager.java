/*
 * Keeps players in a downed state instead of letting them die, with one DownedSession per player
 * in a concurrent map keyed by UUID. enterDowned creates a session and starts a repeating task on
 * the player's scheduler; each tick moves a carried player, reapplies effects and pose, counts
 * down bleedout unless a sneaking reviver is near, and drives revive progress, surrender, the boss
 * bar and hints for nearby players. revive, reviveImmediately, forceDeath and removeSilently each
 * remove the session first and then undo everything through the same teardown steps. Disconnects
 * pause the session, and reconnects charge the offline time to the bleedout. A loot GUI mirrors
 * the downed player's inventory and writes each click back to the real slots.
 */
package draratec.simplerevive;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public final class DownedManager {

    private final JavaPlugin plugin;
    private final CompatScheduler scheduler;
    private final SimpleReviveCompat compat;
    /**
     * One entry per downed player, and isDowned only checks for a key here. The ending paths all
     * start with sessions.remove, so the first caller gets the session and runs the teardown,
     * while a concurrent second caller gets null and returns.
     */
    private final Map<UUID, DownedSession> sessions = new ConcurrentHashMap<>();
    /**
     * Players whom forceDeath is killing right now, so the death handler lets that death through.
     */
    private final Set<UUID> forcingDeath = ConcurrentHashMap.newKeySet();
    /**
     * Reflective handles for Entity.setPose(Pose, boolean) and Entity.hasFixedPose(), looked up
     * once; either is null when the running server API lacks it. A null entitySetPoseMethod makes
     * setDownedPose fall back to the swimming flag, and getPoseViewers then sends the fake ceiling
     * to every viewer in the world.
     */
    private final Method entitySetPoseMethod;
    private final Method entityHasFixedPoseMethod;
    /**
     * Optional; a null or disabled bridge is skipped at every call site.
     */
    private PoseBridge poseBridge;

    /**
     * Without a compat object, every canLoot, canCarry, canRevive and canSeeDowned check is
     * skipped and treated as allowed.
     */
    public DownedManager(JavaPlugin plugin, CompatScheduler scheduler) {
        this(plugin, scheduler, null);
    }

    public DownedManager(JavaPlugin plugin, CompatScheduler scheduler, SimpleReviveCompat compat) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.compat = compat;
        this.entitySetPoseMethod = findEntityMethod("setPose", Pose.class, boolean.class);
        this.entityHasFixedPoseMethod = findEntityMethod("hasFixedPose");
    }

    public void setPoseBridge(PoseBridge poseBridge) {
        this.poseBridge = poseBridge;
    }

    public void shutdown() {
        // Iterates over a copy of the keys because the map is cleared afterwards. Offline players
        // only get their task cancelled and their bar hidden; their entity state is not touched.
        for (UUID id : new ArrayList<>(sessions.keySet())) {
            Player player = Bukkit.getPlayer(id);
            DownedSession session = sessions.get(id);
            if (session == null) {
                continue;
            }
            cancelSessionTask(session);
            hideBossBarForAll(session);
            if (player != null && player.isOnline()) {
                clearFakeCeiling(player, session);
                cleanupPlayer(player, session);
            }
        }
        sessions.clear();
    }

    public boolean isDowned(Player player) {
        return sessions.containsKey(player.getUniqueId());
    }

    public boolean isForcingDeath(Player player) {
        return forcingDeath.contains(player.getUniqueId());
    }

    /**
     * The health a downed player is held at: downed-health, at least 1 and at most his max health.
     */
    public double getDownedHealth(Player player) {
        // Clamped on both sides. For example, downed-health 0.5 gives 1.0, and downed-health 30
        // with a max health of 20 gives 20.
        return Math.min(player.getMaxHealth(), Math.max(1.0, plugin.getConfig().getDouble("downed-health", 1.0)));
    }

    public boolean isBeingCarried(Player player) {
        DownedSession session = sessions.get(player.getUniqueId());
        return session != null && session.getCarriedBy() != null;
    }

    public boolean isCarrying(Player carrier) {
        // Linear scan over all sessions, matching each session's carrier UUID.
        return findSessionCarriedBy(carrier) != null;
    }

    public UUID getCarriedPlayerId(Player carrier) {
        DownedSession session = findSessionCarriedBy(carrier);
        return session == null ? null : session.getPlayerId();
    }

    public void runPlayerLater(Player player, long delayTicks, Runnable runnable) {
        scheduler.runEntityLater(player, delayTicks, runnable);
    }

    public void openLootInventory(Player looter, Player target) {
        if (looter == null || target == null) {
            return;
        }
        // Only the value DISABLED (any case) blocks looting; any other mode string opens the GUI.
        String mode = plugin.getConfig().getString("loot.mode", "DISABLED");
        if (mode == null) mode = "DISABLED";

        if ("DISABLED".equalsIgnoreCase(mode)) {
            looter.sendMessage(color(msgOr("messages.loot-denied", "&cYou can't loot that player.")));
            // One tick later, on the target's own scheduler, the target's velocity is zeroed and
            // its pose and fake ceiling are sent again.
            scheduler.runEntityLater(target, 1L, () -> refreshDownedVisual(target));
            return;
        }

        if (compat != null && !compat.canLoot(looter, target, true)) {
            scheduler.runEntityLater(target, 1L, () -> refreshDownedVisual(target));
            return;
        }

        String title = plugin.getConfig().getString("loot.inventory-title", "&1%player%");
        if (title == null || title.isBlank()) {
            title = "&1%player%";
        }
        // A configured "&8%player%" title is rewritten to the same "&1%player%" used as the
        // default.
        if ("&8%player%".equalsIgnoreCase(title.trim())) {
            title = "&1%player%";
        }
        title = color(title.replace("%player%", target.getName()));

        // The holder is filled from the target's inventory by load. From then on, handleLootClick
        // applies every top-inventory click to the target's real slots and mirrors the result back
        // into this GUI.
        LootInventoryHolder holder = new LootInventoryHolder(target.getUniqueId(), title);
        holder.load(target.getInventory());
        looter.openInventory(holder.getInventory());

        String message = plugin.getConfig().getString("messages.looting", "&eLooting &f%player%&e...");
        looter.sendMessage(ChatColor.translateAlternateColorCodes('&', message.replace("%player%", target.getName())));
    }

    public boolean isLootInventory(Inventory inv) {
        return inv != null && inv.getHolder() instanceof LootInventoryHolder;
    }

    public void handleLootClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player clicker)) {
            return;
        }
        if (!(event.getView().getTopInventory().getHolder() instanceof LootInventoryHolder holder)) {
            return;
        }

        // Raw slots below topSize belong to the GUI and anything from topSize up is the looter's
        // own inventory. A negative raw slot is a click outside the window and is ignored.
        int topSize = event.getView().getTopInventory().getSize();
        int rawSlot = event.getRawSlot();
        if (rawSlot < 0) {
            return;
        }

        // Clicking the player inventory is allowed, but auto-insert can put items into the fixed GUI.
        // Cancel shift-clicks and double-clicks there so they cannot refill the GUI.
        if (rawSlot >= topSize) {
            if (event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK) {
                event.setCancelled(true);
            }
            return;
        }

        // The client move is always cancelled. The code then writes both the real slot and the GUI
        // slot itself, so the two cannot drift apart.
        event.setCancelled(true);

        Player target = Bukkit.getPlayer(holder.getTargetId());
        // The GUI closes once the target is offline or no longer downed, for example after a
        // revive, so looting only works on a live session.
        if (target == null || !target.isOnline() || !sessions.containsKey(holder.getTargetId())) {
            clicker.closeInventory();
            return;
        }

        int guiSlot = rawSlot;
        // Translates the GUI slot into a player inventory index; a negative result marks a GUI
        // slot with no backing inventory slot.
        int playerSlot = holder.getPlayerSlot(guiSlot);
        if (playerSlot < 0) {
            return;
        }

        ItemStack playerItem = target.getInventory().getItem(playerSlot);
        // Air is turned into null so the branches below only need to test for null.
        if (playerItem != null && playerItem.getType().isAir()) {
            playerItem = null;
        }

        // In player inventory indexing, 36 to 39 are the worn armor slots (36 is feet through 39
        // head, the same mapping canPlaceInPlayerSlot uses), and 40 is the off hand.
        boolean slotIsWornArmor = playerSlot >= 36 && playerSlot <= 39;
        if (slotIsWornArmor && playerItem != null && playerItem.containsEnchantment(Enchantment.BINDING_CURSE)) {
            // Restore the fake copy immediately; the real item must stay worn because CoB cannot be removed.
            holder.refreshSlot(guiSlot, playerItem);
            clicker.sendMessage(color(msgOr("messages.loot-binding-cursed", "&cYou can't remove armor with Curse of Binding.")));
            return;
        }

        if (event.isShiftClick()) {
            if (playerItem == null) {
                holder.refreshSlot(guiSlot, null);
                return;
            }
            // Puts a copy into the looter's inventory and leaves whatever did not fit in the
            // target's slot. For example, a stack of 64 with room for 40 leaves 24 behind; if
            // everything fits, withAmount(…, 0) gives null and the slot is cleared. If nothing fit
            // at all, both sides are left untouched.
            Map<Integer, ItemStack> leftovers = clicker.getInventory().addItem(playerItem.clone());
            int leftoverAmount = leftovers.values().stream().mapToInt(ItemStack::getAmount).sum();
            if (leftoverAmount >= playerItem.getAmount()) {
                return;
            }
            ItemStack newPlayerItem = withAmount(playerItem, leftoverAmount);
            setLootedItem(target, holder, playerSlot, guiSlot, newPlayerItem);
            clicker.updateInventory();
            return;
        }

        // Number keys, drops, middle clicks and other click types stay cancelled and have no
        // effect.
        if (event.getClick() != ClickType.LEFT && event.getClick() != ClickType.RIGHT) {
            return;
        }

        ItemStack cursor = event.getCursor();
        if (cursor != null && cursor.getType().isAir()) {
            cursor = null;
        }

        if (cursor == null) {
            if (playerItem == null) {
                holder.refreshSlot(guiSlot, null);
                return;
            }
            // A right click takes half, rounded up. For example, 5 items put 3 on the cursor and
            // leave 2; a single item is taken whole and the slot becomes null.
            int takeAmount = event.isRightClick() ? (playerItem.getAmount() + 1) / 2 : playerItem.getAmount();
            ItemStack newCursor = withAmount(playerItem, takeAmount);
            ItemStack remaining = withAmount(playerItem, playerItem.getAmount() - takeAmount);
            event.getView().setCursor(newCursor);
            setLootedItem(target, holder, playerSlot, guiSlot, remaining);
            return;
        }

        // An empty target slot takes the whole cursor on a left click or one item on a right
        // click. Armor slots only accept items of the matching equipment slot.
        if (playerItem == null) {
            if (!canPlaceInPlayerSlot(playerSlot, cursor)) {
                return;
            }
            int amount = event.isRightClick() ? 1 : cursor.getAmount();
            ItemStack placed = withAmount(cursor, amount);
            ItemStack remainingCursor = withAmount(cursor, cursor.getAmount() - amount);
            setLootedItem(target, holder, playerSlot, guiSlot, placed);
            event.getView().setCursor(remainingCursor);
            return;
        }

        // Merges into a matching stack up to its max size. For example, 60 of 64 with a cursor of
        // 10 places 4, leaving 64 in the slot and 6 on the cursor. A full slot gives a room of 0,
        // and the click does nothing.
        if (cursor.isSimilar(playerItem)) {
            int max = playerItem.getMaxStackSize();
            int room = max - playerItem.getAmount();
            int place = event.isRightClick() ? 1 : Math.min(room, cursor.getAmount());
            if (place > room) {
                place = room;
            }
            if (place <= 0) {
                return;
            }
            ItemStack newPlayerItem = withAmount(playerItem, playerItem.getAmount() + place);
            ItemStack newCursor = withAmount(cursor, cursor.getAmount() - place);
            setLootedItem(target, holder, playerSlot, guiSlot, newPlayerItem);
            event.getView().setCursor(newCursor);
            return;
        }

        // Swaps a different item only on a left click into a slot that accepts it; a right click
        // with a different item changes nothing.
        if (event.getClick() == ClickType.LEFT && canPlaceInPlayerSlot(playerSlot, cursor)) {
            ItemStack oldCursor = playerItem.clone();
            ItemStack placed = cursor.clone();
            setLootedItem(target, holder, playerSlot, guiSlot, placed);
            event.getView().setCursor(oldCursor);
        }
    }

    /**
     * Returns null for zero or negative amounts, so callers use it to clear slots and the cursor.
     * It always clones, so the source stack is never modified.
     */
    private ItemStack withAmount(ItemStack item, int amount) {
        if (item == null || amount <= 0) {
            return null;
        }
        ItemStack clone = item.clone();
        clone.setAmount(amount);
        return clone;
    }

    /**
     * Main inventory slots 0 to 35 and the off hand (40) take any item. Armor slots 36 to 39 need
     * the material's equipment slot to match, and every other index is refused.
     */
    private boolean canPlaceInPlayerSlot(int playerSlot, ItemStack cursor) {
        if (cursor == null || cursor.getType().isAir()) {
            return true;
        }
        if ((playerSlot >= 0 && playerSlot <= 35) || playerSlot == 40) {
            return true;
        }
        EquipmentSlot equipmentSlot = cursor.getType().getEquipmentSlot();
        return switch (playerSlot) {
            case 39 -> equipmentSlot == EquipmentSlot.HEAD;
            case 38 -> equipmentSlot == EquipmentSlot.CHEST;
            case 37 -> equipmentSlot == EquipmentSlot.LEGS;
            case 36 -> equipmentSlot == EquipmentSlot.FEET;
            default -> false;
        };
    }

    /**
     * The real inventory is written first, then the GUI mirror, then the target's client is told
     * to refresh.
     */
    private void setLootedItem(Player target, LootInventoryHolder holder, int playerSlot, int guiSlot, ItemStack item) {
        target.getInventory().setItem(playerSlot, item);
        holder.refreshSlot(guiSlot, item);
        target.updateInventory();
    }

    /**
     * Closes every open loot GUI that points at this target. Each close runs on that viewer's own
     * scheduler.
     */
    private void closeLootInventories(Player target) {
        UUID targetId = target.getUniqueId();
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            Inventory top = viewer.getOpenInventory().getTopInventory();
            if (top.getHolder() instanceof LootInventoryHolder holder && holder.getTargetId().equals(targetId)) {
                scheduler.runEntity(viewer, viewer::closeInventory);
            }
        }
    }

    /**
     * Returns false when the player is already downed, has simplerevive.bypass, loses the
     * putIfAbsent race, or any setup step throws.
     */
    public boolean enterDowned(Player player) {
        if (isDowned(player) || player.hasPermission("simplerevive.bypass")) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Bleedout is at least one second; the default of 30 becomes 30000 ms.
        int bleedoutSeconds = Math.max(1, plugin.getConfig().getInt("bleedout-seconds", 30));
        BossBar bossBar = Bukkit.createBossBar(
                color(identifyBossBarTarget(player, msgOr("messages.bossbar-title", ""), replace(msgOr("messages.bossbar-title", ""), "%player%", player.getName(), "%seconds%", formatSeconds(bleedoutSeconds * 1000L)))),
                BarColor.RED,
                BarStyle.SOLID
        );

        // The current pose and whether it is fixed are passed in so restoreNativePose can put them
        // back. cleanupPlayer also reads the session's other recorded originals: gravity, glow,
        // effects and flight.
        DownedSession session = new DownedSession(
                player,
                player.getPose(),
                hasFixedPose(player),
                now,
                bleedoutSeconds * 1000L,
                bossBar
        );

        // Only one session can be stored per player; the loser removes every viewer from the boss
        // bar it just created.
        DownedSession existing = sessions.putIfAbsent(player.getUniqueId(), session);
        if (existing != null) {
            bossBar.removeAll();
            return false;
        }

        try {
            if (player.isInsideVehicle()) {
                player.leaveVehicle();
            }
            player.closeInventory();
            player.setHealth(getDownedHealth(player));
            player.setFireTicks(0);
            player.setFallDistance(0.0f);
            player.setSprinting(false);

            // glowManaged makes cleanupPlayer restore the glow state only when this code turned
            // glowing on.
            if (plugin.getConfig().getBoolean("show-glow", true)) {
                player.setGlowing(true);
                session.setGlowManaged(true);
            }

            applyDownedEffects(player, session);
            forcePoseRefresh(player, session);
            updateBossBar(player, session, session.getBleedoutRemainingMs());
            showBossBarTo(player, session);
            // The task is started last, once health, effects, pose and boss bar are in place.
            startSessionTask(player, session);

            player.sendMessage(color(replace(msgOr("messages.downed", ""), "%seconds%", String.valueOf(bleedoutSeconds))));
            safeSound(player, Sound.ENTITY_PLAYER_HURT, 1.0f, 0.8f);
            safeSound(player, Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.8f, 0.9f);
            return true;
        } catch (Throwable throwable) {
            // The two-argument remove only drops this exact session. The rollback then undoes
            // every step, whether or not that step had run yet.
            sessions.remove(player.getUniqueId(), session);
            cancelSessionTask(session);
            hideBossBarForAll(session);
            clearFakeCeiling(player, session);
            try {
                cleanupPlayer(player, session);
            } catch (Throwable cleanupFailure) {
                // The cleanup failure is attached as suppressed, but only the original message is
                // logged.
                throwable.addSuppressed(cleanupFailure);
            }
            plugin.getLogger().severe("Could not create downed session for " + player.getName() + ": " + throwable.getMessage());
            return false;
        }
    }

    /**
     * Removing the session first makes a repeated or concurrent call return early. Health becomes
     * min(revive-health, max health), at least 1; with the default of 8 and a max of 20, that is
     * 8.
     */
    public void revive(Player target, Player reviver) {
        DownedSession session = sessions.remove(target.getUniqueId());
        if (session == null) {
            return;
        }

        cancelSessionTask(session);
        hideBossBarForAll(session);
        clearFakeCeiling(target, session);
        cleanupPlayer(target, session);

        double reviveHealth = Math.max(1.0, plugin.getConfig().getDouble("revive-health", 8.0));
        int foodLevel = Math.max(0, Math.min(20, plugin.getConfig().getInt("revive-food-level", 10)));
        target.setHealth(Math.min(reviveHealth, target.getMaxHealth()));
        // Food is never lowered: with revive-food-level 10 and current food 15, it stays 15. The
        // config value is clamped to 0..20.
        target.setFoodLevel(Math.max(target.getFoodLevel(), foodLevel));
        target.setFallDistance(0f);

        target.sendMessage(color(replace(msgOr("messages.revived-target", ""), "%player%", reviver.getName())));
        reviver.sendMessage(color(replace(msgOr("messages.revived-reviver", ""), "%player%", target.getName())));
        safeSound(target, Sound.BLOCK_BEACON_POWER_SELECT, 0.9f, 1.1f);
        safeSound(target, Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.3f);
    }

    /**
     * Same teardown as revive, but without messages or sounds, and health is never lowered. For
     * example, a player already at 20 of 20 stays at 20, while one at 1 with the default
     * revive-health rises to 8.
     */
    public void reviveImmediately(Player target) {
        DownedSession session = sessions.remove(target.getUniqueId());
        if (session == null) {
            return;
        }

        cancelSessionTask(session);
        hideBossBarForAll(session);
        clearFakeCeiling(target, session);
        cleanupPlayer(target, session);

        double reviveHealth = Math.max(1.0, plugin.getConfig().getDouble("revive-health", 8.0));
        double newMaxCompatibleHealth = Math.max(target.getHealth(), Math.min(reviveHealth, target.getMaxHealth()));
        int foodLevel = Math.max(0, Math.min(20, plugin.getConfig().getInt("revive-food-level", 10)));
        target.setHealth(Math.min(newMaxCompatibleHealth, target.getMaxHealth()));
        target.setFoodLevel(Math.max(target.getFoodLevel(), foodLevel));
        target.setFallDistance(0f);
    }

    public void reviveIfFullyHealed(Player target) {
        if (!isDowned(target) || target.isDead()) {
            return;
        }
        // The 0.0001 tolerance absorbs floating-point error, so 19.99995 counts as full for a max
        // health of 20.
        if (target.getHealth() + 0.0001 < target.getMaxHealth()) {
            return;
        }
        reviveImmediately(target);
    }

    /**
     * messageKey picks messages.<key>; the callers in this class pass "bleedout" or "surrender".
     * The message is skipped when it is missing or blank.
     */
    public void forceDeath(Player target, String messageKey) {
        DownedSession session = sessions.remove(target.getUniqueId());
        if (session == null) {
            return;
        }

        cancelSessionTask(session);
        hideBossBarForAll(session);
        clearFakeCeiling(target, session);
        cleanupPlayer(target, session);

        String message = msg("messages." + messageKey);
        if (message != null && !message.isBlank()) {
            target.sendMessage(color(message));
        }

        // Health is zeroed on the target's own scheduler. The session is already gone by then, and
        // on Paper setHealth(0) fires the death event at once, while isForcingDeath lets it through.
        scheduler.runEntity(target, () -> {
            // Skipped when the player has left or died in the meantime, so no second death is
            // triggered.
            if (target.isOnline() && !target.isDead()) {
                forcingDeath.add(target.getUniqueId());
                try {
                    target.setHealth(0.0);
                } finally {
                    forcingDeath.remove(target.getUniqueId());
                }
            }
        });
    }

    /**
     * Ends the session with the full teardown but without messages or health changes; tickSession
     * uses it when the player is already dead.
     */
    public void removeSilently(Player player) {
        DownedSession session = sessions.remove(player.getUniqueId());
        if (session == null) {
            return;
        }
        cancelSessionTask(session);
        hideBossBarForAll(session);
        clearFakeCeiling(player, session);
        cleanupPlayer(player, session);
    }

    public void handleDisconnect(Player player) {
        // The session stays in the map so handleReconnect can resume it. When markDisconnected
        // returns false, nothing else is done.
        DownedSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        if (!session.markDisconnected()) {
            return;
        }

        cancelSessionTask(session);
        hideBossBarForAll(session);
        clearFakeCeiling(player, session);
        cleanupPlayer(player, session);
        resetTransientState(session);
        // Stamps the disconnect time; handleReconnect subtracts everything from this point on from
        // the bleedout.
        session.setLastTickAtMs(System.currentTimeMillis());
    }

    public void handleReconnect(Player player) {
        DownedSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        session.markConnected();
        long now = System.currentTimeMillis();
        // Offline time is charged to the bleedout. For example, 20000 ms left and a last tick 15 s
        // ago leaves 5000 ms. A negative timestamp is treated as 0, and a clock that moved
        // backwards charges nothing.
        long offline = Math.max(0L, now - Math.max(0L, session.getLastTickAtMs()));
        session.setBleedoutRemainingMs(session.getBleedoutRemainingMs() - offline);
        resetTransientState(session);
        session.setLastTickAtMs(now);
        // Carry was cleared by resetTransientState, so gravity and any managed flight go back to
        // the recorded originals.
        restoreCarryState(player, session);

        // The session ends when time ran out while offline or a death was marked pending for the
        // join.
        if (session.getBleedoutRemainingMs() <= 0L || session.isPendingDeathOnJoin()) {
            session.setPendingDeathOnJoin(false);
            forceDeath(player, "bleedout");
            return;
        }

        // Repeats enterDowned's setup without its message and sounds, against the existing session
        // and its remaining time.
        if (player.isInsideVehicle()) {
            player.leaveVehicle();
        }
        player.closeInventory();
        player.setHealth(getDownedHealth(player));
        player.setFireTicks(0);
        player.setFallDistance(0.0f);
        player.setSprinting(false);

        if (plugin.getConfig().getBoolean("show-glow", true)) {
            player.setGlowing(true);
            session.setGlowManaged(true);
        }

        applyDownedEffects(player, session);
        forcePoseRefresh(player, session);
        updateBossBar(player, session, session.getBleedoutRemainingMs());
        showBossBarTo(player, session);
        startSessionTask(player, session);
    }

    /**
     * Does nothing for self-targeting, a carrier who is downed, carry.enabled false, a compat veto
     * or a target that is not downed. The same carrier toggling again drops the target.
     */
    public void toggleCarry(Player carrier, Player target) {
        if (carrier.getUniqueId().equals(target.getUniqueId())) {
            return;
        }
        if (isDowned(carrier)) {
            carrier.sendMessage(color(msgOr("messages.cannot-carry-while-downed", "")));
            return;
        }
        if (!plugin.getConfig().getBoolean("carry.enabled", true)) {
            return;
        }
        if (compat != null && !compat.canCarry(carrier, target, true)) {
            return;
        }

        DownedSession session = sessions.get(target.getUniqueId());
        if (session == null) {
            return;
        }

        UUID currentCarrier = session.getCarriedBy();
        if (currentCarrier != null && !currentCarrier.equals(carrier.getUniqueId())) {
            carrier.sendMessage(color(msgOr("messages.already-carried", "")));
            return;
        }

        if (currentCarrier != null) {
            stopCarrying(session, target, carrier, true);
            return;
        }

        session.setCarriedBy(carrier.getUniqueId());
        // Picking up cancels any revive in progress and any surrender hold.
        resetReviveState(session);
        session.setSurrenderStartedAtMs(-1L);
        target.closeInventory();
        target.leaveVehicle();
        // Gravity is off and velocity zeroed so the body does not fall between the teleports
        // moveCarriedPlayer makes each tick.
        target.setGravity(false);
        target.setFallDistance(0f);
        target.setVelocity(new Vector(0, 0, 0));
        forcePoseRefresh(target, session);

        carrier.sendMessage(color(replace(msgOr("messages.carry-pickup", ""), "%player%", target.getName())));
        target.sendMessage(color(replace(msgOr("messages.carried-by", ""), "%player%", carrier.getName())));
        safeSound(carrier, Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.1f);
        safeSound(target, Sound.ENTITY_ITEM_PICKUP, 0.8f, 0.9f);
    }

    public void dropCarried(Player carrier) {
        dropCarried(carrier, null);
    }

    public void dropCarried(Player carrier, UUID expectedPlayerId) {
        DownedSession session = findSessionCarriedBy(carrier);
        if (session == null) return;
        // When an expected id is given, the call only drops that particular player.
        if (expectedPlayerId != null && !expectedPlayerId.equals(session.getPlayerId())) return;
        Player target = Bukkit.getPlayer(session.getPlayerId());
        if (target == null || !target.isOnline()) {
            // An offline target only loses its carrier link; it is not teleported.
            session.setCarriedBy(null);
            return;
        }
        stopCarrying(session, target, carrier, true);
    }

    private void startSessionTask(Player player, DownedSession session) {
        // Any earlier task is cancelled and lastTickAtMs reset, so the first tick does not
        // subtract time that passed before it.
        cancelSessionTask(session);
        session.setLastTickAtMs(System.currentTimeMillis());
        // The token ties this timer to the session's current generation; a tick carrying an older
        // token returns without acting.
        long token = session.nextTaskGeneration();
        CompatTask task = scheduler.runEntityTimer(player, 1L, 2L, () -> tickSession(player.getUniqueId(), session, token));
        session.setTickTask(task);
    }

    private void cancelSessionTask(DownedSession session) {
        // The generation is invalidated before cancelling, so a tick that is already queued finds
        // its token stale even if cancel cannot stop it.
        session.invalidateTaskGeneration();
        CompatTask task = session.getTickTask();
        if (task != null) {
            task.cancel();
            session.setTickTask(null);
        }
    }

    private void tickSession(UUID uuid, DownedSession expectedSession, long expectedGeneration) {
        DownedSession session = sessions.get(uuid);
        // Ignores ticks for an ended session, a replaced session or a stale generation.
        if (session == null || session != expectedSession || !session.isCurrentTaskGeneration(expectedGeneration)) {
            return;
        }

        Player target = Bukkit.getPlayer(uuid);
        // Offline without a disconnect call: the task stops but the session stays, as in
        // handleDisconnect.
        if (target == null || !target.isOnline()) {
            cancelSessionTask(session);
            resetTransientState(session);
            session.setLastTickAtMs(System.currentTimeMillis());
            return;
        }

        if (target.isDead()) {
            removeSilently(target);
            return;
        }

        if (session.isPendingDeathOnJoin()) {
            forceDeath(target, "bleedout");
            return;
        }

        long now = System.currentTimeMillis();

        handleCarry(target, session);
        applyDownedEffects(target, session);
        refreshPoseIfNeeded(target, session, now);

        // Bleedout pauses while an eligible reviver is in range and the player is not being
        // carried.
        boolean timerPaused = session.getCarriedBy() == null && findReviver(target) != null;
        updateBleedoutTimer(session, now, timerPaused);

        long remaining = session.getBleedoutRemainingMs();
        if (remaining <= 0L) {
            forceDeath(target, "bleedout");
            return;
        }

        playHeartbeat(target, session, remaining, now);

        // Revive and surrender end the session, so the boss bar and hint updates are skipped after
        // them.
        if (handleRevive(target, session, now)) {
            return;
        }

        if (handleSurrender(target, session, now)) {
            return;
        }

        updateBossBar(target, session, remaining);
        updateBossBarViewers(target, session);
        sendNearbyInfo(target, remaining);
    }

    /**
     * Every tick either puts gravity and flight back (not carried) or keeps the player floating at
     * the carrier's back. A carrier who is gone, dead or downed releases the player where they
     * are.
     */
    private void handleCarry(Player target, DownedSession session) {
        if (session.getCarriedBy() == null) {
            restoreCarryState(target, session);
            setDownedPose(target, true);
            return;
        }

        Player carrier = Bukkit.getPlayer(session.getCarriedBy());
        if (carrier == null || !carrier.isOnline() || carrier.isDead() || isDowned(carrier)) {
            session.setCarriedBy(null);
            restoreCarryState(target, session);
            setDownedPose(target, true);
            return;
        }

        if (target.isInsideVehicle()) {
            target.leaveVehicle();
        }
        target.setGravity(false);
        target.setFallDistance(0f);
        target.setVelocity(new Vector(0, 0, 0));
        applyCarryFlightGuard(target, session);

        setDownedPose(target, true);
        moveCarriedPlayer(target, carrier, session);
        if (poseBridge != null && poseBridge.isEnabled()) {
            poseBridge.refreshDownedPose(target);
        }
    }

    private void stopCarrying(DownedSession session, Player target, Player carrier, boolean notify) {
        session.setCarriedBy(null);
        resetReviveState(session);

        // The drop point is 0.45 blocks behind the carrier, because findGroundedDropLocation
        // subtracts this forward vector. When the carrier looks straight up or down, the
        // horizontal part is about zero and the drop happens at the carrier's position.
        Vector back = carrier.getLocation().getDirection().clone();
        back.setY(0);
        if (back.lengthSquared() > 0.0001) {
            back.normalize().multiply(0.45);
        } else {
            back = new Vector(0, 0, 0);
        }

        Location dropLocation = findGroundedDropLocation(carrier, back);

        target.leaveVehicle();
        teleportCompat(target, dropLocation);
        target.setFallDistance(0f);
        target.setGravity(session.hadOriginalGravity());
        // A small downward velocity restarts falling. The flight guard stays on for 15 ticks and
        // is then cleared by clearCarryFlightGuardLater.
        target.setVelocity(new Vector(0.0, -0.08, 0.0));
        applyCarryFlightGuard(target, session);
        clearCarryFlightGuardLater(target, session, 15L);
        setDownedPose(target, true);
        updateFakeCeiling(target, session);
        forcePoseRefresh(target, session);

        if (notify) {
            carrier.sendMessage(color(replace(msgOr("messages.carry-drop", ""), "%player%", target.getName())));
            target.sendMessage(color(replace(msgOr("messages.carried-dropped", ""), "%player%", carrier.getName())));
            safeSound(carrier, Sound.ENTITY_ITEM_PICKUP, 1.0f, 0.8f);
            safeSound(target, Sound.ENTITY_ITEM_PICKUP, 0.8f, 0.8f);
        }
    }

    /**
     * The carry point is carry.back-offset (default 0.25) behind the carrier's horizontal facing,
     * raised by carry.vertical-offset (default 1.15), with the carrier's yaw and zero pitch. On
     * Folia it runs on the carrier's scheduler, so it checks again that this carrier still holds
     * the player.
     */
    private void moveCarriedPlayer(Player target, Player carrier, DownedSession session) {
        Runnable move = () -> {
            if (!carrier.isOnline()) {
                return;
            }
            if (!carrier.getUniqueId().equals(session.getCarriedBy())) {
                return;
            }

            Location carrierLocation = carrier.getLocation();
            Vector back = carrierLocation.getDirection().clone();
            back.setY(0);
            if (back.lengthSquared() > 0.0001) {
                back.normalize().multiply(-Math.max(0.0, plugin.getConfig().getDouble("carry.back-offset", 0.25)));
            } else {
                back = new Vector();
            }

            Location carryLocation = carrierLocation.clone().add(back);
            carryLocation.add(0.0, plugin.getConfig().getDouble("carry.vertical-offset", 1.15), 0.0);
            carryLocation.setYaw(carrierLocation.getYaw());
            carryLocation.setPitch(0f);
            if (scheduler.isFolia()) {
                target.teleportAsync(carryLocation);
            } else {
                teleportCompat(target, carryLocation);
            }
        };
        if (scheduler.isFolia()) {
            scheduler.runEntity(carrier, move);
        } else {
            move.run();
        }
    }

    /**
     * Returns true only when the revive completed and ended the session.
     */
    private boolean handleRevive(Player target, DownedSession session, long now) {
        if (session.getCarriedBy() != null) {
            resetReviveState(session);
            return false;
        }

        Player reviver = findReviver(target);
        // revive-seconds becomes milliseconds with a 100 ms floor; the default 4 gives 4000.
        long reviveNeededMs = Math.max(100L, plugin.getConfig().getLong("revive-seconds", 4L) * 1000L);

        if (reviver == null) {
            // Losing the reviver throws away all progress.
            resetReviveState(session);
            return false;
        }

        // A different reviver starts from zero.
        if (!reviver.getUniqueId().equals(session.getActiveReviver())) {
            session.setActiveReviver(reviver.getUniqueId());
            session.setReviveProgressMs(0L);
            session.setLastReviveTickAtMs(now);
            session.setLastReviveSoundAtMs(0L);
        }

        // Progress is the real time between ticks. For example, 1000 of 4000 ms shows 25 on both
        // action bars.
        long delta = Math.max(0L, now - session.getLastReviveTickAtMs());
        session.setLastReviveTickAtMs(now);
        session.setReviveProgressMs(session.getReviveProgressMs() + delta);

        double progress = Math.min(100.0, (session.getReviveProgressMs() * 100.0) / Math.max(1L, reviveNeededMs));
        sendActionBar(reviver, replace(msgOr("messages.revive-action-reviver", ""),
                "%player%", target.getName(),
                "%progress%", String.format(Locale.US, "%.0f", progress)));
        sendActionBar(target, replace(msgOr("messages.revive-action-target", ""),
                "%player%", reviver.getName(),
                "%progress%", String.format(Locale.US, "%.0f", progress)));
        playReviveProgressSound(target, reviver, session, reviveNeededMs, now);

        if (session.getReviveProgressMs() >= reviveNeededMs) {
            revive(target, reviver);
            return true;
        }
        return false;
    }

    private boolean handleSurrender(Player target, DownedSession session, long now) {
        // The default of 3 seconds needs 3000 ms of continuous sneaking; releasing sneak resets
        // the start time.
        long surrenderMs = Math.max(100L, plugin.getConfig().getLong("surrender-hold-seconds", 3L) * 1000L);
        if (!target.isSneaking()) {
            session.setSurrenderStartedAtMs(-1L);
            return false;
        }

        if (session.getSurrenderStartedAtMs() < 0L) {
            session.setSurrenderStartedAtMs(now);
        }

        long held = now - session.getSurrenderStartedAtMs();
        // Shown as seconds left. For example, after holding for 1200 ms of 3000, the bar shows
        // 1.8.
        long remaining = Math.max(0L, surrenderMs - held);
        sendActionBar(target, replace(msgOr("messages.surrender-action", ""), "%seconds%", formatSeconds(remaining)));

        if (held >= surrenderMs) {
            forceDeath(target, "surrender");
            return true;
        }
        return false;
    }

    private void updateBossBar(Player target, DownedSession session, long remaining) {
        long reviveNeededMs = Math.max(100L, plugin.getConfig().getLong("revive-seconds", 4L) * 1000L);
        // Green revive mode takes over only once a reviver has built up some progress; otherwise
        // the red bleedout bar shows.
        boolean inReviveMode = session.getActiveReviver() != null && session.getReviveProgressMs() > 0L;
        if (inReviveMode) {
            float progress = (float) Math.max(0.0, Math.min(1.0, (double) session.getReviveProgressMs() / Math.max(1L, reviveNeededMs)));
            session.getBossBar().setColor(BarColor.GREEN);
            session.getBossBar().setProgress(progress);
            session.getBossBar().setTitle(color(replace(msgOr("messages.bossbar-revive-title", ""),
                    "%player%", target.getName(),
                    "%progress%", String.format(Locale.US, "%.0f", progress * 100.0f))));
            return;
        }

        // The red bar uses the configured total, clamped to 0..1. For example, 15000 ms left of
        // 30000 fills it halfway.
        long totalMs = Math.max(1000L, plugin.getConfig().getLong("bleedout-seconds", 30L) * 1000L);
        double progress = Math.max(0.0, Math.min(1.0, remaining / (double) totalMs));
        session.getBossBar().setColor(BarColor.RED);
        session.getBossBar().setProgress(progress);
        String downingTitle = msgOr("messages.bossbar-title", "");
        session.getBossBar().setTitle(color(identifyBossBarTarget(target, downingTitle, replace(downingTitle,
                "%player%", target.getName(),
                "%seconds%", formatSeconds(remaining)))));
    }

    private void updateBossBarViewers(Player target, DownedSession session) {
        // bossbar-nearby-radius falls back to nearby-info-radius and then to 10. The downed player
        // is always kept as a viewer.
        double range = Math.max(0.0, plugin.getConfig().getDouble("bossbar-nearby-radius", plugin.getConfig().getDouble("nearby-info-radius", 10.0)));
        Set<UUID> allowed = new HashSet<>();
        allowed.add(target.getUniqueId());

        for (Entity entity : target.getNearbyEntities(range, range, range)) {
            if (!(entity instanceof Player viewer)) {
                continue;
            }
            if (!viewer.isOnline() || viewer.isDead() || viewer.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            if (compat != null && !compat.canSeeDowned(viewer, target)) {
                continue;
            }
            allowed.add(viewer.getUniqueId());
        }

        // Viewers who left the radius or are no longer allowed are removed first, then missing
        // allowed viewers are added.
        for (Player viewer : new ArrayList<>(session.getBossBar().getPlayers())) {
            if (!allowed.contains(viewer.getUniqueId())) {
                session.getBossBar().removePlayer(viewer);
            }
        }
        for (UUID viewerId : allowed) {
            Player viewer = Bukkit.getPlayer(viewerId);
            if (viewer != null && viewer.isOnline() && !session.getBossBar().getPlayers().contains(viewer)) {
                session.getBossBar().addPlayer(viewer);
            }
        }
    }

    private void sendNearbyInfo(Player target, long remainingMs) {
        double range = Math.max(0.0, plugin.getConfig().getDouble("nearby-info-radius", 10.0));
        String template = msg("messages.nearby-info");
        if (template == null || template.isBlank()) {
            template = "";
        }
        // Rewrites the literal text "Shift+L: Carry" in the configured template to "Shift+R-Click:
        // Carry" before placeholders are filled.
        template = template.replace("Shift+L: Carry", "Shift+R-Click: Carry");
        String message = replace(template, "%player%", target.getName(), "%seconds%", formatSeconds(remainingMs));

        for (Entity entity : target.getNearbyEntities(range, range, range)) {
            if (!(entity instanceof Player viewer)) {
                continue;
            }
            if (viewer.getUniqueId().equals(target.getUniqueId())) {
                continue;
            }
            if (viewer.isDead() || viewer.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            if (compat != null && !compat.canSeeDowned(viewer, target)) {
                continue;
            }
            sendActionBar(viewer, message);
        }
    }

    /**
     * Returns the first nearby player who is sneaking, alive, online, not spectating and not
     * downed, and whom compat allows. When several qualify, the order of getNearbyEntities
     * decides.
     */
    private Player findReviver(Player target) {
        double radius = Math.max(0.0, plugin.getConfig().getDouble("revive-radius", 2.5));
        for (Entity entity : target.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof Player player)) {
                continue;
            }
            if (player.getUniqueId().equals(target.getUniqueId())) {
                continue;
            }
            if (player.isDead() || !player.isOnline() || player.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            if (isDowned(player)) {
                continue;
            }
            if (!player.isSneaking()) {
                continue;
            }
            if (compat != null && !compat.canRevive(player, target, false)) {
                continue;
            }
            return player;
        }
        return null;
    }

    private void applyDownedEffects(Player player, DownedSession session) {
        // The amplifier is clamped to 0..255 and stored so restorePotionEffect can recognise this
        // effect later.
        int slownessAmplifier = Math.max(0, Math.min(255, plugin.getConfig().getInt("downed-slowness-amplifier", 4)));
        session.setManagedSlownessAmplifier(slownessAmplifier);
        // The 40-tick effects are reapplied every tick without particles or icon, so they run out
        // on their own about two seconds after ticking stops.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, slownessAmplifier, false, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 40, 10, false, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 40, 10, false, false, false));
        player.setSprinting(false);
        setDownedPose(player, true);
    }

    /**
     * Restores the recorded gravity, glow, effects, flight, swimming and pose, and closes any loot
     * GUIs on this player.
     */
    private void cleanupPlayer(Player player, DownedSession session) {
        closeLootInventories(player);
        player.setGravity(session.hadOriginalGravity());
        if (session.isGlowManaged()) {
            player.setGlowing(session.wasOriginallyGlowing());
        }
        restorePotionEffect(player, PotionEffectType.SLOWNESS, session.getOriginalSlowness(), session.getManagedSlownessAmplifier(), session);
        restorePotionEffect(player, PotionEffectType.WEAKNESS, session.getOriginalWeakness(), 10, session);
        restorePotionEffect(player, PotionEffectType.MINING_FATIGUE, session.getOriginalMiningFatigue(), 10, session);
        player.setFallDistance(0f);
        restoreCarryState(player, session);
        setSwimmingSafe(player, session.wasOriginallySwimming());
        restoreNativePose(player, session);
        if (poseBridge != null && poseBridge.isEnabled()) poseBridge.clearDownedPose(player);
    }

    private void restorePotionEffect(Player player, PotionEffectType type, PotionEffect original, int managedAmplifier, DownedSession session) {
        PotionEffect current = player.getPotionEffect(type);
        // An effect counts as managed when its amplifier matches, it is not ambient, it has no
        // particles and it has at most 60 ticks left. Anything else found there is left alone.
        boolean managedCurrent = current != null
                && current.getAmplifier() == managedAmplifier
                && !current.isAmbient()
                && !current.hasParticles()
                && current.getDuration() <= 60;

        if (!managedCurrent) {
            return;
        }

        player.removePotionEffect(type);
        if (original == null) {
            return;
        }

        int duration = original.getDuration();
        if (!original.isInfinite()) {
            // Milliseconds since the session captured state become ticks at 50 ms each. For
            // example, an original 600-tick effect with 10 s elapsed (200 ticks) comes back with
            // 400 ticks. An effect that has fully expired is not re-added.
            long elapsedTicks = Math.max(0L, System.currentTimeMillis() - session.getStateCapturedAtMs()) / 50L;
            duration = (int) Math.max(0L, duration - elapsedTicks);
        }
        if (duration > 0 || original.isInfinite()) {
            player.addPotionEffect(new PotionEffect(
                    original.getType(),
                    duration,
                    original.getAmplifier(),
                    original.isAmbient(),
                    original.hasParticles(),
                    original.hasIcon()
            ), true);
        }
    }

    private void playHeartbeat(Player target, DownedSession session, long remainingMs, long now) {
        // Beats every 1400 ms, or every 700 ms at a lower pitch once 10 s or less remain. The
        // sound plays at the downed player's location for them and for non-spectating players
        // within heartbeat-radius.
        long interval = remainingMs <= 10_000L ? 700L : 1400L;
        if (now - session.getLastHeartbeatAtMs() < interval) {
            return;
        }
        session.setLastHeartbeatAtMs(now);
        float pitch = remainingMs <= 10_000L ? 0.75f : 1.0f;
        double radius = Math.max(0.0, plugin.getConfig().getDouble("heartbeat-radius", 8.0));
        Location loc = target.getLocation();
        target.playSound(loc, Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.85f, pitch);
        for (Entity entity : target.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof Player nearby)) {
                continue;
            }
            if (!nearby.isOnline() || nearby.isDead() || nearby.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            nearby.playSound(loc, Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.85f, pitch);
        }
    }

    private void playReviveProgressSound(Player target, Player reviver, DownedSession session, long reviveNeededMs, long now) {
        // At most one chime per 450 ms. Pitch rises from 1.0 to 1.45 with progress; at half
        // progress it is 1.225.
        if (now - session.getLastReviveSoundAtMs() < 450L) {
            return;
        }
        session.setLastReviveSoundAtMs(now);
        float progress = (float) Math.max(0.0, Math.min(1.0, session.getReviveProgressMs() / (double) Math.max(1L, reviveNeededMs)));
        float pitch = 1.0f + (progress * 0.45f);
        safeSound(reviver, Sound.BLOCK_AMETHYST_CLUSTER_HIT, 0.55f, pitch);
        safeSound(target, Sound.BLOCK_AMETHYST_CLUSTER_HIT, 0.35f, pitch);
    }

    private void refreshPoseIfNeeded(Player target, DownedSession session, long now) {
        // Limits pose, fake ceiling and bridge refreshes to one every 250 ms.
        if (now - session.getLastPoseRefreshAtMs() < 250L) {
            return;
        }
        forcePoseRefresh(target, session);
        session.setLastPoseRefreshAtMs(now);
    }

    private void forcePoseRefresh(Player target, DownedSession session) {
        setDownedPose(target, true);
        updateFakeCeiling(target, session);
        if (poseBridge != null && poseBridge.isEnabled()) poseBridge.refreshDownedPose(target);
    }

    private void updateBleedoutTimer(DownedSession session, long now, boolean paused) {
        long lastTick = session.getLastTickAtMs();
        // A zero or negative timestamp is treated as unset: the first tick only records the time.
        if (lastTick <= 0L) {
            session.setLastTickAtMs(now);
            return;
        }
        long delta = Math.max(0L, now - lastTick);
        session.setLastTickAtMs(now);
        // While paused, the timestamp still advances, so paused time is never subtracted later.
        if (paused) {
            return;
        }
        session.setBleedoutRemainingMs(session.getBleedoutRemainingMs() - delta);
    }

    /**
     * Clears the carrier link, revive progress and surrender hold together.
     */
    private void resetTransientState(DownedSession session) {
        session.setCarriedBy(null);
        resetReviveState(session);
        session.setSurrenderStartedAtMs(-1L);
    }

    private void resetReviveState(DownedSession session) {
        session.setActiveReviver(null);
        session.setReviveProgressMs(0L);
        session.setLastReviveTickAtMs(0L);
        session.setLastReviveSoundAtMs(0L);
    }

    private DownedSession findSessionCarriedBy(Player carrier) {
        UUID carrierId = carrier.getUniqueId();
        // Returns the first session whose carrier matches; at most one is expected, because
        // toggleCarry refuses a target who is already carried.
        for (DownedSession session : sessions.values()) {
            if (carrierId.equals(session.getCarriedBy())) {
                return session;
            }
        }
        return null;
    }

    private void showBossBarTo(Player player, DownedSession session) {
        if (!player.isOnline()) {
            return;
        }
        if (!session.getBossBar().getPlayers().contains(player)) {
            session.getBossBar().addPlayer(player);
        }
    }

    private void hideBossBarForAll(DownedSession session) {
        session.getBossBar().removeAll();
    }

    private void setSwimmingSafe(Player player, boolean swimming) {
        try {
            player.setSwimming(swimming);
        } catch (Throwable ignored) {
        }
    }

    private void safeSound(Player player, Sound sound, float volume, float pitch) {
        try {
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Falls back to a plain chat message when the action bar call throws.
     */
    private void sendActionBar(Player player, String message) {
        String colored = color(message);
        try {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(colored));
        } catch (Throwable ignored) {
            player.sendMessage(colored);
        }
    }

    private String msg(String path) {
        return plugin.getConfig().getString(path, "");
    }

    /**
     * Treats a missing or blank value as absent. msg instead returns "" for a missing path.
     */
    private String msgOr(String path, String fallback) {
        String value = plugin.getConfig().getString(path);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Applies placeholder and value pairs in order; a trailing unpaired argument is ignored, and
     * null input gives "".
     */
    private String replace(String input, String... replacements) {
        if (input == null) {
            return "";
        }
        String out = input;
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            out = out.replace(replacements[i], replacements[i + 1]);
        }
        return out;
    }

    private String formatSeconds(long millis) {
        // Milliseconds become seconds with one decimal, so 12345 becomes "12.3".
        return String.format(Locale.US, "%.1f", millis / 1000.0);
    }

    /**
     * Prefixes the player name only when the template does not already use %player% and
     * bossbar-identify-player is on.
     */
    private String identifyBossBarTarget(Player target, String baseTemplate, String rendered) {
        if (baseTemplate != null && baseTemplate.contains("%player%")) {
            return rendered;
        }
        if (!plugin.getConfig().getBoolean("bossbar-identify-player", true)) {
            return rendered;
        }
        return "&f" + target.getName() + " &7| &r" + rendered;
    }

    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    private void setDownedPose(Player player, boolean downed) {
        // The native path sets SWIMMING as a fixed pose when downed and STANDING as non-fixed
        // otherwise, and also sets the swimming flag.
        if (setNativePose(player, downed ? Pose.SWIMMING : Pose.STANDING, downed)) {
            setSwimmingSafe(player, downed);
            return;
        }
        boolean previousSwimming = false;
        try { previousSwimming = player.isSwimming(); } catch (Throwable ignored) {}
        try {
            if (downed) {
                player.setSprinting(false);
                player.setGliding(false);
            }
        } catch (Throwable ignored) {}
        // In the fallback path, a player not already swimming gets the flag set to false before
        // true.
        if (downed) {
            if (!previousSwimming) {
                setSwimmingSafe(player, false);
            }
            setSwimmingSafe(player, true);
        } else {
            setSwimmingSafe(player, false);
        }
    }

    /**
     * A barrier is faked in the block just above the feet, so the player has only one block of
     * headroom. It is only placed where that block is really air, and it is removed while the
     * player is carried.
     */
    private void updateFakeCeiling(Player player, DownedSession session) {
        if (session.getCarriedBy() != null) {
            clearFakeCeiling(player, session);
            return;
        }
        Location ceiling = player.getLocation().clone().add(0, 1, 0).getBlock().getLocation();
        // The same block only gets the barrier sent again; after a move, the old block is restored
        // before the new one is placed.
        if (session.getFakeCeilingBlock() != null && sameBlock(session.getFakeCeilingBlock(), ceiling)) {
            sendFakeCeilingToViewers(player, ceiling);
            return;
        }
        clearFakeCeiling(player, session);
        if (!ceiling.getBlock().getType().isAir()) {
            return;
        }
        session.setFakeCeilingBlock(ceiling);
        sendFakeCeilingToViewers(player, ceiling);
    }

    private void clearFakeCeiling(Player player, DownedSession session) {
        Location old = session.getFakeCeilingBlock();
        if (old == null) {
            return;
        }
        for (Player viewer : getPoseViewers(player)) {
            // Each viewer is sent the block's real data, which removes the fake barrier.
            viewer.sendBlockChange(old, old.getBlock().getBlockData());
        }
        session.setFakeCeilingBlock(null);
    }

    private boolean sameBlock(Location a, Location b) {
        // Compares world and integer block coordinates; a location without a world never matches.
        return a.getWorld() != null
                && b.getWorld() != null
                && a.getWorld().equals(b.getWorld())
                && a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    private void sendFakeCeilingToViewers(Player player, Location ceiling) {
        for (Player viewer : getPoseViewers(player)) {
            viewer.sendBlockChange(ceiling, Material.BARRIER.createBlockData());
        }
    }

    private Collection<Player> getPoseViewers(Player player) {
        // With a native pose or an enabled bridge, only the downed player sees the barrier.
        // Otherwise every living, non-spectating player in the world whom compat allows sees it.
        if (entitySetPoseMethod != null || (poseBridge != null && poseBridge.isEnabled())) {
            return List.of(player);
        }
        List<Player> result = new ArrayList<>();
        for (Player viewer : player.getWorld().getPlayers()) {
            if (!viewer.isOnline() || viewer.isDead() || viewer.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            if (compat != null && !compat.canSeeDowned(viewer, player)) {
                continue;
            }
            result.add(viewer);
        }
        return result;
    }

    private void applyCarryFlightGuard(Player carried, DownedSession session) {
        // Creative and spectator players are skipped. For everyone else, allowFlight is turned on
        // while flying stays off, and flightManaged records that restoreCarryState must undo it.
        try {
            if (carried.getGameMode() == GameMode.CREATIVE || carried.getGameMode() == GameMode.SPECTATOR) {
                return;
            }
            session.setFlightManaged(true);
            carried.setAllowFlight(true);
            carried.setFlying(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gravity is always restored. Flight is only restored when the guard was applied, and flying
     * is turned back on only if the player both flew and was allowed to fly before.
     */
    private void restoreCarryState(Player target, DownedSession session) {
        target.setGravity(session.hadOriginalGravity());
        if (!session.isFlightManaged()) {
            return;
        }
        try {
            target.setAllowFlight(session.hadOriginalAllowFlight());
            target.setFlying(session.wasOriginallyFlying() && session.hadOriginalAllowFlight());
        } catch (Throwable ignored) {
        } finally {
            session.setFlightManaged(false);
        }
    }

    private void clearCarryFlightGuardLater(Player target, DownedSession session, long delayTicks) {
        // Skips the restore when the player has been picked up again or the session was replaced
        // or ended in the meantime.
        scheduler.runEntityLater(target, delayTicks, () -> {
            if (!target.isOnline()) {
                return;
            }
            if (isBeingCarried(target)) {
                return;
            }
            if (sessions.get(target.getUniqueId()) != session) {
                return;
            }
            restoreCarryState(target, session);
        });
    }

    private Location findGroundedDropLocation(Player carrier, Vector back) {
        Location base = carrier.getLocation().clone().subtract(back);
        base.setYaw(carrier.getLocation().getYaw());
        base.setPitch(0f);

        // Scans from the base down to 4 blocks lower for an air block above a non-air floor. For
        // example, a ledge with ground 2 blocks below returns the block at drop 2, centered and
        // lifted by 0.02.
        for (int drop = 0; drop <= 4; drop++) {
            Location feet = base.clone().subtract(0.0, drop, 0.0);
            Material feetType = feet.getBlock().getType();
            Material belowType = feet.clone().subtract(0.0, 1.0, 0.0).getBlock().getType();
            if (feetType.isAir() && !belowType.isAir()) {
                Location centered = feet.getBlock().getLocation().add(0.5, 0.02, 0.5);
                centered.setYaw(base.getYaw());
                centered.setPitch(0f);
                return centered;
            }
        }

        // With no floor found, the base point is used, raised by 0.05.
        return base.add(0.0, 0.05, 0.0);
    }

    private void teleportCompat(Player player, Location location) {
        if (player == null || !player.isOnline() || location == null) {
            return;
        }
        try {
            if (scheduler.isFolia()) {
                Location current = player.getLocation();
                // On Folia, moves shorter than 0.05 blocks (a squared distance under 0.0025) are
                // skipped. All teleport errors are swallowed.
                if (current.getWorld() != null && current.getWorld().equals(location.getWorld()) && current.distanceSquared(location) < 0.0025) {
                    return;
                }
                player.teleportAsync(location);
                return;
            }
            player.teleport(location);
        } catch (Throwable ignored) {
        }
    }

    private void refreshPoseTransport(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        if (scheduler.isFolia()) {
            return;
        }
        try {
            player.teleport(player.getLocation().clone());
        } catch (Throwable ignored) {
        }
    }

    private Method findEntityMethod(String name, Class<?>... parameterTypes) {
        try {
            return Entity.class.getMethod(name, parameterTypes);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean setNativePose(Player player, Pose pose, boolean fixedPose) {
        // Returns false when the method is missing or the call fails, which sends setDownedPose to
        // its swimming-flag fallback.
        if (entitySetPoseMethod == null) {
            return false;
        }
        try {
            entitySetPoseMethod.invoke(player, pose, fixedPose);
            return true;
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Native player pose failed for " + player.getName() + ": " + throwable.getMessage());
            return false;
        }
    }

    private boolean hasFixedPose(Player player) {
        if (entityHasFixedPoseMethod == null) {
            return false;
        }
        try {
            Object result = entityHasFixedPoseMethod.invoke(player);
            // Any failure or non-Boolean result counts as not fixed.
            return result instanceof Boolean value && value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void restoreNativePose(Player player, DownedSession session) {
        if (entitySetPoseMethod == null) {
            return;
        }
        Pose pose = session.getOriginalPose();
        // Falls back to STANDING when the session recorded no pose.
        setNativePose(player, pose == null ? Pose.STANDING : pose, session.wasOriginalPoseFixed());
    }

    /**
     * Does nothing for players who are offline or not downed.
     */
    public void refreshDownedVisual(Player player) {
        if (player == null || !player.isOnline()) return;
        DownedSession session = sessions.get(player.getUniqueId());
        if (session == null) return;
        player.setFallDistance(0f);
        player.setVelocity(new Vector(0, 0, 0));
        forcePoseRefresh(player, session);
    }
}
