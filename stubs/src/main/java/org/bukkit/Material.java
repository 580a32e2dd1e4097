// Stand-in for the Paper server API, in memory.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;

/**
 * The materials that the plug-in, its example and tests use. Armour is worn in the slot its name
 * ends with, and armour and totems do not stack.
 */
public enum Material {
    AIR,
    BARRIER,
    BLACK_STAINED_GLASS_PANE,
    BREAD,
    DIAMOND_BOOTS,
    DIAMOND_CHESTPLATE,
    DIAMOND_HELMET,
    STONE,
    TOTEM_OF_UNDYING;

    public boolean isAir() {
        return this == AIR;
    }

    public EquipmentSlot getEquipmentSlot() {
        if (name().endsWith("_HELMET")) {
            return EquipmentSlot.HEAD;
        }
        if (name().endsWith("_CHESTPLATE")) {
            return EquipmentSlot.CHEST;
        }
        if (name().endsWith("_LEGGINGS")) {
            return EquipmentSlot.LEGS;
        }
        return name().endsWith("_BOOTS") ? EquipmentSlot.FEET : EquipmentSlot.HAND;
    }

    public int getMaxStackSize() {
        return getEquipmentSlot() != EquipmentSlot.HAND || this == TOTEM_OF_UNDYING ? 1 : 64;
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }
}
