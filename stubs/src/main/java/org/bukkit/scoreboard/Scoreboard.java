// Stand-in for the Paper server API, in memory.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.List;

public class Scoreboard {

    private final List<Team> teams = new ArrayList<>();

    /**
     * Ignores the name and allows duplicates, unlike Bukkit, which throws.
     */
    public Team registerNewTeam(String name) {
        Team team = new Team();
        teams.add(team);
        return team;
    }

    public Team getEntryTeam(String entry) {
        for (Team team : teams) {
            if (team.hasEntry(entry)) {
                return team;
            }
        }
        return null;
    }
}
