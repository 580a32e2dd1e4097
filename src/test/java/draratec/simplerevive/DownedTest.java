/*
 * Tests the downed state: the lethal hit that causes it, the cases that still die or survive as in
 * vanilla, the bleed-out and surrender timers, the ways out through healing or creative mode, and
 * keeping the state across a quit. Each test starts the server fresh, with settings passed to
 * start. Timed checks use tickInRealTime, which pairs ticks with real time for the countdowns;
 * isDowned reads the swimming pose that marks the state.
 */
package draratec.simplerevive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class DownedTest extends ServerTestBase {

    @Test
    void lethalHitDownsThePlayerWhoThenTakesNoDamage() throws Exception {
        start();
        down(alex);

        assertFalse(alex.isDead());
        // With the default config a downed player is left at 1.0 health and gets slowness at
        // amplifier 4.
        assertEquals(1.0, alex.getHealth());
        assertTrue(alex.isGlowing());
        assertEquals(4, alex.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        assertNotNull(alex.getPotionEffect(PotionEffectType.WEAKNESS));
        assertNotNull(alex.getPotionEffect(PotionEffectType.MINING_FATIGUE));
        assertTrue(isDowned(alex) && alex.hasFixedPose());
        // The barrier is a block change sent only to alex, one block above their feet.
        Location ceiling = alex.getLocation().add(0, 1, 0).getBlock().getLocation();
        assertEquals(Material.BARRIER, alex.getSentBlockChanges().get(ceiling).getMaterial());
        // The boss bar title counts down from the default 30-second bleed-out.
        assertEquals("Alex | Bleeding out: 30.0s", ChatColor.stripColor(bossBarOf(alex).getTitle()));
        assertTrue(lastChat(alex).startsWith("You are downed!"));

        // Further damage is cancelled while downed, so health stays at 1.0.
        alex.damage(5.0, sam);
        assertEquals(1.0, alex.getHealth());
    }

    @Test
    void nonLethalHitBypassNpcVoidAndTotemKeepVanillaBehaviour() throws Exception {
        start();
        Player bob = server.join("Bob");
        Player npc = server.join("Npc");
        Player vic = server.join("Vic");
        Player tom = server.join("Tom");

        // A hit of 5 from 20 health isn't lethal and lands normally, leaving 15.
        sam.damage(5.0, alex);
        assertEquals(15.0, sam.getHealth());
        bob.grantPermission("simplerevive.bypass");
        down(bob);
        assertTrue(bob.isDead());
        // A player with "NPC" metadata is left to die like one with the bypass permission.
        npc.setMetadata("NPC", new FixedMetadataValue(plugin, true));
        down(npc);
        assertTrue(npc.isDead());
        // Void damage kills outright unless void.allow-downed is set, as checked at the end.
        vic.damage(100.0, DamageCause.VOID);
        assertTrue(vic.isDead());
        tom.getInventory().setItem(40, new ItemStack(Material.TOTEM_OF_UNDYING));
        down(tom);
        assertFalse(tom.isDead() || isDowned(tom));
        // The totem is used up as in vanilla, and the player is neither dead nor downed.
        assertNull(tom.getInventory().getItemInOffHand());

        reconfigure("void.allow-downed", true);
        // Vic must respawn first, since the earlier void hit killed him.
        vic.spigot().respawn();
        vic.damage(100.0, DamageCause.VOID);
        assertTrue(isDowned(vic));
    }

    @Test
    void deathPastTheDamageHandlerIsCancelledIntoDowned() throws Exception {
        // setHealth(0.0) kills without the damage event, so the plug-in must cancel the death
        // itself and restore downed-health, here 3.0. The second call shows that this also holds
        // once alex is already downed.
        start("downed-health", 3.0);
        alex.setHealth(0.0);
        assertFalse(alex.isDead());
        assertEquals(3.0, alex.getHealth());
        assertTrue(isDowned(alex));

        alex.setHealth(0.0);
        assertFalse(alex.isDead());
        assertEquals(3.0, alex.getHealth());
    }

    @Test
    void bleedOutCountsDownThenKills() throws Exception {
        start("bleedout-seconds", 2);
        down(alex);
        // Twenty real-time ticks are about one second of the two-second bleed-out, so the bar
        // should be near half. The wide 0.2 to 0.8 window absorbs timing jitter.
        server.tickInRealTime(20);
        double progress = bossBarOf(alex).getProgress();
        assertTrue(progress > 0.2 && progress < 0.8, "progress " + progress);
        // Other players nearby are told on their action bar that alex is down.
        assertTrue(lastActionBar(sam).startsWith("Alex is downed"));

        // 24 more ticks make 44 in all, past the 40 of two seconds, so alex bleeds out.
        server.tickInRealTime(24);
        assertTrue(alex.isDead());
        assertEquals("You bled out.", lastChat(alex));
        assertNull(bossBarOf(alex));
        alex.spigot().respawn();
        // After the respawn, no downed state or glow is carried over.
        assertFalse(isDowned(alex) || alex.isGlowing());
    }

    @Test
    void holdingSneakSurrendersAndLettingGoResetsTheHold() throws Exception {
        start("surrender-hold-seconds", 2);
        down(alex);
        alex.sneak(true);
        server.tickInRealTime(20);
        assertTrue(lastActionBar(alex).startsWith("Giving up in"));
        alex.sneak(false);
        // Letting go of sneak for two ticks resets the hold. Without the reset, the 20 ticks
        // before and the 20 after would add up to the full two seconds, and alex would be dead at
        // the next check.
        server.tickInRealTime(2);
        alex.sneak(true);
        server.tickInRealTime(20);
        assertFalse(alex.isDead());

        // 44 ticks of unbroken hold pass the 40-tick surrender time; the default 30-second
        // bleed-out is still far off.
        server.tickInRealTime(24);
        assertTrue(alex.isDead());
        assertEquals("You gave up.", lastChat(alex));
    }

    @Test
    void healToFullHealthRevivesOnTheNextTick() throws Exception {
        start();
        down(alex);
        // A heal command alone, with health still at 1, isn't enough to revive.
        alex.chat("/heal");
        server.tick();
        assertTrue(isDowned(alex));

        // Each way of sending a heal for alex (alex himself, another player, the console) is
        // followed by health set to full, and each must revive by the next tick.
        for (Runnable heal : List.<Runnable>of(
                () -> alex.chat("/heal"),
                () -> sam.chat("/heal Alex"),
                () -> server.dispatchCommand(server.getConsoleSender(), "heal Alex"))) {
            // The first pass finds alex still downed from above; later passes must down him again.
            if (!isDowned(alex)) {
                down(alex);
            }
            heal.run();
            alex.setHealth(20.0);
            server.tick();
            assertFalse(isDowned(alex));
        }
    }

    @Test
    void creativeRevivesButAdventureDoesNot() throws Exception {
        start();
        down(alex);
        // Adventure mode keeps alex downed, while creative mode revives him with 8.0 health.
        alex.setGameMode(GameMode.ADVENTURE);
        server.tick();
        assertTrue(isDowned(alex));

        alex.setGameMode(GameMode.CREATIVE);
        server.tick();
        assertFalse(isDowned(alex));
        assertEquals(8.0, alex.getHealth());
    }

    /**
     * The time away counts against the bleed-out: half of two seconds away leaves half the bar,
     * and more than all of it kills on join.
     */
    @Test
    void sessionSurvivesQuitAndResumesLessTheTimeAway() throws Exception {
        start("bleedout-seconds", 2);
        down(alex);
        alex.quit();
        // Quitting removes the visible downed effects, while the session itself is kept for the
        // rejoin.
        assertFalse(isDowned(alex) || alex.isGlowing());
        assertNull(alex.getPotionEffect(PotionEffectType.SLOWNESS));

        Thread.sleep(1000);
        server.join("Alex");
        // Two ticks give the join handling time to restore the session.
        server.tick();
        server.tick();
        assertTrue(isDowned(alex));
        double progress = bossBarOf(alex).getProgress();
        assertTrue(progress > 0.25 && progress < 0.55, "progress " + progress);

        // A kick is handled like a quit. About one second was left, and 1.1 seconds away uses it
        // up.
        alex.kickPlayer("Bye");
        Thread.sleep(1100);
        server.join("Alex");
        server.tick();
        server.tick();
        assertTrue(alex.isDead());
        assertEquals("You bled out.", lastChat(alex));
    }
}
