// Stand-in for the Paper server API, in memory.
package org.bukkit.persistence;

/**
 * P is the stored type and C the type callers see; the stand-in stores C as it is.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() {
    };
}
