// Stand-in for the Paper server API, in memory.
package org.bukkit.metadata;

public interface MetadataValue {

    Object value();
}
