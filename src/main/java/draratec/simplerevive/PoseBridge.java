/*
 * Interface for enabling, disabling, refreshing and clearing a player's downed pose.
 */
package draratec.simplerevive;

import org.bukkit.entity.Player;

public interface PoseBridge {
    void enable();
    void disable();
    boolean isEnabled();
    void refreshDownedPose(Player player);
    void clearDownedPose(Player player);
}
