/*
 * Backs a 54-slot chest GUI that mirrors a player's inventory. load fills every slot with a black
 * glass pane, then copies clones of the armor, off hand, main storage and hotbar into fixed GUI
 * slots. getPlayerSlot reverses that mapping so a click on the GUI can be traced to the player
 * slot. The holder is also the inventory's InventoryHolder, which lets event handlers recognise
 * this GUI and read the target's UUID from it.
 */
package draratec.simplerevive;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class LootInventoryHolder implements InventoryHolder {

    /**
     * Paired index by index with PLAYER_ARMOR_SLOTS, so GUI 45 shows player slot 39 and GUI 48
     * shows slot 36.
     */
    private static final int[] GUI_ARMOR_SLOTS = new int[]{45, 46, 47, 48};
    private static final int[] PLAYER_ARMOR_SLOTS = new int[]{39, 38, 37, 36};
    private static final int GUI_OFF_HAND_SLOT = 50;
    private static final int PLAYER_OFF_HAND_SLOT = 40;
    /**
     * GUI index i here shows player storage slot i + 9, covering player slots 9 to 35.
     */
    private static final int[] GUI_MAIN_SLOTS = new int[]{
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26
    };
    /**
     * Hotbar player slots 0 to 8 appear in GUI slots 27 to 35.
     */
    private static final int[] GUI_HOTBAR_SLOTS = new int[]{27, 28, 29, 30, 31, 32, 33, 34, 35};

    private final UUID targetId;
    private final Inventory inventory;
    private final ItemStack filler;

    public LootInventoryHolder(UUID targetId, String title) {
        this.targetId = targetId;
        this.inventory = Bukkit.createInventory(this, 54, title);
        this.filler = createFiller();
    }

    public UUID getTargetId() {
        return targetId;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Filling first leaves the unmapped slots (36–44, 49 and 51–53) as panes; mapped slots are
     * then overwritten, with null where the source slot is empty.
     */
    public void load(PlayerInventory source) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler.clone());
        }
        for (int i = 0; i < GUI_ARMOR_SLOTS.length; i++) {
            inventory.setItem(GUI_ARMOR_SLOTS[i], cloneOrNull(source.getItem(PLAYER_ARMOR_SLOTS[i])));
        }
        inventory.setItem(GUI_OFF_HAND_SLOT, cloneOrNull(source.getItem(PLAYER_OFF_HAND_SLOT)));
        for (int i = 0; i < GUI_MAIN_SLOTS.length; i++) {
            inventory.setItem(GUI_MAIN_SLOTS[i], cloneOrNull(source.getItem(i + 9)));
        }
        for (int i = 0; i < GUI_HOTBAR_SLOTS.length; i++) {
            inventory.setItem(GUI_HOTBAR_SLOTS[i], cloneOrNull(source.getItem(i)));
        }
    }

    /**
     * Returns -1 for filler slots; for example, GUI 12 maps to player slot 21 and GUI 30 to hotbar
     * slot 3.
     */
    public int getPlayerSlot(int guiSlot) {
        for (int i = 0; i < GUI_ARMOR_SLOTS.length; i++) {
            if (GUI_ARMOR_SLOTS[i] == guiSlot) {
                return PLAYER_ARMOR_SLOTS[i];
            }
        }
        if (guiSlot == GUI_OFF_HAND_SLOT) {
            return PLAYER_OFF_HAND_SLOT;
        }
        for (int i = 0; i < GUI_MAIN_SLOTS.length; i++) {
            if (GUI_MAIN_SLOTS[i] == guiSlot) {
                return i + 9;
            }
        }
        for (int i = 0; i < GUI_HOTBAR_SLOTS.length; i++) {
            if (GUI_HOTBAR_SLOTS[i] == guiSlot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores a clone, so the GUI never shares an ItemStack instance with the caller.
     */
    public void refreshSlot(int guiSlot, ItemStack item) {
        inventory.setItem(guiSlot, cloneOrNull(item));
    }

    private static ItemStack cloneOrNull(ItemStack item) {
        return item == null ? null : item.clone();
    }

    private static ItemStack createFiller() {
        ItemStack pane = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.setDisplayName(ChatColor.BLACK + " ");
        pane.setItemMeta(meta);
        return pane;
    }
}
