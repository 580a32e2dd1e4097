// Stand-in for the Paper server API, in memory.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

/**
 * A player with the state a server keeps for one. The methods join, quit, chat, sneak, move and
 * rightClick do what the client would, firing the same events as a server; chat messages, action
 * bars and fake blocks that the player was sent are kept, so a caller can read what the player
 * saw.
 */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {

    private final String name;
    private final Map<PotionEffectType, PotionEffect> potionEffects = new HashMap<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<UUID> hiddenPlayers = new HashSet<>();
    private final List<String> chatLog = new ArrayList<>();
    private final List<String> actionBarLog = new ArrayList<>();
    private final Map<Location, BlockData> sentBlockChanges = new HashMap<>();
    private final PersistentDataContainer persistentDataContainer = new PersistentDataContainer();
    private final Spigot spigot = new Spigot();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online;
    private boolean dead;
    private boolean sneaking;
    private boolean sprinting;
    private boolean swimming;
    private boolean gliding;
    private boolean flying;
    private boolean allowFlight;
    private double health = 20.0;
    private int foodLevel = 20;

    public Player(String name, UUID uniqueId, Location location) {
        super(uniqueId, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    public void join() {
        online = true;
        call(new PlayerJoinEvent(this));
    }

    public void quit() {
        call(new PlayerQuitEvent(this));
        closeInventory();
        online = false;
    }

    public void kickPlayer(String message) {
        if (!call(new PlayerKickEvent(this)).isCancelled()) {
            quit();
        }
    }

    @Override
    public void sendMessage(String message) {
        chatLog.add(message);
    }

    public List<String> getChatLog() {
        return chatLog;
    }

    public List<String> getActionBarLog() {
        return actionBarLog;
    }

    public Spigot spigot() {
        return spigot;
    }

    /**
     * Types a command, slash included: PlayerCommandPreprocessEvent first, then the command
     * unless that was cancelled.
     */
    public void chat(String message) {
        PlayerCommandPreprocessEvent event = call(new PlayerCommandPreprocessEvent(this, message));
        if (!event.isCancelled()) {
            // Any message is handled as a command here, its first character dropped, where Paper
            // sends text without a slash as chat.
            Bukkit.getServer().dispatchCommand(this, event.getMessage().substring(1));
        }
    }

    /**
     * A node granted here holds; otherwise the default that plugin.yml gives it.
     */
    @Override
    public boolean hasPermission(String node) {
        Boolean granted = permissions.get(node);
        return granted != null ? granted : Bukkit.getPluginManager().isGrantedByDefault(node);
    }

    public void grantPermission(String node) {
        permissions.put(node, true);
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void sneak(boolean sneaking) {
        if (!call(new PlayerToggleSneakEvent(this, sneaking)).isCancelled()) {
            this.sneaking = sneaking;
        }
    }

    /**
     * Walks to a place; a handler may cancel the move or change where it ends.
     */
    public void move(Location to) {
        PlayerMoveEvent event = call(new PlayerMoveEvent(this, getLocation(), to.clone()));
        if (!event.isCancelled()) {
            super.teleport(event.getTo());
        }
    }

    @Override
    public boolean teleport(Location target) {
        PlayerTeleportEvent event = call(new PlayerTeleportEvent(this, getLocation(), target.clone()));
        return !event.isCancelled() && super.teleport(event.getTo());
    }

    /**
     * The main hand first; the off hand only if the main hand's event was not cancelled.
     */
    public void rightClick(Entity target) {
        if (!call(new PlayerInteractEntityEvent(this, target, EquipmentSlot.HAND)).isCancelled()) {
            call(new PlayerInteractEntityEvent(this, target, EquipmentSlot.OFF_HAND));
        }
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
        this.flying &= flight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        if (mode != gameMode && !call(new PlayerGameModeChangeEvent(this, mode)).isCancelled()) {
            gameMode = mode;
        }
    }

    public double getHealth() {
        return health;
    }

    /**
     * Fixed at 20 in this stub, where Paper reads the player's max-health attribute.
     */
    public double getMaxHealth() {
        return 20.0;
    }

    /**
     * Health 0 kills at once: PlayerDeathEvent fires before this returns.
     */
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        }
        this.health = health;
        if (health == 0 && !dead) {
            die(new DamageSource(DamageType.GENERIC));
        }
    }

    public void damage(double amount, Entity source) {
        damage(new EntityDamageByEntityEvent(source, this, DamageCause.ENTITY_ATTACK, amount));
    }

    public void damage(double amount, DamageCause cause) {
        damage(new EntityDamageEvent(this, cause, amount));
    }

    /**
     * Damage that is not cancelled takes health; at 0 a totem in either hand saves the player,
     * except from the void or a kill, and otherwise the player dies.
     */
    private void damage(EntityDamageEvent event) {
        if (dead || call(event).isCancelled()) {
            return;
        }
        health = Math.max(0.0, health - event.getFinalDamage());
        DamageCause cause = event.getCause();
        // A totem here fires no EntityResurrectEvent and leaves potion effects as they were,
        // unlike the server, which clears them and gives its own.
        if (health > 0 || cause != DamageCause.VOID && cause != DamageCause.KILL && useTotem()) {
            health = Math.max(health, 1.0);
            return;
        }
        die(new DamageSource(cause == DamageCause.VOID ? DamageType.OUT_OF_WORLD : DamageType.GENERIC));
    }

    private boolean useTotem() {
        // Slot 0 is checked as the main hand whichever hotbar slot is held, where the server
        // checks the held slot; slot 40 is the off hand.
        for (int slot : new int[]{0, 40}) {
            ItemStack item = getInventory().getItem(slot);
            if (item != null && item.getType() == Material.TOTEM_OF_UNDYING) {
                item.setAmount(item.getAmount() - 1);
                getInventory().setItem(slot, item.getAmount() > 0 ? item : null);
                return true;
            }
        }
        return false;
    }

    private void die(DamageSource source) {
        PlayerDeathEvent event = call(new CancellableDeathEvent(this, source));
        if (event.isCancelled()) {
            health = event.getReviveHealth();
            return;
        }
        // The inventory is kept and nothing drops, unlike the server, where items drop unless the
        // world keeps inventories.
        health = 0.0;
        dead = true;
        potionEffects.clear();
        closeInventory();
    }

    public boolean isDead() {
        return dead;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // No EntityPotionEffectEvent fires here and an effect of the same type is replaced
        // outright, so the result is true.
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        return addPotionEffect(effect);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return potionEffects.get(type);
    }

    public void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    /**
     * Sounds are not kept.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void sendBlockChange(Location location, BlockData block) {
        sentBlockChanges.put(location.getBlock().getLocation(), block);
    }

    /**
     * The last block that this player was sent for each block position.
     */
    public Map<Location, BlockData> getSentBlockChanges() {
        return sentBlockChanges;
    }

    /**
     * Does nothing here, where the server resends the inventory to the client.
     */
    public void updateInventory() {
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentDataContainer;
    }

    public Scoreboard getScoreboard() {
        return Bukkit.getScoreboardManager().getMainScoreboard();
    }

    public boolean canSee(Player player) {
        return !hiddenPlayers.contains(player.getUniqueId());
    }

    /**
     * The plug-in is ignored here, where the server keeps a hide per plug-in until each one shows
     * the player again.
     */
    public void hidePlayer(Plugin plugin, Player player) {
        hiddenPlayers.add(player.getUniqueId());
    }

    private <T extends Event> T call(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private static final class CancellableDeathEvent extends PlayerDeathEvent implements Cancellable {

        CancellableDeathEvent(Player player, DamageSource source) {
            super(player, source);
        }
    }

    public class Spigot {

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            (position == ChatMessageType.ACTION_BAR ? actionBarLog : chatLog).add(text);
        }

        /**
         * Brings a dead player back at full health and fires PlayerRespawnEvent.
         */
        public void respawn() {
            // The player stays where they died here, whereas the server moves them to the respawn
            // location that the event settles.
            if (dead) {
                dead = false;
                health = getMaxHealth();
                foodLevel = 20;
                call(new PlayerRespawnEvent(Player.this));
            }
        }
    }
}
