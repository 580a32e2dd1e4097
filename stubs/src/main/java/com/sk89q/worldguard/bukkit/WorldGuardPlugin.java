// Stand-in for the WorldGuard API, in memory: the chain that SimpleReviveCompat resolves.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;

import org.bukkit.entity.Player;

public final class WorldGuardPlugin {

    private static final WorldGuardPlugin INSTANCE = new WorldGuardPlugin();

    private WorldGuardPlugin() {
    }

    public static WorldGuardPlugin inst() {
        return INSTANCE;
    }

    public LocalPlayer wrapPlayer(Player player) {
        return new LocalPlayer(player.getUniqueId());
    }
}
