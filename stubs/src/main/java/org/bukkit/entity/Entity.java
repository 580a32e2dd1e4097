// Stand-in for the Paper server API, in memory.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.Vector;

/**
 * Players are the only entities of the stand-in server.
 */
public abstract class Entity {

    private static int nextEntityId = 1;

    private final int entityId = nextEntityId++;
    private final UUID uniqueId;
    private final Map<String, MetadataValue> metadata = new HashMap<>();
    private Location location;
    private Vector velocity = new Vector();
    private boolean gravity = true;
    private boolean glowing;
    private Pose pose = Pose.STANDING;
    private boolean fixedPose;
    private Entity vehicle;
    private int fireTicks;
    private float fallDistance;

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public int getEntityId() {
        return entityId;
    }

    public abstract boolean isValid();

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        this.location = target.clone();
        return true;
    }

    /**
     * Completes at once here, with no chunk loaded off the main thread first as Paper does.
     */
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        return CompletableFuture.completedFuture(teleport(target));
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public Pose getPose() {
        return pose;
    }

    /**
     * Paper's fixed pose: a fixed pose stays until it is set again.
     */
    public void setPose(Pose pose, boolean fixed) {
        this.pose = pose;
        this.fixedPose = fixed;
    }

    public boolean hasFixedPose() {
        return fixedPose;
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    public boolean leaveVehicle() {
        boolean wasInside = vehicle != null;
        vehicle = null;
        return wasInside;
    }

    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    public void setFallDistance(float distance) {
        this.fallDistance = distance;
    }

    public void setMetadata(String metadataKey, MetadataValue value) {
        // One value per key, so another plug-in's value replaces it, where Bukkit keeps one value
        // per plug-in.
        metadata.put(metadataKey, value);
    }

    public boolean hasMetadata(String metadataKey) {
        return metadata.containsKey(metadataKey);
    }

    /**
     * The online players, other than this one, within the box that reaches x, y and z blocks out
     * from here.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            Location there = other.getLocation();
            // Distances are taken between positions, where the server grows this entity's bounding
            // box and tests other entities' boxes against it.
            if (other != this && there.getWorld() == location.getWorld()
                    && Math.abs(there.getX() - location.getX()) <= x
                    && Math.abs(there.getY() - location.getY()) <= y
                    && Math.abs(there.getZ() - location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    /**
     * Every other online player in the world tracks this entity.
     */
    public Set<Player> getTrackedBy() {
        Set<Player> trackers = new HashSet<>(getWorld().getPlayers());
        trackers.remove(this);
        return trackers;
    }
}
