/*
 * Checks that hooked plug-ins and relation settings decide who may touch a downed player, using a
 * loot attempt as the probe. startWith installs the named plug-ins before a console reload, so
 * their hooks are picked up, and then downs alex. Region tests place a WorldGuard region and then
 * a Lands area around the players, vanish tests hide alex, and relation tests vary scoreboard
 * teams and PlaceholderAPI checks through reconfigure. Each try/finally removes what it
 * registered, so later steps and tests start without it.
 */
package draratec.simplerevive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import de.myzelyam.api.vanish.VanishAPI;
import me.angeschossen.lands.api.LandsIntegration;
import me.angeschossen.lands.api.land.Area;
import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

/**
 * Loot is the probe: it answers at once, and ALLIES_ONLY or ENEMIES_ONLY apply to it as to revive
 * and carry.
 */
class CompatTest extends ServerTestBase {

    /**
     * Both WorldGuard and Lands refusals are expected to end in this same chat line.
     */
    private static final String REGION = "You can't do that here.";

    private void startWith(String lootMode, String... plugins) throws Exception {
        // Personal protection is off so that alex's own setting can't be what refuses a loot. With
        // revive-seconds at 0, a revive the hooks allowed would finish at once, so alex still
        // being downed afterwards shows that the revive was refused.
        start("loot.mode", lootMode, "loot.personal-protection.enabled", false, "revive-seconds", 0);
        for (String name : plugins) {
            server.getPluginManager().installPlugin(name);
        }
        // The reload runs after the installs because the plug-in's reload command calls
        // refreshHooks, which is when newly present plug-ins are found.
        reconfigure();
        down(alex);
    }

    /**
     * True when the actor's right-click opened the loot view of downed Alex.
     */
    private boolean loots(Player actor) {
        actor.rightClick(alex);
        // A successful right-click opens the 54-slot loot view, so any other top size means the
        // attempt was refused. Closing afterwards lets the next probe start from a clean view.
        boolean opened = actor.getOpenInventory().getTopInventory().getSize() == 54;
        actor.closeInventory();
        return opened;
    }

    @Test
    void regionsRefuseRevivingCarryingAndLootingWhereTheActorMayNotBuild() throws Exception {
        startWith("EVERYONE", "WorldGuard", "Lands");
        // The box spans x and z from -5 to 5 and y from 60 to 70, which must enclose both players
        // for the refusals below to happen.
        int[] min = {-5, 60, -5};
        int[] max = {5, 70, 5};
        ProtectedRegion region = new ProtectedRegion("world", min, max);
        RegionContainer regions = WorldGuard.getInstance().getPlatform().getRegionContainer();
        regions.addRegion(region);
        try {
            assertFalse(loots(sam));
            assertEquals(REGION, lastChat(sam));
            // Sneaking and right-clicking is the carry and revive gesture, and it must be refused
            // with the same region message.
            sam.sneak(true);
            sam.rightClick(alex);
            assertEquals(REGION, lastChat(sam));
            server.tickInRealTime(4);
            // Four ticks later alex is still downed, so reviving was refused as well as carrying.
            assertTrue(isDowned(alex));
            sam.sneak(false);
            // As a member, sam may build in the region, and the same loot attempt now succeeds.
            region.addMember(sam.getUniqueId());
            assertTrue(loots(sam));
        } finally {
            regions.removeRegion(region);
        }

        Area area = new Area(alex.getWorld(), min, max);
        LandsIntegration.of(plugin).addArea(area);
        try {
            assertFalse(loots(sam));
            assertEquals(REGION, lastChat(sam));
            // Being trusted in the Lands area plays the part that region membership played above.
            area.trustPlayer(sam.getUniqueId());
            assertTrue(loots(sam));
        } finally {
            LandsIntegration.of(plugin).removeArea(area);
        }
    }

    @Test
    void hiddenDownedPlayersCanOnlyBeTouchedWithVisibilityOrBypass() throws Exception {
        startWith("EVERYONE", "SuperVanish");
        Player cleo = server.join("Cleo");
        VanishAPI.hidePlayer(alex);
        try {
            assertFalse(loots(sam));
            assertEquals("You can't interact with that player right now.", lastChat(sam));
            // sv.see lets sam see players hidden by SuperVanish, so the loot goes through.
            sam.grantPermission("sv.see");
            assertTrue(loots(sam));
        } finally {
            VanishAPI.showPlayer(alex);
        }
        // Bukkit's per-player hiding is checked too, apart from SuperVanish; only the bypass
        // permission lets cleo through.
        cleo.hidePlayer(plugin, alex);
        assertFalse(loots(cleo));
        cleo.grantPermission("simplerevive.interact.bypass");
        assertTrue(loots(cleo));
    }

    @Test
    void alliesComeFromTeamsAndPlaceholdersAndEnemiesFromEnemyChecks() throws Exception {
        startWith("ALLIES_ONLY");
        Player cleo = server.join("Cleo");
        // With no relation provider hooked, allow-without-provider lets sam count as an ally by
        // default. Setting it to false turns that refusal on.
        assertTrue(loots(sam));
        reconfigure("compat.relations.allow-without-provider", false);
        assertFalse(loots(sam));
        assertEquals("You can't loot that player.", lastChat(sam));
        // Sharing a scoreboard team makes sam an ally again, even with allow-without-provider off.
        Team team = server.getScoreboardManager().getMainScoreboard().registerNewTeam("red");
        team.addEntry("Alex");
        team.addEntry("Sam");
        assertTrue(loots(sam));

        Map<String, String> clans = new HashMap<>(Map.of("Alex", "\u00a7cRed ", "Sam", "red", "Cleo", "none"));
        PlaceholderAPI.register("%clan%", player -> clans.get(player.getName()));
        // For the relational placeholder, sam sees alex as "Truce" and every other actor sees
        // "enemy".
        PlaceholderAPI.registerRelational("%rel_relation%", (actor, target) -> actor == sam ? "Truce" : "enemy");
        server.getPluginManager().installPlugin("PlaceholderAPI");
        try {
            // A hooked placeholder check is a provider, so nobody is an ally by default any more.
            reconfigure("compat.relations.scoreboard-team-is-ally", false, "compat.relations.allow-without-provider", true,
                    "compat.relations.placeholderapi.same-value-checks", List.of("%clan%"));
            assertTrue(loots(sam));
            assertFalse(loots(cleo));
            clans.put("Alex", "none");
            clans.put("Sam", "none");
            assertFalse(loots(sam));

            // An ally check names a placeholder and, after "=", values split by "|". Sam's "Truce"
            // is one of them, so sam is an ally again.
            reconfigure("compat.relations.placeholderapi.ally-checks", List.of("%rel_relation%=Ally|Truce"));
            assertTrue(loots(sam));
            // In ENEMIES_ONLY only players who pass an enemy check may loot. Sam gets "Truce" and
            // is refused, while cleo gets "enemy" and is allowed.
            reconfigure("loot.mode", "ENEMIES_ONLY", "compat.relations.placeholderapi.enemy-checks", List.of("%rel_relation%=enemy"));
            assertFalse(loots(sam));
            assertTrue(loots(cleo));

            // allow-without-provider is still true at this point, yet cleo is refused once
            // PlaceholderAPI is gone. Having no provider therefore never turns anyone into an
            // enemy.
            server.getPluginManager().removePlugin("PlaceholderAPI");
            reconfigure();
            assertFalse(loots(cleo));
        } finally {
            PlaceholderAPI.unregisterAll();
        }
    }
}
