// Stand-in for the Paper server API, in memory.
package org.bukkit.potion;

public final class PotionEffectType {

    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("mining_fatigue");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
