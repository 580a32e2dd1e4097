// Stand-in for the WorldGuard API, in memory: the chain that SimpleReviveCompat resolves.
package com.sk89q.worldguard;

import java.util.UUID;

public final class LocalPlayer {

    private final UUID uniqueId;

    public LocalPlayer(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }
}
