// Stand-in for the Paper server API, in memory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Paper's slot numbers: 0 to 8 hotbar, 9 to 35 storage, 36 to 39 boots to helmet, 40 off hand.
 * The held item is hotbar slot 0.
 */
public class PlayerInventory extends Inventory {

    public PlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    protected int getStorageSize() {
        return 36;
    }

    public ItemStack getItemInMainHand() {
        return getItem(0);
    }

    public ItemStack getItemInOffHand() {
        return getItem(40);
    }
}
