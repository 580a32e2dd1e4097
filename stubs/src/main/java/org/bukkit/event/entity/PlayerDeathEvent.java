// Stand-in for the Paper server API, in memory.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * The declared type is not Cancellable, so code built for both Spigot and Paper checks at run
 * time; the server fires a Cancellable subclass, as Paper does. A cancelled death leaves the player
 * alive at the revive health.
 */
public class PlayerDeathEvent extends Event {

    private final Player player;
    private final DamageSource damageSource;
    private double reviveHealth;

    public PlayerDeathEvent(Player player, DamageSource damageSource) {
        this.player = player;
        this.damageSource = damageSource;
    }

    public Player getEntity() {
        return player;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public double getReviveHealth() {
        return reviveHealth;
    }

    public void setReviveHealth(double health) {
        this.reviveHealth = health;
    }
}
