// Stand-in for the Paper server API, in memory.
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.Set;

public class Team {

    private final String name;
    private final Set<String> entries = new HashSet<>();

    Team(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addEntry(String entry) {
        entries.add(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }
}
