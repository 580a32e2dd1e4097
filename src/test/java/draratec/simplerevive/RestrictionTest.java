/*
 * Checks what a downed player may still do. Most player actions and commands are cancelled, while
 * others nearby are unaffected, and only self-recovery commands for heal and gamemode get through.
 * A command that gets through reaches the server, which answers "Unknown command"; a blocked one
 * gets the plug-in's own message.
 */
package draratec.simplerevive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.junit.jupiter.api.Test;

class RestrictionTest extends ServerTestBase {

    private static final String BLOCKED = "You can't use commands while downed.";

    @Test
    void downedPlayerCanNotActOrUseCommands() throws Exception {
        start();
        down(alex);
        Block block = alex.getLocation().getBlock();
        // Each of these events fired for downed alex must come back cancelled, and its class name
        // labels any failure.
        for (Event event : List.of(new PlayerInteractEvent(alex, block), new BlockBreakEvent(block, alex),
                new BlockPlaceEvent(block, alex), new PlayerDropItemEvent(alex), new EntityPickupItemEvent(alex),
                new PlayerSwapHandItemsEvent(alex), new PlayerToggleSprintEvent(alex, true),
                new InventoryClickEvent(alex.getOpenInventory(), 1, ClickType.LEFT),
                new InventoryDragEvent(alex.getOpenInventory(), Set.of(1)))) {
            assertTrue(fire(event).isCancelled(), event.getClass().getSimpleName());
        }
        // A click in the air arrives cancelled, yet would still use the item in hand.
        assertEquals(Event.Result.DENY, fire(new PlayerInteractEvent(alex, null)).useItemInHand());
        // Only starting to sprint is blocked; stopping is let through.
        assertFalse(fire(new PlayerToggleSprintEvent(alex, false)).isCancelled());
        // Events by a player who isn't downed pass untouched.
        assertFalse(fire(new BlockBreakEvent(block, sam)).isCancelled());
        // A downed player's attack deals no damage, so sam stays at 20.
        sam.damage(3.0, alex);
        assertEquals(20.0, sam.getHealth());
        alex.chat("/spawn");
        assertEquals(BLOCKED, lastChat(alex));
    }

    /**
     * Commands that pass reach the server, which knows none of them here.
     */
    @Test
    void selfRecoveryCommandsPassWhileOthersAreBlocked() throws Exception {
        start();
        down(alex);
        // Self-targeted forms must pass: bare, @s or @S, alex's own name in any case, a namespace
        // prefix, the gm alias, numeric and short mode names, and gmc.
        for (String command : List.of("/heal", "/heal @s", "/minecraft:heal Alex", "/gamemode creative",
                "/gm 3 alex", "/gamemode SP Alex", "/gmc", "/essentials:gm1 @S")) {
            alex.chat(command);
            assertTrue(lastChat(alex).startsWith("Unknown command"), command);
        }
        // Targeting someone else, extra arguments, /gamemode alone and /gamemode survival are all
        // blocked.
        for (String command : List.of("/heal Sam", "/heal Alex now", "/gamemode survival", "/gamemode",
                "/gamemode creative Sam", "/gamemode c Alex now", "/gmc Sam")) {
            alex.chat(command);
            assertEquals(BLOCKED, lastChat(alex), command);
        }
    }
}
