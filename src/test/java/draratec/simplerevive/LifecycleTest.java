/*
 * Checks the plug-in's lifecycle: enabling registers the /simplerevive command, disabling the
 * plug-in undoes everything a downed player was given, and a reload applies config changes only
 * with its permission.
 */
package draratec.simplerevive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTestBase {

    @Test
    void enablesWithListenerAndCommandAndDisablingRestoresDownedPlayers() throws Exception {
        start();
        assertNotNull(server.getPluginCommand("simplerevive"));
        down(alex);
        assertTrue(isDowned(alex));
        Location ceiling = alex.getLocation().add(0, 1, 0).getBlock().getLocation();

        // Disabling must undo every downed effect, because no later tick will run to clear them.
        server.getPluginManager().disablePlugin(plugin);

        assertFalse(isDowned(alex));
        assertFalse(alex.hasFixedPose());
        assertFalse(alex.isGlowing());
        assertNull(alex.getPotionEffect(PotionEffectType.SLOWNESS));
        assertNull(alex.getPotionEffect(PotionEffectType.WEAKNESS));
        assertNull(alex.getPotionEffect(PotionEffectType.MINING_FATIGUE));
        assertNull(bossBarOf(alex));
        // The client-only barrier above alex's head is replaced by air in a new block change.
        assertEquals(Material.AIR, alex.getSentBlockChanges().get(ceiling).getMaterial());
    }

    @Test
    void reloadNeedsItsPermissionAndAppliesTheChangedConfig() throws Exception {
        start();
        // configure only writes the file, so the new downed-health of 4.0 takes effect only after
        // a reload that is allowed.
        configure("downed-health", 4.0);
        sam.chat("/simplerevive reload");
        assertEquals("You don't have permission to do that.", lastChat(sam));

        sam.grantPermission("simplerevive.reload");
        sam.chat("/simplerevive reload");
        assertEquals("SimpleRevive reloaded.", lastChat(sam));
        down(alex);
        // The reloaded downed-health is used by the next downing.
        assertEquals(4.0, alex.getHealth());
    }
}
