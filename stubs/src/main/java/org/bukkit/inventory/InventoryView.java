// Stand-in for the Paper server API, in memory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * An open top inventory above the player's own; the cursor belongs to the player.
 */
public class InventoryView {

    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }
}
