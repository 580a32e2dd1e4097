// Stand-in for the Lands API, in memory: the members that SimpleReviveCompat looks up.
package me.angeschossen.lands.api.land;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A box of blocks in one world, from the lower corner to the upper one, both included, with the
 * players trusted there.
 */
public final class Area {

    private final World world;
    private final int[] min;
    private final int[] max;
    private final Set<UUID> trusted = ConcurrentHashMap.newKeySet();

    public Area(World world, int[] min, int[] max) {
        this.world = world;
        this.min = min;
        this.max = max;
    }

    public void trustPlayer(UUID playerId) {
        trusted.add(playerId);
    }

    public boolean isTrusted(UUID playerId) {
        return trusted.contains(playerId);
    }

    public boolean contains(Location location) {
        int[] block = {location.getBlockX(), location.getBlockY(), location.getBlockZ()};
        for (int i = 0; i < 3; i++) {
            if (block[i] < min[i] || block[i] > max[i]) {
                return false;
            }
        }
        return location.getWorld() == world;
    }
}
