/*
 * Holds the state of one downed player. It keeps an immutable snapshot of the player's attributes
 * and potion effects, taken at construction so they can be restored later, plus mutable timers and
 * revive/carry fields that other code reads and updates. The disconnect flag and the task
 * generation counter are the only state changed under synchronization. The generation counter lets
 * scheduled work check whether it is stale: a caller takes a value from nextTaskGeneration and
 * later compares it with isCurrentTaskGeneration. invalidateTaskGeneration makes every value
 * handed out earlier stale.
 */
package draratec.simplerevive;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class DownedSession {

    private final UUID playerId;
    private final BossBar bossBar;
    /**
     * Same value that seeds lastTickAtMs in the constructor.
     */
    private final long stateCapturedAtMs;
    private final boolean originalGlowing;
    private final boolean originalGravity;
    private final boolean originalAllowFlight;
    private final boolean originalFlying;
    private final boolean originalSwimming;
    private final Pose originalPose;
    private final boolean originalPoseFixed;
    /**
     * Null when the player had no such effect at capture, since getPotionEffect returns null for
     * an absent effect.
     */
    private final PotionEffect originalSlowness;
    private final PotionEffect originalWeakness;
    private final PotionEffect originalMiningFatigue;

    /**
     * Never negative: both the constructor and the setter clamp it at zero.
     */
    private long bleedoutRemainingMs;
    private long lastTickAtMs;
    private boolean disconnected;
    private boolean pendingDeathOnJoin;
    private Location fakeCeilingBlock;
    private UUID carriedBy;
    private UUID activeReviver;
    private long reviveProgressMs;
    private long lastReviveTickAtMs;
    /**
     * Starts at -1, not 0 like the timestamps below, so callers can tell the unset state apart
     * from any real time.
     */
    private long surrenderStartedAtMs = -1L;
    private long lastHeartbeatAtMs = 0L;
    private long lastReviveSoundAtMs = 0L;
    private long lastPoseRefreshAtMs = 0L;
    private int managedSlownessAmplifier;
    private boolean glowManaged;
    private boolean flightManaged;
    /**
     * Volatile so the unsynchronized read in isCurrentTaskGeneration sees increments made under
     * the lock.
     */
    private volatile long taskGeneration;
    private CompatTask tickTask;

    /**
     * The snapshot reflects the player at the moment of construction, so anything already applied
     * to the player by then is recorded as original; the pose values are passed in rather than
     * read from the player.
     */
    public DownedSession(Player player,
                         Pose originalPose,
                         boolean originalPoseFixed,
                         long startedAtMs,
                         long bleedoutRemainingMs,
                         BossBar bossBar) {
        this.playerId = player.getUniqueId();
        this.bossBar = bossBar;
        this.stateCapturedAtMs = startedAtMs;
        this.originalGlowing = player.isGlowing();
        this.originalGravity = player.hasGravity();
        this.originalAllowFlight = player.getAllowFlight();
        this.originalFlying = player.isFlying();
        this.originalSwimming = player.isSwimming();
        this.originalPose = originalPose;
        this.originalPoseFixed = originalPoseFixed;
        this.originalSlowness = player.getPotionEffect(PotionEffectType.SLOWNESS);
        this.originalWeakness = player.getPotionEffect(PotionEffectType.WEAKNESS);
        this.originalMiningFatigue = player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        // For example, a negative input of -500 is stored as 0.
        this.bleedoutRemainingMs = Math.max(0L, bleedoutRemainingMs);
        this.lastTickAtMs = startedAtMs;
        this.pendingDeathOnJoin = false;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public BossBar getBossBar() {
        return bossBar;
    }

    public long getStateCapturedAtMs() {
        return stateCapturedAtMs;
    }

    public boolean wasOriginallyGlowing() {
        return originalGlowing;
    }

    public boolean hadOriginalGravity() {
        return originalGravity;
    }

    public boolean hadOriginalAllowFlight() {
        return originalAllowFlight;
    }

    public boolean wasOriginallyFlying() {
        return originalFlying;
    }

    public boolean wasOriginallySwimming() {
        return originalSwimming;
    }

    public Pose getOriginalPose() {
        return originalPose;
    }

    public boolean wasOriginalPoseFixed() {
        return originalPoseFixed;
    }

    public PotionEffect getOriginalSlowness() {
        return originalSlowness;
    }

    public PotionEffect getOriginalWeakness() {
        return originalWeakness;
    }

    public PotionEffect getOriginalMiningFatigue() {
        return originalMiningFatigue;
    }

    public long getBleedoutRemainingMs() {
        return bleedoutRemainingMs;
    }

    public void setBleedoutRemainingMs(long bleedoutRemainingMs) {
        this.bleedoutRemainingMs = Math.max(0L, bleedoutRemainingMs);
    }

    public long getLastTickAtMs() {
        return lastTickAtMs;
    }

    public void setLastTickAtMs(long lastTickAtMs) {
        this.lastTickAtMs = lastTickAtMs;
    }

    /**
     * Returns true only for the first call after construction or markConnected, so callers can run
     * disconnect handling exactly once; repeated calls return false until markConnected resets the
     * flag.
     */
    public synchronized boolean markDisconnected() {
        if (this.disconnected) {
            return false;
        }
        this.disconnected = true;
        return true;
    }

    public synchronized void markConnected() {
        this.disconnected = false;
    }

    public boolean isPendingDeathOnJoin() {
        return pendingDeathOnJoin;
    }

    public void setPendingDeathOnJoin(boolean pendingDeathOnJoin) {
        this.pendingDeathOnJoin = pendingDeathOnJoin;
    }

    public Location getFakeCeilingBlock() {
        return fakeCeilingBlock;
    }

    public void setFakeCeilingBlock(Location fakeCeilingBlock) {
        this.fakeCeilingBlock = fakeCeilingBlock;
    }

    public UUID getCarriedBy() {
        return carriedBy;
    }

    public void setCarriedBy(UUID carriedBy) {
        this.carriedBy = carriedBy;
    }

    public UUID getActiveReviver() {
        return activeReviver;
    }

    public void setActiveReviver(UUID activeReviver) {
        this.activeReviver = activeReviver;
    }

    public long getReviveProgressMs() {
        return reviveProgressMs;
    }

    public void setReviveProgressMs(long reviveProgressMs) {
        this.reviveProgressMs = reviveProgressMs;
    }

    public long getLastReviveTickAtMs() {
        return lastReviveTickAtMs;
    }

    public void setLastReviveTickAtMs(long lastReviveTickAtMs) {
        this.lastReviveTickAtMs = lastReviveTickAtMs;
    }

    public long getSurrenderStartedAtMs() {
        return surrenderStartedAtMs;
    }

    public void setSurrenderStartedAtMs(long surrenderStartedAtMs) {
        this.surrenderStartedAtMs = surrenderStartedAtMs;
    }

    public long getLastHeartbeatAtMs() {
        return lastHeartbeatAtMs;
    }

    public void setLastHeartbeatAtMs(long lastHeartbeatAtMs) {
        this.lastHeartbeatAtMs = lastHeartbeatAtMs;
    }

    public long getLastReviveSoundAtMs() {
        return lastReviveSoundAtMs;
    }

    public void setLastReviveSoundAtMs(long lastReviveSoundAtMs) {
        this.lastReviveSoundAtMs = lastReviveSoundAtMs;
    }

    public long getLastPoseRefreshAtMs() {
        return lastPoseRefreshAtMs;
    }

    public void setLastPoseRefreshAtMs(long lastPoseRefreshAtMs) {
        this.lastPoseRefreshAtMs = lastPoseRefreshAtMs;
    }

    public int getManagedSlownessAmplifier() {
        return managedSlownessAmplifier;
    }

    public void setManagedSlownessAmplifier(int managedSlownessAmplifier) {
        this.managedSlownessAmplifier = managedSlownessAmplifier;
    }

    public boolean isGlowManaged() {
        return glowManaged;
    }

    public void setGlowManaged(boolean glowManaged) {
        this.glowManaged = glowManaged;
    }

    public boolean isFlightManaged() {
        return flightManaged;
    }

    public void setFlightManaged(boolean flightManaged) {
        this.flightManaged = flightManaged;
    }

    /**
     * Pre-increment returns the new value; for example, a counter at 3 becomes 4 and 4 is
     * returned.
     */
    public synchronized long nextTaskGeneration() {
        return ++taskGeneration;
    }

    /**
     * Bumps the counter without handing out the value; for example, after 4 was handed out this
     * makes it 5, and isCurrentTaskGeneration(4) becomes false.
     */
    public synchronized void invalidateTaskGeneration() {
        taskGeneration++;
    }

    /**
     * Not synchronized; it relies on the volatile field for visibility.
     */
    public boolean isCurrentTaskGeneration(long generation) {
        return taskGeneration == generation;
    }

    public CompatTask getTickTask() {
        return tickTask;
    }

    /**
     * Only stores the handle; a previously stored task is not cancelled here.
     */
    public void setTickTask(CompatTask tickTask) {
        this.tickTask = tickTask;
    }
}
