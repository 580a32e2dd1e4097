// Stand-in for the WorldGuard API, in memory: the chain that SimpleReviveCompat resolves.
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the regions of every world.
 */
public final class RegionContainer {

    private final List<ProtectedRegion> regions = new CopyOnWriteArrayList<>();

    public void addRegion(ProtectedRegion region) {
        regions.add(region);
    }

    public void removeRegion(ProtectedRegion region) {
        regions.remove(region);
    }

    public RegionQuery createQuery() {
        return new RegionQuery(regions);
    }
}
