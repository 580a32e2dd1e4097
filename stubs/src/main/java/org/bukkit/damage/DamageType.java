// Stand-in for the Paper server API, in memory.
package org.bukkit.damage;

import org.bukkit.NamespacedKey;

public final class DamageType {

    /**
     * Only these two damage types exist in this stub.
     */
    public static final DamageType GENERIC = new DamageType("generic");
    public static final DamageType OUT_OF_WORLD = new DamageType("out_of_world");

    private final NamespacedKey key;

    private DamageType(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    public NamespacedKey getKey() {
        return key;
    }
}
