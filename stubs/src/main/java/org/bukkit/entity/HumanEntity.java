// Stand-in for the Paper server API, in memory.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * With nothing open, the view's top inventory is the player's own crafting grid.
 */
public abstract class HumanEntity extends Entity implements InventoryHolder {

    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory craftingInventory = new Inventory(this, 5, "Crafting");
    private Inventory openInventory;
    private ItemStack cursor;

    protected HumanEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return new InventoryView(this, openInventory != null ? openInventory : craftingInventory);
    }

    /**
     * Opening and closing fire no InventoryOpenEvent or InventoryCloseEvent in this stub, unlike
     * Paper, so no handler can refuse or react.
     */
    public InventoryView openInventory(Inventory inventory) {
        this.openInventory = inventory;
        return getOpenInventory();
    }

    public void closeInventory() {
        this.openInventory = null;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        this.cursor = item;
    }
}
