// Stand-in for the Paper server API, in memory.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /**
     * Same type and meta; the amount may differ.
     */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta);
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return meta.hasEnchant(enchantment);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        meta.addEnchant(enchantment, level, true);
    }

    /**
     * A copy: changes reach the item only through setItemMeta.
     */
    public ItemMeta getItemMeta() {
        // Always returns a meta, even for air, where Paper returns null.
        return meta.clone();
    }

    public void setItemMeta(ItemMeta meta) {
        // A null meta throws here; Paper takes null as clearing the meta.
        this.meta = meta.clone();
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        return amount + " x " + type;
    }
}
