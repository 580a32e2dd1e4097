// Stand-in for the Paper server API, in memory.
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.Set;

public class Team {

    private final Set<String> entries = new HashSet<>();

    public void addEntry(String entry) {
        entries.add(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }
}
