// Stand-in for the Paper server API, in memory.
package org.bukkit.enchantments;

public final class Enchantment {

    public static final Enchantment BINDING_CURSE = new Enchantment();

    private Enchantment() {
    }
}
