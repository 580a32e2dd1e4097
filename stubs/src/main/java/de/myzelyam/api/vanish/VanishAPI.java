// Stand-in for SuperVanish's API, in memory: the members that SimpleReviveCompat looks up.
package de.myzelyam.api.vanish;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Holds the vanished players. A viewer with the permission sv.see sees them anyway.
 */
public final class VanishAPI {

    private static final Set<UUID> INVISIBLE = ConcurrentHashMap.newKeySet();

    private VanishAPI() {
    }

    public static boolean isInvisible(Player player) {
        return INVISIBLE.contains(player.getUniqueId());
    }

    public static boolean canSee(Player viewer, Player viewed) {
        return !isInvisible(viewed) || viewer.hasPermission("sv.see");
    }

    public static void hidePlayer(Player player) {
        INVISIBLE.add(player.getUniqueId());
    }

    public static void showPlayer(Player player) {
        INVISIBLE.remove(player.getUniqueId());
    }
}
