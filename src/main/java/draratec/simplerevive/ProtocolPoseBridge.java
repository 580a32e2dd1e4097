/*
 * Keeps downed players drawn in the swimming pose on other clients by rewriting entity metadata
 * packets through ProtocolLib. enable must run first: it registers an outgoing-packet listener and
 * sets the protocol manager. refreshDownedPose records the player's entity id and pushes a
 * forced-pose packet, and clearDownedPose drops the id and resends the real metadata. The listener
 * and both send paths share downedEntityIds and the enabled flag. Every caught packet error clears
 * enabled, after which refreshDownedPose and clearDownedPose return without doing anything.
 */
package draratec.simplerevive;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtocolPoseBridge implements PoseBridge {
    /**
     * Metadata slot 0 holds the entity flag byte, into which SWIMMING_FLAG is OR'd. Slot 6 holds
     * the pose, which is replaced outright.
     */
    private static final int ENTITY_FLAGS_INDEX = 0;
    private static final int ENTITY_POSE_INDEX = 6;
    private static final byte SWIMMING_FLAG = 0x10;

    private final JavaPlugin plugin;
    private final CompatScheduler scheduler;
    private final SimpleReviveCompat compat;
    /**
     * Maps player UUID to entity id. The listener looks entries up by value, the entity id, so the
     * UUID keys serve only to remove and overwrite entries.
     */
    private final Map<UUID, Integer> downedEntityIds = new ConcurrentHashMap<>();

    private ProtocolManager protocolManager;
    private PacketAdapter metadataListener;
    private boolean enabled;

    public ProtocolPoseBridge(JavaPlugin plugin, CompatScheduler scheduler, SimpleReviveCompat compat) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.compat = compat;
    }

    @Override
    public void enable() {
        // Without ProtocolLib the bridge stays disabled, so isEnabled is false and the refresh and
        // clear calls return early.
        if (this.plugin.getServer().getPluginManager().getPlugin("ProtocolLib") == null) {
            this.enabled = false;
            this.protocolManager = null;
            this.plugin.getLogger().info("ProtocolLib not found. Downed pose sync will use Paper's native fixed-pose API.");
            return;
        }

        // Catching Throwable rather than Exception also sends class-loading errors from an
        // incompatible ProtocolLib to the fallback path.
        try {
            this.protocolManager = ProtocolLibrary.getProtocolManager();
            this.registerMetadataListener();
            // Set only after the listener registered, so a failed registration leaves the bridge
            // off.
            this.enabled = true;
            if (this.scheduler != null && this.scheduler.isFolia()) {
                this.plugin.getLogger().info("Folia detected. Native fixed pose with region-safe ProtocolLib sync enabled.");
            } else {
                this.plugin.getLogger().info("ProtocolLib detected. Third-person downed pose sync enabled.");
            }
        } catch (Throwable t) {
            this.enabled = false;
            this.protocolManager = null;
            this.plugin.getLogger().warning("Failed to hook ProtocolLib. Falling back to Bukkit-only pose sync: " + t.getMessage());
        }
    }

    @Override
    public void disable() {
        // Clearing the ids means the listener stops matching packets even before it is removed.
        this.enabled = false;
        this.downedEntityIds.clear();
        if (this.protocolManager != null && this.metadataListener != null) {
            this.protocolManager.removePacketListener(this.metadataListener);
        }

        this.metadataListener = null;
        this.protocolManager = null;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled && this.protocolManager != null;
    }

    @Override
    public void refreshDownedPose(Player target) {
        if (!this.isEnabled() || target == null || !target.isOnline()) {
            return;
        }

        // The id is recorded before sending, so metadata packets the server emits later for this
        // entity are also rewritten by the listener. A repeated call just overwrites the same
        // entry.
        this.downedEntityIds.put(target.getUniqueId(), target.getEntityId());
        this.sendDownedMetadata(target, this.collectViewers(target));
    }

    @Override
    public void clearDownedPose(Player target) {
        if (!this.isEnabled() || target == null || !target.isOnline()) {
            return;
        }

        // Removing the id first means the listener's check no longer matches this entity, so the
        // restored metadata below is not forced back to swimming.
        this.downedEntityIds.remove(target.getUniqueId());
        this.sendCurrentMetadata(target, this.collectViewers(target));
    }

    // Rewrites outgoing metadata of downed players so every client keeps showing them in the swimming pose.
    private void registerMetadataListener() {
        this.metadataListener = new PacketAdapter(this.plugin, ListenerPriority.HIGHEST, PacketType.Play.Server.ENTITY_METADATA) {
            @Override
            public void onPacketSending(PacketEvent event) {
                try {
                    // Integer field 0 of an entity metadata packet is the entity id that the map
                    // values are compared against.
                    int entityId = event.getPacket().getIntegers().read(0);
                    // This runs for every outgoing metadata packet, and containsValue scans all
                    // downed players. Once a packet error has switched the bridge off, the ids are
                    // no longer removed on revive, so nothing is rewritten any more.
                    if (!ProtocolPoseBridge.this.enabled || !ProtocolPoseBridge.this.downedEntityIds.containsValue(entityId)) {
                        return;
                    }

                    // The null fallback means a packet that carries no flags entry gets none
                    // added. Only the pose entry is appended, so unrelated partial updates keep
                    // their other fields.
                    List<WrappedDataValue> current = event.getPacket().getDataValueCollectionModifier().read(0);
                    event.getPacket().getDataValueCollectionModifier().write(0, ProtocolPoseBridge.this.forceSwimmingPose(current, null));
                } catch (Throwable t) {
                    ProtocolPoseBridge.this.logPacketFailure("intercepting entity metadata", t);
                }
            }
        };

        this.protocolManager.addPacketListener(this.metadataListener);
    }

    /**
     * The target is always first in the list, so the downed player sees their own pose too. Both
     * loops skip the target's UUID to avoid adding it twice.
     */
    private Collection<Player> collectViewers(Player target) {
        List<Player> viewers = new ArrayList<>();
        viewers.add(target);

        // The Folia path takes the tracked players without the online, dead, spectator or
        // canSeeDowned filters. If getTrackedBy throws, only the target is returned.
        if (this.scheduler != null && this.scheduler.isFolia()) {
            try {
                for (Player viewer : target.getTrackedBy()) {
                    if (!viewer.getUniqueId().equals(target.getUniqueId())) {
                        viewers.add(viewer);
                    }
                }
            } catch (Throwable ignored) {
            }
            return viewers;
        }

        Collection<Player> candidates;
        try {
            candidates = target.getTrackedBy();
        } catch (Throwable ignored) {
            // If tracking data is unavailable, every player in the target's world is a candidate,
            // still filtered below.
            candidates = target.getWorld().getPlayers();
        }

        for (Player viewer : candidates) {
            // Because && binds tighter than ||, canSeeDowned is consulted only when compat is
            // non-null.
            if (viewer.getUniqueId().equals(target.getUniqueId())
                    || !viewer.isOnline()
                    || viewer.isDead()
                    || viewer.getGameMode() == GameMode.SPECTATOR
                    || this.compat != null && !this.compat.canSeeDowned(viewer, target)) {
                continue;
            }

            viewers.add(viewer);
        }

        return viewers;
    }

    private void sendDownedMetadata(Player target, Collection<Player> viewers) {
        try {
            // The metadata is read from a clone of the entity's watcher. Missing flags default to
            // 0 and are passed as the fallback, so the swimming bit is set even when the
            // collection lacks slot 0.
            WrappedDataWatcher watcher = WrappedDataWatcher.getEntityWatcher(target).deepClone();
            Byte currentFlags = watcher.getByte(ENTITY_FLAGS_INDEX);
            byte flags = currentFlags == null ? 0 : currentFlags.byteValue();

            PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.ENTITY_METADATA);
            packet.getIntegers().write(0, target.getEntityId());
            packet.getDataValueCollectionModifier().write(0, this.forceSwimmingPose(watcher.toDataValueCollection(), flags));

            for (Player viewer : viewers) {
                // Each viewer gets its own packet copy, since on Folia the send runs later on
                // another scheduler.
                this.dispatchPacket(viewer, packet.deepClone());
            }
        } catch (Throwable t) {
            this.enabled = false;
            this.plugin.getLogger().warning("Disabling ProtocolLib pose sync after packet error: " + t.getMessage());
        }
    }

    // Drops any pose entry, sets the swimming bit in the entity flags and appends the SWIMMING pose.
    private List<WrappedDataValue> forceSwimmingPose(List<WrappedDataValue> current, Byte fallbackFlags) {
        WrappedDataWatcher.Serializer byteSerializer = WrappedDataWatcher.Registry.get(Byte.class);
        WrappedDataWatcher.Serializer poseSerializer = WrappedDataWatcher.Registry.get(EnumWrappers.getEntityPoseClass());
        if (byteSerializer == null || poseSerializer == null) {
            throw new IllegalStateException("ProtocolLib metadata serializers are unavailable");
        }

        List<WrappedDataValue> forced = new ArrayList<>();
        boolean flagsWritten = false;

        if (current != null) {
            for (WrappedDataValue value : current) {
                // Null values and any existing pose entry are dropped, so exactly one pose entry
                // ends up, appended last.
                if (value == null || value.getIndex() == ENTITY_POSE_INDEX) {
                    continue;
                }

                if (value.getIndex() == ENTITY_FLAGS_INDEX) {
                    Object rawFlags = value.getValue();
                    // A non-numeric flags value is treated as 0. Flags of 0x01 become 0x01 | 0x10
                    // = 0x11, which keeps the existing bits and adds swimming.
                    byte flags = rawFlags instanceof Number n ? n.byteValue() : 0;
                    forced.add(new WrappedDataValue(ENTITY_FLAGS_INDEX, byteSerializer, (byte) (flags | SWIMMING_FLAG)));
                    flagsWritten = true;
                    continue;
                }

                forced.add(value);
            }
        }

        // The fallback is used only when the list had no flags entry. The listener passes null, so
        // for it this step never adds anything.
        if (!flagsWritten && fallbackFlags != null) {
            forced.add(new WrappedDataValue(ENTITY_FLAGS_INDEX, byteSerializer, (byte) (fallbackFlags.byteValue() | SWIMMING_FLAG)));
        }

        forced.add(new WrappedDataValue(ENTITY_POSE_INDEX, poseSerializer, EnumWrappers.EntityPose.SWIMMING.toNms()));
        return forced;
    }

    private void sendCurrentMetadata(Player target, Collection<Player> viewers) {
        try {
            WrappedDataWatcher watcher = WrappedDataWatcher.getEntityWatcher(target).deepClone();
            PacketContainer packet = this.protocolManager.createPacket(PacketType.Play.Server.ENTITY_METADATA);
            packet.getIntegers().write(0, target.getEntityId());
            // The collection is sent unmodified, so clients receive the server's real flags and
            // pose again.
            packet.getDataValueCollectionModifier().write(0, watcher.toDataValueCollection());

            for (Player viewer : viewers) {
                this.dispatchPacket(viewer, packet.deepClone());
            }
        } catch (Throwable t) {
            this.enabled = false;
            this.plugin.getLogger().warning("Disabling ProtocolLib pose sync after packet error: " + t.getMessage());
        }
    }

    private void dispatchPacket(Player viewer, PacketContainer packet) {
        Runnable send = () -> {
            try {
                // The online check is inside the runnable because on Folia the send can run after
                // the viewer has left.
                if (viewer.isOnline()) {
                    this.protocolManager.sendServerPacket(viewer, packet);
                }
            } catch (Throwable t) {
                this.logPacketFailure("sending entity metadata to " + viewer.getName(), t);
            }
        };

        // On Folia the send is handed to scheduler.runEntity for the viewer. Otherwise it runs at
        // once on the calling thread.
        if (this.scheduler != null && this.scheduler.isFolia()) {
            this.scheduler.runEntity(viewer, send);
        } else {
            send.run();
        }
    }

    private void logPacketFailure(String action, Throwable t) {
        // Only the first failure is logged and switches the bridge off. Later failures return here
        // silently because enabled is already false.
        if (!this.enabled) {
            return;
        }

        this.enabled = false;
        this.plugin.getLogger().warning("Disabling ProtocolLib pose sync after an error while " + action + ": "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
    }
}
