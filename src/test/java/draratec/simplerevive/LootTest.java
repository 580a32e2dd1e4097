/*
 * Tests the 54-slot loot view, in which a click on the top inventory works on the downed player's
 * real inventory rather than a copy. click fires a raw click on the view that openLootView stored.
 * The asserts show the slot layout: alex's slots 9 to 35 fill top 0 to 26, the hotbar 0 to 8 fills
 * top 27 to 35, armour runs from helmet at 45 to boots at 48, the off hand sits at 50, and glass
 * panes fill gaps such as 40. Raw slots from 54 on are the looter's own inventory.
 */
package draratec.simplerevive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

class LootTest extends ServerTestBase {

    private InventoryView view;

    private void click(int rawSlot, ClickType click) {
        fire(new InventoryClickEvent(view, rawSlot, click));
    }

    private void startLooting() throws Exception {
        // Personal protection is off by default here, so alex's inventory is open unless a test
        // turns it on.
        start("loot.mode", "EVERYONE", "loot.personal-protection.default-protected", false);
    }

    private void openLootView() {
        down(alex);
        sam.rightClick(alex);
        view = sam.getOpenInventory();
    }

    @Test
    void lootViewMovesItemsBetweenTheRealInventories() throws Exception {
        startLooting();
        PlayerInventory loot = alex.getInventory();
        loot.setItem(0, new ItemStack(Material.BREAD, 7));
        loot.setItem(9, new ItemStack(Material.STONE, 10));
        ItemStack cursed = new ItemStack(Material.DIAMOND_HELMET);
        cursed.addUnsafeEnchantment(Enchantment.BINDING_CURSE, 1);
        loot.setItem(39, cursed);
        openLootView();
        assertEquals(54, view.getTopInventory().getSize());
        assertEquals("Looting Alex...", lastChat(sam));

        // A left-click at top 27 (alex's slot 0) lifts the whole stack of 7 onto sam's cursor.
        click(27, ClickType.LEFT);
        assertNull(loot.getItem(0));
        assertEquals(7, view.getCursor().getAmount());
        // A right-click on the empty top 28 (alex's slot 1) puts down one item, leaving 6 on the
        // cursor.
        click(28, ClickType.RIGHT);
        assertEquals(1, loot.getItem(1).getAmount());
        assertEquals(6, view.getCursor().getAmount());
        // Top 0 is alex's slot 9, and a shift-click moves its 10 stone into sam's first free slot.
        click(0, ClickType.SHIFT_LEFT);
        assertNull(loot.getItem(9));
        assertEquals(10, sam.getInventory().getItem(0).getAmount());
        // Top 45 holds the helmet, which the Curse of Binding keeps in place.
        click(45, ClickType.LEFT);
        assertEquals(cursed.getType(), loot.getItem(39).getType());
        assertEquals("You can't remove armor with Curse of Binding.", lastChat(sam));
        // A drag that touches any top slot is cancelled; one that stays in sam's inventory (raw
        // 60) passes.
        assertTrue(fire(new InventoryDragEvent(view, Set.of(3, 60))).isCancelled());
        assertFalse(fire(new InventoryDragEvent(view, Set.of(60))).isCancelled());

        // Creative mode revives alex. After two ticks sam's top inventory has 5 slots, his own
        // crafting grid, so the loot view was closed.
        alex.setGameMode(GameMode.CREATIVE);
        server.tick();
        server.tick();
        assertEquals(5, sam.getOpenInventory().getTopInventory().getSize());

        alex.setGameMode(GameMode.SURVIVAL);
        // With loot.mode set to DISABLED, a new downing can't be looted at all.
        reconfigure("loot.mode", "DISABLED");
        down(alex);
        sam.rightClick(alex);
        assertEquals("You can't loot that player.", lastChat(sam));
    }

    @Test
    void lootSlotMappingAndClickArithmetic() throws Exception {
        startLooting();
        PlayerInventory loot = alex.getInventory();
        loot.setItem(8, new ItemStack(Material.BREAD, 7));
        loot.setItem(35, new ItemStack(Material.STONE, 60));
        loot.setItem(36, new ItemStack(Material.DIAMOND_BOOTS));
        loot.setItem(40, new ItemStack(Material.DIAMOND_CHESTPLATE));
        // Sam's 36 slots are full of stone, except slot 5 with 60 bread, so a bread stack has room
        // for exactly 4 more.
        for (int slot = 0; slot < 36; slot++) {
            sam.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        }
        sam.getInventory().setItem(5, new ItemStack(Material.BREAD, 60));
        openLootView();
        Inventory top = view.getTopInventory();
        // Alex's slot 8 lands in top 35, slot 35 in top 26, boots (36) in 48 and the off hand (40)
        // in 50.
        assertEquals(Material.BREAD, top.getItem(35).getType());
        assertEquals(Material.STONE, top.getItem(26).getType());
        assertEquals(Material.DIAMOND_BOOTS, top.getItem(48).getType());
        assertEquals(Material.DIAMOND_CHESTPLATE, top.getItem(50).getType());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, top.getItem(40).getType());

        // Shift-click moves what fits into the looter's inventory: 4 of 7.
        click(35, ClickType.SHIFT_LEFT);
        // Of 7 bread, the 4 that fit move to sam and 3 stay in alex's slot 8.
        assertEquals(3, loot.getItem(8).getAmount());
        assertEquals(3, top.getItem(35).getAmount());
        // Right-click takes half, rounded up; left-click puts the cursor back on a similar stack.
        click(35, ClickType.RIGHT);
        // Half of 3, rounded up, is 2 on the cursor, leaving 1.
        assertEquals(2, view.getCursor().getAmount());
        assertEquals(1, loot.getItem(8).getAmount());
        click(35, ClickType.LEFT);
        assertNull(view.getCursor());
        assertEquals(3, loot.getItem(8).getAmount());
        // Only what fits joins a stack.
        sam.setItemOnCursor(new ItemStack(Material.STONE, 10));
        click(26, ClickType.LEFT);
        // Alex's stone stack at 60 takes only 4 of the 10 on the cursor, so 64 and 6.
        assertEquals(64, loot.getItem(35).getAmount());
        assertEquals(6, view.getCursor().getAmount());
        // Stone can't be worn, a right-click doesn't swap, and filler does nothing.
        click(48, ClickType.LEFT);
        click(35, ClickType.RIGHT);
        click(40, ClickType.LEFT);
        // None of the three clicks changed anything: the boots, the bread and the 6 stone on the
        // cursor are all where they were.
        assertEquals(Material.DIAMOND_BOOTS, loot.getItem(36).getType());
        assertEquals(Material.BREAD, loot.getItem(8).getType());
        assertEquals(6, view.getCursor().getAmount());
        // A left-click swaps a different item.
        click(35, ClickType.LEFT);
        // The 6 stone go into alex's slot 8, and the 3 bread go to the cursor.
        assertEquals(Material.STONE, loot.getItem(8).getType());
        assertEquals(Material.BREAD, view.getCursor().getType());
        // In the looter's own inventory a plain click passes, a shift-click is cancelled.
        assertFalse(fire(new InventoryClickEvent(view, 60, ClickType.LEFT)).isCancelled());
        // A shift-click in sam's own inventory would push items into the view, so it is cancelled.
        assertTrue(fire(new InventoryClickEvent(view, 60, ClickType.SHIFT_LEFT)).isCancelled());
    }

    @Test
    void lootProtectionCommandGuardsTheInventory() throws Exception {
        // Here personal protection keeps its config defaults, under which alex starts protected,
        // so the first toggle opens the inventory.
        start("loot.mode", "EVERYONE");
        alex.chat("/simplerevive lootprotect");
        assertEquals("Your inventory is now open.", lastChat(alex));
        alex.chat("/simplerevive lootprotect on");
        assertEquals("Your inventory is now protected.", lastChat(alex));
        down(alex);
        sam.rightClick(alex);
        assertEquals("Alex protected their inventory.", lastChat(sam));
        // The bypass permission opens a protected inventory.
        sam.grantPermission("simplerevive.loot.bypass");
        sam.rightClick(alex);
        assertEquals(54, sam.getOpenInventory().getTopInventory().getSize());

        // With the feature off, even "off" is answered with the turned-off message.
        reconfigure("loot.personal-protection.enabled", false);
        sam.chat("/simplerevive lootprotect off");
        assertEquals("Personal loot protection is turned off on this server.", lastChat(sam));
    }
}
