// Stand-in for the WorldGuard API, in memory: the chain that SimpleReviveCompat resolves.
package com.sk89q.worldguard.protection.regions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;

/**
 * A box of blocks in one world, from the lower corner to the upper one, both included, with its
 * members.
 */
public final class ProtectedRegion {

    private final String worldName;
    private final int[] min;
    private final int[] max;
    private final Set<UUID> members = ConcurrentHashMap.newKeySet();

    public ProtectedRegion(String worldName, int[] min, int[] max) {
        this.worldName = worldName;
        this.min = min;
        this.max = max;
    }

    public void addMember(UUID playerId) {
        members.add(playerId);
    }

    public boolean isMember(LocalPlayer player) {
        return members.contains(player.getUniqueId());
    }

    public boolean contains(Location location) {
        double[] position = {location.getX(), location.getY(), location.getZ()};
        for (int i = 0; i < 3; i++) {
            if (Math.floor(position[i]) < min[i] || Math.floor(position[i]) > max[i]) {
                return false;
            }
        }
        return location.getWorldName().equals(worldName);
    }
}
