/*
 * Tests reviving and carrying. A sneaking ally next to a downed player revives them over
 * revive-seconds, with the bleed-out paused while it runs. A sneaking right-click picks the downed
 * player up; they follow the carrier without gravity until the carrier sneaks again, quits or is
 * downed. Players start together at spawn, and some asserts give exact carry offsets.
 */
package draratec.simplerevive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ReviveCarryTest extends ServerTestBase {

    @Test
    void sneakingAllyRevivesWhileTheBleedOutPauses() throws Exception {
        start("bleedout-seconds", 10, "revive-seconds", 2);
        // Food starts at 2 so that the revive can be seen to leave it at 10.
        alex.setFoodLevel(2);
        down(alex);
        server.tickInRealTime(2);
        double before = bossBarOf(alex).getProgress();
        sam.sneak(true);
        server.tickInRealTime(20);
        assertTrue(lastActionBar(alex).startsWith("Sam is reviving you"));
        assertEquals(BarColor.GREEN, bossBarOf(alex).getColor());
        sam.sneak(false);
        server.tickInRealTime(2);
        // Reviving pauses the bleed-out: after half a second of progress, the bar is within 0.04
        // of where it stood before.
        assertEquals(before, bossBarOf(alex).getProgress(), 0.04);

        sam.sneak(true);
        // 44 more ticks pass the two-second revive, which restores 8.0 health.
        server.tickInRealTime(44);
        assertFalse(isDowned(alex) || alex.isGlowing());
        assertEquals(8.0, alex.getHealth());
        assertEquals(10, alex.getFoodLevel());
        assertNull(alex.getPotionEffect(PotionEffectType.SLOWNESS));
        assertNull(bossBarOf(alex));
        assertEquals("You were revived by Sam.", lastChat(alex));

        sam.sneak(false);
        // With no relation provider, no ally is allowed, so even an instant revive doesn't happen.
        reconfigure("compat.relations.allow-without-provider", false, "revive-seconds", 0);
        down(alex);
        sam.sneak(true);
        server.tickInRealTime(10);
        assertTrue(isDowned(alex));

        // revive.mode DISABLED also stops the revive while allies are allowed again.
        reconfigure("compat.relations.allow-without-provider", true, "revive.mode", "DISABLED");
        server.tickInRealTime(10);
        assertTrue(isDowned(alex));
    }

    @Test
    void carryPicksUpFollowsTheCarrierAndDropsBehindHim() throws Exception {
        start();
        World world = alex.getWorld();
        // A stone floor at y 63 from x -2 to 12 gives both the carry and the drop spots solid
        // ground.
        for (int x = -2; x <= 12; x++) {
            for (int z = -2; z <= 2; z++) {
                world.getBlockAt(x, 63, z).setType(Material.STONE);
            }
        }
        Player cleo = server.join("Cleo");
        down(alex);
        sam.sneak(true);
        sam.rightClick(alex);
        assertEquals("You picked up Alex.", lastChat(sam));
        assertFalse(alex.hasGravity());

        sam.teleport(new Location(world, 10.5, 64, 0.2));
        server.tick();
        server.tick();
        Location held = alex.getLocation();
        // Alex is held 1.15 above sam's feet and 0.25 behind him in z, from 0.2 to -0.05.
        assertEquals(new Location(world, 10.5, 65.15, -0.05).distanceSquared(held), 0.0, 1e-9);
        // A move of alex's own is undone, so he stays where the carry put him.
        alex.move(held.clone().add(3, 0, 0));
        assertEquals(held, alex.getLocation());
        cleo.sneak(true);
        cleo.rightClick(alex);
        assertEquals("Someone else is carrying that player.", lastChat(cleo));

        // Sneaking again puts alex down 0.7 behind sam in z, from 0.2 to -0.5, at y 64.02, with
        // gravity back on.
        sam.sneak(false);
        sam.sneak(true);
        server.tick();
        assertEquals("You put Alex down.", lastChat(sam));
        assertEquals(new Location(world, 10.5, 64.02, -0.5).distanceSquared(alex.getLocation()), 0.0, 1e-9);
        assertTrue(alex.hasGravity());

        // Sam is still sneaking, so this right-click picks alex up again before the quit drops
        // him.
        sam.rightClick(alex);
        sam.quit();
        server.tick();
        server.tick();
        assertTrue(alex.hasGravity());

        cleo.rightClick(alex);
        assertEquals("You picked up Alex.", lastChat(cleo));
        // Downing the carrier also drops the player being carried.
        down(cleo);
        server.tick();
        server.tick();
        assertTrue(alex.hasGravity());
    }
}
