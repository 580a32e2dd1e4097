// Stand-in for the Paper server API, in memory.
package org.bukkit.boss;

public enum BarColor {
    GREEN,
    RED
}
