// Stand-in for the Lands API, in memory: the members that SimpleReviveCompat looks up.
package me.angeschossen.lands.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.angeschossen.lands.api.land.Area;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Every plug-in gets the same integration, which holds the claimed areas.
 */
public final class LandsIntegration {

    private static final LandsIntegration INSTANCE = new LandsIntegration();

    private final List<Area> areas = new CopyOnWriteArrayList<>();

    private LandsIntegration() {
    }

    public static LandsIntegration of(Plugin plugin) {
        return INSTANCE;
    }

    public void addArea(Area area) {
        areas.add(area);
    }

    public void removeArea(Area area) {
        areas.remove(area);
    }

    /**
     * The first area that holds the location, or null outside every claim.
     */
    public Area getArea(Location location) {
        return areas.stream().filter(area -> area.contains(location)).findFirst().orElse(null);
    }
}
