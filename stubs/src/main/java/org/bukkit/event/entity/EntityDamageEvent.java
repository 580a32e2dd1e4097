// Stand-in for the Paper server API, in memory.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * The stand-in has no armour or resistance, so the final damage is the damage.
 */
public class EntityDamageEvent extends Event implements Cancellable {

    private final Entity entity;
    private final DamageCause cause;
    private final double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() {
        return entity;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getFinalDamage() {
        return damage;
    }

    public enum DamageCause {
        CUSTOM,
        ENTITY_ATTACK,
        FALL,
        KILL,
        SUICIDE,
        VOID
    }
}
