// Stand-in for the Paper server API, in memory.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
