// Stand-in for the Paper server API, in memory.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
