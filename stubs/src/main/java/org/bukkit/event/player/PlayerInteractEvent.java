// Stand-in for the Paper server API, in memory.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Being cancelled means the clicked block is not used; the item in hand is used unless
 * useItemInHand is DENY.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private Event.Result useItemInHand = Event.Result.DEFAULT;

    /**
     * A click in the air, with no block, arrives cancelled, as on a server, yet still uses the
     * item in hand.
     */
    public PlayerInteractEvent(Player player, Block clickedBlock) {
        super(player);
        super.setCancelled(clickedBlock == null);
    }

    public Event.Result useItemInHand() {
        return useItemInHand;
    }

    /**
     * Cancelling denies the item in hand as well.
     */
    @Override
    public void setCancelled(boolean cancel) {
        super.setCancelled(cancel);
        useItemInHand = cancel ? Event.Result.DENY : Event.Result.DEFAULT;
    }
}
