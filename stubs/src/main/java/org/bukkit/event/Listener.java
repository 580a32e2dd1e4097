// Stand-in for the Paper server API, in memory.
package org.bukkit.event;

public interface Listener {
}
