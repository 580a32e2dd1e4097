// Stand-in for the Paper server API, in memory.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Slots hold an item or null.
 */
public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item;
    }

    /**
     * The slots that addItem fills: all of them here, the storage slots in a player's inventory.
     */
    protected int getStorageSize() {
        return items.length;
    }

    /**
     * Tops up similar stacks first, then fills empty slots. What did not fit comes back under the
     * index of its argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            int left = item.getAmount();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int slot = 0; slot < getStorageSize() && left > 0; slot++) {
                    ItemStack present = items[slot];
                    boolean fits = pass == 0 ? item.isSimilar(present) : present == null;
                    int held = present == null ? 0 : present.getAmount();
                    int moved = fits ? Math.min(left, item.getMaxStackSize() - held) : 0;
                    if (moved > 0) {
                        ItemStack stack = item.clone();
                        stack.setAmount(held + moved);
                        items[slot] = stack;
                        left -= moved;
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }
}
