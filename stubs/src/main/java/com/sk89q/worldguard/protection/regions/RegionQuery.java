// Stand-in for the WorldGuard API, in memory: the chain that SimpleReviveCompat resolves.
package com.sk89q.worldguard.protection.regions;

import java.util.List;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;

public final class RegionQuery {

    private final List<ProtectedRegion> regions;

    RegionQuery(List<ProtectedRegion> regions) {
        this.regions = regions;
    }

    /**
     * True when every flag allows the player here. BUILD is denied inside a region that the
     * player is not a member of; outside regions it is allowed.
     */
    public boolean testState(Location location, LocalPlayer player, StateFlag... flags) {
        for (StateFlag flag : flags) {
            if (flag == Flags.BUILD && regions.stream().anyMatch(region -> region.contains(location) && !region.isMember(player))) {
                return false;
            }
        }
        return true;
    }
}
