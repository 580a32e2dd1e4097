// Stand-in for the Paper server API, in memory.
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_CLUSTER_HIT,
    BLOCK_BEACON_POWER_SELECT,
    BLOCK_NOTE_BLOCK_BASEDRUM,
    ENTITY_ITEM_PICKUP,
    ENTITY_PLAYER_HURT,
    ENTITY_PLAYER_LEVELUP
}
