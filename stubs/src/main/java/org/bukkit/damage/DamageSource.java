// Stand-in for the Paper server API, in memory.
package org.bukkit.damage;

public final class DamageSource {

    private final DamageType damageType;

    public DamageSource(DamageType damageType) {
        this.damageType = damageType;
    }

    public DamageType getDamageType() {
        return damageType;
    }
}
