// Stand-in for the Paper server API, in memory.
package org.bukkit.entity;

public enum Pose {
    STANDING,
    SWIMMING
}
