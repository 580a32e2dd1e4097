// Stand-in for the Paper server API, in memory.
package org.bukkit.inventory.meta;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;

public class ItemMeta implements Cloneable {

    private String displayName;
    private Map<Enchantment, Integer> enchants = new HashMap<>();

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Ignores ignoreLevelRestriction and stores any level; Paper returns false for an
        // out-of-range level unless it is true.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.enchants = new HashMap<>(enchants);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && Objects.equals(displayName, that.displayName) && enchants.equals(that.enchants);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, enchants);
    }
}
