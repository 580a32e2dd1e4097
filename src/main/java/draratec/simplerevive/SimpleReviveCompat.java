/*
 * Decides whether one player may revive, carry or loot another, whether a downed player is shown
 * to a viewer, and which players count as allies or enemies. canInteract runs its checks in a
 * fixed order: actor state, bypass permission, the vanish filter, WorldGuard and Lands region
 * checks at the target's location, personal loot protection, and finally the configured mode,
 * which can use the scoreboard-team, Lands and PlaceholderAPI relation checks. Optional plugins
 * are reached only through reflection handles that refreshHooks binds; until it runs every handle
 * is null, so region checks allow everything and placeholder checks never match. Hook failures are
 * logged once per hook and give a permissive or non-matching result. Loot protection is a byte
 * kept in each player's persistent data container.
 */
package draratec.simplerevive;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class SimpleReviveCompat {
    /**
     * Owning plugin; it supplies the live config read on every check, the logger, the plugin
     * manager used to find hooks, and the namespace of the loot key.
     */
    private final JavaPlugin plugin;
    /**
     * Key "loot_protected" in this plugin's namespace; the stored byte is 1 for protected and 0
     * for open.
     */
    private final NamespacedKey lootProtectionKey;

    /**
     * Reflective handles filled by the hook methods. Each stays null when its plugin is absent,
     * disabled or failed lookup, and every check method tests for null before invoking, treating
     * null as "no hook".
     */
    private Method superVanishCanSeeMethod;
    private Method superVanishIsInvisibleMethod;
    private Method placeholderRelationalMethod;
    private Method placeholderPlayerMethod;
    private Object landsIntegration;
    private Method landsGetAreaMethod;
    private Method landsAreaIsTrustedMethod;
    private Object worldGuardPluginInstance;
    private Object worldGuardRegionContainer;
    private Method worldGuardCreateQueryMethod;
    private Method worldGuardQueryTestStateMethod;
    private Method worldGuardWrapPlayerMethod;
    private Method worldEditAdaptLocationMethod;
    private Object worldGuardBuildFlag;
    private Class<?> worldGuardStateFlagClass;
    /**
     * Log-once flags, one per hook, so a repeated reflective failure writes a single warning;
     * refreshHooks clears them so a failure after a reload is reported again.
     */
    private boolean loggedWorldGuardFailure;
    private boolean loggedLandsFailure;
    private boolean loggedPlaceholderFailure;
    private boolean loggedVanishFailure;

    public SimpleReviveCompat(final JavaPlugin plugin) {
        this.plugin = plugin;
        this.lootProtectionKey = new NamespacedKey(plugin, "loot_protected");
    }

    /**
     * All handles and flags are cleared before rebinding so that a plugin removed or disabled
     * since the last call leaves no stale handle behind; each hook method then binds only what it
     * can find.
     */
    public void refreshHooks() {
        this.superVanishCanSeeMethod = null;
        this.superVanishIsInvisibleMethod = null;
        this.placeholderRelationalMethod = null;
        this.placeholderPlayerMethod = null;
        this.landsIntegration = null;
        this.landsGetAreaMethod = null;
        this.landsAreaIsTrustedMethod = null;
        this.worldGuardPluginInstance = null;
        this.worldGuardRegionContainer = null;
        this.worldGuardCreateQueryMethod = null;
        this.worldGuardQueryTestStateMethod = null;
        this.worldGuardWrapPlayerMethod = null;
        this.worldEditAdaptLocationMethod = null;
        this.worldGuardBuildFlag = null;
        this.worldGuardStateFlagClass = null;
        this.loggedWorldGuardFailure = false;
        this.loggedLandsFailure = false;
        this.loggedPlaceholderFailure = false;
        this.loggedVanishFailure = false;

        hookSuperVanish();
        hookPlaceholderApi();
        hookLands();
        hookWorldGuard();
    }

    /**
     * The three public checks differ only in the InteractionType, which selects the mode config
     * path, its default and the deny message inside canInteract.
     */
    public boolean canRevive(final Player actor, final Player target, final boolean sendMessage) {
        return canInteract(actor, target, InteractionType.REVIVE, sendMessage);
    }

    public boolean canCarry(final Player actor, final Player target, final boolean sendMessage) {
        return canInteract(actor, target, InteractionType.CARRY, sendMessage);
    }

    public boolean canLoot(final Player actor, final Player target, final boolean sendMessage) {
        return canInteract(actor, target, InteractionType.LOOT, sendMessage);
    }

    /**
     * The self case returns true before the online and dead checks, so a downed player always sees
     * themselves; spectators never see other downed players, and everyone else is subject to the
     * vanish filter.
     */
    public boolean canSeeDowned(final Player viewer, final Player target) {
        if (viewer == null || target == null) {
            return false;
        }
        if (viewer.getUniqueId().equals(target.getUniqueId())) {
            return true;
        }
        if (!viewer.isOnline() || viewer.isDead()) {
            return false;
        }
        if (viewer.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        return !isVanishFiltered(viewer, target);
    }

    /**
     * When the feature is disabled this reports false whatever byte is stored. With no stored byte
     * the default-protected setting decides (true if unset), and any stored value other than 1
     * counts as open.
     */
    public boolean isLootProtected(final Player player) {
        if (player == null) {
            return false;
        }

        if (!plugin.getConfig().getBoolean("loot.personal-protection.enabled", true)) {
            return false;
        }

        final PersistentDataContainer container = player.getPersistentDataContainer();
        final Byte stored = container.get(lootProtectionKey, PersistentDataType.BYTE);
        if (stored == null) {
            return plugin.getConfig().getBoolean("loot.personal-protection.default-protected", true);
        }

        return stored.byteValue() == 1;
    }

    /**
     * Returns false without writing when the player is null or the feature is disabled, so true
     * means the new value was stored.
     */
    public boolean setLootProtected(final Player player, final boolean value) {
        if (player == null) {
            return false;
        }

        if (!plugin.getConfig().getBoolean("loot.personal-protection.enabled", true)) {
            return false;
        }

        player.getPersistentDataContainer().set(lootProtectionKey, PersistentDataType.BYTE, value ? (byte) 1 : (byte) 0);
        return true;
    }

    /**
     * Example: feature enabled, nothing stored, default-protected true gives isLootProtected true,
     * so next is false and 0 is stored. With the feature disabled, next is true but
     * setLootProtected writes nothing and returns false.
     */
    public boolean toggleLootProtected(final Player player) {
        final boolean next = !isLootProtected(player);
        return setLootProtected(player, next);
    }

    /**
     * Checks run from cheapest to costliest and the first match wins: self, shared scoreboard
     * team, shared Lands trust, relational placeholders, then same-value placeholders. The final
     * fallback treats everyone as an ally only when no provider is configured; for example, once
     * Lands is hooked with same-land-trust enabled, a pair failing every check is not an ally.
     */
    public boolean isAlly(final Player actor, final Player target) {
        if (actor == null || target == null) {
            return false;
        }
        if (actor.getUniqueId().equals(target.getUniqueId())) {
            return true;
        }

        if (plugin.getConfig().getBoolean("compat.relations.scoreboard-team-is-ally", true)
            && sameScoreboardTeam(actor, target)) {
            return true;
        }

        if (plugin.getConfig().getBoolean("compat.relations.same-land-trust-is-ally", true)
            && areAlliedByLands(actor, target)) {
            return true;
        }

        if (matchesRelationalChecks(plugin.getConfig().getStringList("compat.relations.placeholderapi.ally-checks"), actor, target)) {
            return true;
        }

        if (matchesSameValueChecks(plugin.getConfig().getStringList("compat.relations.placeholderapi.same-value-checks"), actor, target)) {
            return true;
        }

        return !hasConfiguredAllyProvider()
            && plugin.getConfig().getBoolean("compat.relations.allow-without-provider", true);
    }

    /**
     * A non-empty enemy-checks list alone decides; otherwise enemy means not an ally. With no
     * provider and allow-without-provider true, isAlly is true for every pair, so isEnemy is false
     * for every distinct pair. A player is never their own enemy.
     */
    public boolean isEnemy(final Player actor, final Player target) {
        if (actor == null || target == null) {
            return false;
        }
        if (actor.getUniqueId().equals(target.getUniqueId())) {
            return false;
        }

        final List<String> explicitEnemyChecks = plugin.getConfig().getStringList("compat.relations.placeholderapi.enemy-checks");
        if (!explicitEnemyChecks.isEmpty()) {
            return matchesRelationalChecks(explicitEnemyChecks, actor, target);
        }

        return !isAlly(actor, target);
    }

    /**
     * A provider counts only when it is both hooked and configured; scoreboard teams never count.
     * landsIntegration is assigned before the Lands method lookups in hookLands, so this check can
     * see Lands as present while areAlliedByLands has no methods to call.
     */
    private boolean hasConfiguredAllyProvider() {
        if (plugin.getConfig().getBoolean("compat.relations.same-land-trust-is-ally", true) && this.landsIntegration != null) {
            return true;
        }

        if (this.placeholderRelationalMethod != null && !plugin.getConfig().getStringList("compat.relations.placeholderapi.ally-checks").isEmpty()) {
            return true;
        }

        return this.placeholderPlayerMethod != null && !plugin.getConfig().getStringList("compat.relations.placeholderapi.same-value-checks").isEmpty();
    }

    /**
     * Reads protection through isLootProtected, so a disabled feature always shows the open text.
     */
    public String getLootProtectionStatusText(final Player player) {
        return isLootProtected(player)
            ? msgOr("messages.loot-protection-status-protected", "protected")
            : msgOr("messages.loot-protection-status-open", "open");
    }

    /**
     * The self check comes before the bypass, so even bypass holders cannot act on themselves; the
     * bypass then skips the vanish, region, loot-protection and mode checks. Loot protection is
     * tested before the mode, so a protected target yields its own message even when loot mode
     * would also deny.
     */
    private boolean canInteract(final Player actor, final Player target, final InteractionType interactionType, final boolean sendMessage) {
        if (actor == null || target == null) {
            return false;
        }

        if (!actor.isOnline() || actor.isDead()) {
            return false;
        }

        if (actor.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }

        if (actor.getUniqueId().equals(target.getUniqueId())) {
            return false;
        }

        if (hasBypass(actor)) {
            return true;
        }

        if (isVanishFiltered(actor, target)) {
            if (sendMessage) {
                send(actor, msgOr("messages.interaction-hidden-by-vanish", "&cYou can't interact with that player right now."));
            }
            return false;
        }

        // Regions are checked at the target's location, not the actor's.
        if (!canAccessLocation(actor, target.getLocation(), sendMessage)) {
            return false;
        }

        if (interactionType == InteractionType.LOOT
            && plugin.getConfig().getBoolean("loot.personal-protection.enabled", true)
            && isLootProtected(target)
            && !actor.hasPermission("simplerevive.loot.bypass")) {
            if (sendMessage) {
                send(actor, replace(msgOr("messages.loot-protected-target", "&c%player% protected their inventory."), "%player%", target.getName()));
            }
            return false;
        }

        final InteractionMode mode = getMode(interactionType);
        if (mode == InteractionMode.DISABLED) {
            if (sendMessage) {
                send(actor, denyMessage(interactionType));
            }
            return false;
        }

        // DISABLED has already returned above, so the default branch is reached by no current enum
        // constant.
        boolean result = switch (mode) {
            case EVERYONE -> true;
            case ALLIES_ONLY -> isAlly(actor, target);
            case ENEMIES_ONLY -> isEnemy(actor, target);
            default -> false;
        };

        if (!result && sendMessage) {
            send(actor, denyMessage(interactionType));
        }
        return result;
    }

    /**
     * WorldGuard is asked before Lands and both denials share one message. When called from
     * canInteract, bypass holders have already returned, so the bypass test here only matters for
     * other callers.
     */
    private boolean canAccessLocation(final Player actor, final Location location, final boolean sendMessage) {
        if (actor == null || location == null) {
            return false;
        }

        if (hasBypass(actor)) {
            return true;
        }

        if (!worldGuardAllows(actor, location)) {
            if (sendMessage) {
                send(actor, msgOr("messages.interaction-blocked-by-region", "&cYou can't do that here."));
            }
            return false;
        }

        if (!landsAllows(actor, location)) {
            if (sendMessage) {
                send(actor, msgOr("messages.interaction-blocked-by-region", "&cYou can't do that here."));
            }
            return false;
        }

        return true;
    }

    /**
     * Defaults when the key is missing: REVIVE and CARRY use ALLIES_ONLY, LOOT uses DISABLED. The
     * value is trimmed and upper-cased first, so " everyone " gives EVERYONE; an unknown word or a
     * null value throws inside valueOf and falls back to the same defaults.
     */
    private InteractionMode getMode(final InteractionType interactionType) {
        final String path = switch (interactionType) {
            case REVIVE -> "revive.mode";
            case CARRY -> "carry.mode";
            case LOOT -> "loot.mode";
        };

        final String raw = plugin.getConfig().getString(path, switch (interactionType) {
            case REVIVE, CARRY -> "ALLIES_ONLY";
            case LOOT -> "DISABLED";
        });

        try {
            return InteractionMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (final Throwable ignored) {
            return interactionType == InteractionType.LOOT ? InteractionMode.DISABLED : InteractionMode.ALLIES_ONLY;
        }
    }

    /**
     * Each message uses the config text at its path, or the built-in text when that path is
     * missing or blank.
     */
    private String denyMessage(final InteractionType interactionType) {
        return switch (interactionType) {
            case REVIVE -> msgOr("messages.revive-denied", "&cYou can't revive that player.");
            case CARRY -> msgOr("messages.carry-denied", "&cYou can't carry that player.");
            case LOOT -> msgOr("messages.loot-denied", "&cYou can't loot that player.");
        };
    }

    /**
     * Either the configured permission or the fixed "simplerevive.interact.bypass" grants the
     * bypass; a blank configured value leaves only the fixed one.
     */
    private boolean hasBypass(final Player player) {
        final String configured = plugin.getConfig().getString("compat.bypass-permission", "simplerevive.interact.bypass");
        return (configured != null && !configured.isBlank() && player.hasPermission(configured))
            || player.hasPermission("simplerevive.interact.bypass");
    }

    /**
     * Two layers are tried in turn. A Bukkit canSee of false filters at once, and an exception
     * from canSee is ignored so the SuperVanish check still runs. A target that SuperVanish
     * reports as invisible is filtered unless SuperVanish says the viewer may see it; without the
     * hook no target counts as vanished.
     */
    private boolean isVanishFiltered(final Player viewerOrActor, final Player target) {
        if (!plugin.getConfig().getBoolean("compat.vanish-filter", true)) {
            return false;
        }
        if (viewerOrActor == null || target == null) {
            return false;
        }
        if (viewerOrActor.getUniqueId().equals(target.getUniqueId())) {
            return false;
        }

        try {
            if (!viewerOrActor.canSee(target)) {
                return true;
            }
        } catch (final Throwable ignored) {
        }

        if (!isVanished(target)) {
            return false;
        }

        return !canSeeVanished(viewerOrActor, target);
    }

    private boolean isVanished(final Player player) {
        if (player == null || this.superVanishIsInvisibleMethod == null) {
            return false;
        }

        try {
            // The static API is invoked with a null receiver. A non-Boolean result or an error
            // counts as not vanished.
            final Object result = this.superVanishIsInvisibleMethod.invoke(null, player);
            return result instanceof Boolean && (Boolean) result;
        } catch (final Throwable throwable) {
            logVanishFailure(throwable);
            return false;
        }
    }

    /**
     * Returns false on a missing hook, non-Boolean result or error; isVanishFiltered then filters
     * the vanished target.
     */
    private boolean canSeeVanished(final Player viewer, final Player target) {
        if (viewer == null || target == null || this.superVanishCanSeeMethod == null) {
            return false;
        }

        try {
            final Object result = this.superVanishCanSeeMethod.invoke(null, viewer, target);
            return result instanceof Boolean && (Boolean) result;
        } catch (final Throwable throwable) {
            logVanishFailure(throwable);
            return false;
        }
    }

    /**
     * Permissive by design: a disabled setting, any missing handle, a non-Boolean result or a
     * reflective error all allow the action. Only an explicit false from the BUILD flag test
     * denies.
     */
    private boolean worldGuardAllows(final Player actor, final Location location) {
        if (!plugin.getConfig().getBoolean("compat.worldguard.enabled", true)) {
            return true;
        }
        if (this.worldGuardCreateQueryMethod == null
            || this.worldGuardQueryTestStateMethod == null
            || this.worldEditAdaptLocationMethod == null
            || this.worldGuardWrapPlayerMethod == null
            || this.worldGuardBuildFlag == null
            || this.worldGuardStateFlagClass == null
            || this.worldGuardRegionContainer == null
            || this.worldGuardPluginInstance == null) {
            return true;
        }

        try {
            // A fresh query is created on every call from the stored region container.
            final Object query = this.worldGuardCreateQueryMethod.invoke(this.worldGuardRegionContainer);
            final Object adaptedLocation = this.worldEditAdaptLocationMethod.invoke(null, location);
            final Object localPlayer = this.worldGuardWrapPlayerMethod.invoke(this.worldGuardPluginInstance, actor);
            // testState takes the flags as a varargs StateFlag array, so reflection needs a real
            // StateFlag[] of length 1 rather than a plain Object.
            final Object flagsArray = Array.newInstance(this.worldGuardStateFlagClass, 1);
            Array.set(flagsArray, 0, this.worldGuardBuildFlag);
            final Object result = this.worldGuardQueryTestStateMethod.invoke(query, adaptedLocation, localPlayer, flagsArray);
            return !(result instanceof Boolean) || (Boolean) result;
        } catch (final Throwable throwable) {
            logWorldGuardFailure(throwable);
            return true;
        }
    }

    /**
     * Unclaimed land (a null area) allows, and so does a non-Boolean result or an error. Only an
     * area that reports the actor as untrusted blocks the action.
     */
    private boolean landsAllows(final Player actor, final Location location) {
        if (!plugin.getConfig().getBoolean("compat.lands.enabled", true)) {
            return true;
        }
        if (this.landsIntegration == null || this.landsGetAreaMethod == null || this.landsAreaIsTrustedMethod == null) {
            return true;
        }

        try {
            final Object area = this.landsGetAreaMethod.invoke(this.landsIntegration, location);
            if (area == null) {
                return true;
            }

            final Object trusted = this.landsAreaIsTrustedMethod.invoke(area, actor.getUniqueId());
            return !(trusted instanceof Boolean) || (Boolean) trusted;
        } catch (final Throwable throwable) {
            logLandsFailure(throwable);
            return true;
        }
    }

    /**
     * Both players must be trusted in the area at the target's location. Unlike landsAllows, this
     * leans toward false: no hook, no area, a non-Boolean answer or an error means not allied.
     */
    private boolean areAlliedByLands(final Player actor, final Player target) {
        if (this.landsIntegration == null || this.landsGetAreaMethod == null || this.landsAreaIsTrustedMethod == null) {
            return false;
        }

        try {
            final Object area = this.landsGetAreaMethod.invoke(this.landsIntegration, target.getLocation());
            if (area == null) {
                return false;
            }

            final Object actorTrusted = this.landsAreaIsTrustedMethod.invoke(area, actor.getUniqueId());
            final Object targetTrusted = this.landsAreaIsTrustedMethod.invoke(area, target.getUniqueId());
            return actorTrusted instanceof Boolean && (Boolean) actorTrusted
                && targetTrusted instanceof Boolean && (Boolean) targetTrusted;
        } catch (final Throwable throwable) {
            logLandsFailure(throwable);
            return false;
        }
    }

    /**
     * Teams are compared with equals, so two null lookups never count as a shared team.
     */
    private boolean sameScoreboardTeam(final Player one, final Player two) {
        final Team oneTeam = findTeam(one);
        final Team twoTeam = findTeam(two);
        return oneTeam != null && twoTeam != null && oneTeam.equals(twoTeam);
    }

    /**
     * The player's own scoreboard is tried first; the server's main scoreboard is consulted only
     * when that yields no team. The scoreboard manager can be null, so it is checked before use.
     */
    private Team findTeam(final Player player) {
        final Team direct = findTeam(player.getScoreboard(), player);
        if (direct != null) {
            return direct;
        }

        if (Bukkit.getScoreboardManager() == null) {
            return null;
        }

        return findTeam(Bukkit.getScoreboardManager().getMainScoreboard(), player);
    }

    /**
     * Entries are looked up by player name first, then by the UUID string.
     */
    private Team findTeam(final Scoreboard scoreboard, final Player player) {
        if (scoreboard == null || player == null) {
            return null;
        }

        final Team byName = scoreboard.getEntryTeam(player.getName());
        if (byName != null) {
            return byName;
        }

        return scoreboard.getEntryTeam(player.getUniqueId().toString());
    }

    /**
     * Each definition has the form "placeholder=value1|value2". The first '=' splits it and must
     * be neither the first nor the last character. A definition is skipped when either side is
     * blank after trimming, or when the placeholder resolves to nothing. Example:
     * "%rel_x%=ally|truce" resolving to " Ally " normalises to "ally", which matches the first
     * candidate. Any single matching definition returns true.
     */
    private boolean matchesRelationalChecks(final List<String> definitions, final Player first, final Player second) {
        if (definitions == null || definitions.isEmpty() || this.placeholderRelationalMethod == null) {
            return false;
        }

        for (final String definition : definitions) {
            if (definition == null || definition.isBlank()) {
                continue;
            }

            final int separator = definition.indexOf('=');
            if (separator <= 0 || separator >= definition.length() - 1) {
                continue;
            }

            final String placeholder = definition.substring(0, separator).trim();
            final String expectedRaw = definition.substring(separator + 1).trim();
            if (placeholder.isBlank() || expectedRaw.isBlank()) {
                continue;
            }

            final String resolved = resolveRelationalPlaceholder(first, second, placeholder);
            if (resolved.isBlank()) {
                continue;
            }

            final String normalizedResolved = normalizeRelationValue(resolved);
            for (final String candidate : expectedRaw.split("\\|")) {
                if (normalizedResolved.equals(normalizeRelationValue(candidate))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A null result or an error becomes "", which the caller skips.
     */
    private String resolveRelationalPlaceholder(final Player first, final Player second, final String placeholder) {
        try {
            final Object result = this.placeholderRelationalMethod.invoke(null, first, second, placeholder);
            return result == null ? "" : String.valueOf(result);
        } catch (final Throwable throwable) {
            logPlaceholderFailure(throwable);
            return "";
        }
    }

    /**
     * The same placeholder is resolved for each player and compared after normalising. For
     * example, "Red" and "red " match. Values that mean "nothing" are skipped, so two players with
     * no team are not paired as allies.
     */
    private boolean matchesSameValueChecks(final List<String> placeholders, final Player first, final Player second) {
        if (placeholders == null || placeholders.isEmpty() || this.placeholderPlayerMethod == null) {
            return false;
        }

        for (final String placeholder : placeholders) {
            if (placeholder == null || placeholder.isBlank()) {
                continue;
            }

            final String firstValue = resolvePlayerPlaceholder(first, placeholder);
            final String secondValue = resolvePlayerPlaceholder(second, placeholder);
            // Skipping empty values before comparing stops two blank or "none" values from
            // counting as equal.
            if (isEmptyRelationValue(firstValue, placeholder) || isEmptyRelationValue(secondValue, placeholder)) {
                continue;
            }

            if (normalizeRelationValue(firstValue).equals(normalizeRelationValue(secondValue))) {
                return true;
            }
        }

        return false;
    }

    private String resolvePlayerPlaceholder(final Player player, final String placeholder) {
        try {
            final Object result = this.placeholderPlayerMethod.invoke(null, player, placeholder);
            return result == null ? "" : String.valueOf(result);
        } catch (final Throwable throwable) {
            logPlaceholderFailure(throwable);
            return "";
        }
    }

    /**
     * A value equal to the placeholder text itself, after normalising, counts as empty; this
     * covers a placeholder that comes back unresolved. The listed words are compared after
     * lower-casing, so "None" and "NO TEAM" are also treated as empty.
     */
    private boolean isEmptyRelationValue(final String value, final String placeholder) {
        final String normalized = normalizeRelationValue(value);
        if (normalized.isBlank() || normalized.equals(normalizeRelationValue(placeholder))) {
            return true;
        }

        return normalized.equals("none")
            || normalized.equals("null")
            || normalized.equals("n/a")
            || normalized.equals("no team")
            || normalized.equals("no clan")
            || normalized.equals("no faction")
            || normalized.equals("no party")
            || normalized.equals("-");
    }

    /**
     * Removes colour codes, trims and lower-cases with the root locale so that comparisons ignore
     * formatting, spacing and case. A null value becomes "". If stripColor returns null, the raw
     * value is used instead.
     */
    private String normalizeRelationValue(final String value) {
        final String stripped = ChatColor.stripColor(value == null ? "" : value);
        return (stripped == null ? (value == null ? "" : value) : stripped).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Only the plugin's presence is checked here, not whether it is enabled. The API methods are
     * static and are later invoked with a null receiver.
     */
    private void hookSuperVanish() {
        if (plugin.getServer().getPluginManager().getPlugin("SuperVanish") == null) {
            return;
        }

        try {
            final Class<?> vanishApiClass = Class.forName("de.myzelyam.api.vanish.VanishAPI");
            this.superVanishCanSeeMethod = vanishApiClass.getMethod("canSee", Player.class, Player.class);
            this.superVanishIsInvisibleMethod = vanishApiClass.getMethod("isInvisible", Player.class);
        } catch (final Throwable throwable) {
            logVanishFailure(throwable);
        }
    }

    /**
     * Both methods are looked up in turn. If the second lookup fails, the first stays bound, so
     * relational checks can work while same-value checks do not.
     */
    private void hookPlaceholderApi() {
        if (!plugin.getConfig().getBoolean("compat.relations.placeholderapi.enabled", true)) {
            return;
        }

        final Plugin papi = plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) {
            return;
        }

        try {
            final Class<?> placeholderApiClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            this.placeholderRelationalMethod = placeholderApiClass.getMethod("setRelationalPlaceholders", Player.class, Player.class, String.class);
            this.placeholderPlayerMethod = placeholderApiClass.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
        } catch (final Throwable throwable) {
            logPlaceholderFailure(throwable);
        }
    }

    /**
     * LandsIntegration.of(plugin) creates the integration object that is stored and used as the
     * receiver for getArea. isTrusted is looked up on the Area class and invoked on each returned
     * area.
     */
    private void hookLands() {
        if (!plugin.getConfig().getBoolean("compat.lands.enabled", true)) {
            return;
        }

        final Plugin lands = plugin.getServer().getPluginManager().getPlugin("Lands");
        if (lands == null || !lands.isEnabled()) {
            return;
        }

        try {
            final Class<?> landsIntegrationClass = Class.forName("me.angeschossen.lands.api.LandsIntegration");
            this.landsIntegration = landsIntegrationClass.getMethod("of", Plugin.class).invoke(null, plugin);
            this.landsGetAreaMethod = landsIntegrationClass.getMethod("getArea", Location.class);

            final Class<?> areaClass = Class.forName("me.angeschossen.lands.api.land.Area");
            this.landsAreaIsTrustedMethod = areaClass.getMethod("isTrusted", UUID.class);
        } catch (final Throwable throwable) {
            logLandsFailure(throwable);
        }
    }

    /**
     * Every handle is built in a local variable and copied to the fields only after all lookups
     * succeed and testState is found, so the WorldGuard fields are either all set or all null. A
     * throwaway query is created only to find its runtime class and locate the three-parameter
     * testState (location, subject, flags).
     */
    private void hookWorldGuard() {
        if (!plugin.getConfig().getBoolean("compat.worldguard.enabled", true)) {
            return;
        }

        final Plugin worldGuard = plugin.getServer().getPluginManager().getPlugin("WorldGuard");
        if (worldGuard == null || !worldGuard.isEnabled()) {
            return;
        }

        try {
            final Class<?> worldGuardClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            final Object worldGuardInstance = worldGuardClass.getMethod("getInstance").invoke(null);
            final Object platform = worldGuardClass.getMethod("getPlatform").invoke(worldGuardInstance);
            final Object regionContainer = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            final Method createQueryMethod = regionContainer.getClass().getMethod("createQuery");
            final Object query = createQueryMethod.invoke(regionContainer);
            final Method queryTestStateMethod = findMethod(query.getClass(), "testState", 3);

            final Class<?> bukkitAdapterClass = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
            final Method adaptLocationMethod = bukkitAdapterClass.getMethod("adapt", Location.class);

            final Class<?> worldGuardPluginClass = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin");
            final Object worldGuardPluginInstance = worldGuardPluginClass.getMethod("inst").invoke(null);
            final Method wrapPlayerMethod = worldGuardPluginClass.getMethod("wrapPlayer", Player.class);

            final Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
            final Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            final Object buildFlag = flagsClass.getField("BUILD").get(null);

            if (queryTestStateMethod == null) {
                return;
            }

            this.worldGuardPluginInstance = worldGuardPluginInstance;
            this.worldGuardRegionContainer = regionContainer;
            this.worldGuardCreateQueryMethod = createQueryMethod;
            this.worldGuardQueryTestStateMethod = queryTestStateMethod;
            this.worldGuardWrapPlayerMethod = wrapPlayerMethod;
            this.worldEditAdaptLocationMethod = adaptLocationMethod;
            this.worldGuardBuildFlag = buildFlag;
            this.worldGuardStateFlagClass = stateFlagClass;
        } catch (final Throwable throwable) {
            logWorldGuardFailure(throwable);
        }
    }

    /**
     * getMethods includes inherited public methods. The first match by name and parameter count is
     * returned, so overloads with the same count cannot be told apart. Returns null when there is
     * no match.
     */
    private Method findMethod(final Class<?> type, final String name, final int parameterCount) {
        for (final Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }

    /**
     * Colour codes written with '&' are translated just before sending; null or blank text sends
     * nothing.
     */
    private void send(final Player player, final String message) {
        if (player == null || message == null || message.isBlank()) {
            return;
        }
        player.sendMessage(color(message));
    }

    /**
     * A missing or blank config value falls back, so config cannot silence a message by setting it
     * empty.
     */
    private String msgOr(final String path, final String fallback) {
        final String value = plugin.getConfig().getString(path);
        return (value == null || value.isBlank()) ? fallback : value;
    }

    /**
     * Values are taken as search/replacement pairs applied in order. An odd trailing value is
     * ignored because the loop needs i + 1 to exist. A null text gives "".
     */
    private String replace(String text, final String... values) {
        if (text == null) {
            return "";
        }

        String out = text;
        for (int i = 0; i + 1 < values.length; i += 2) {
            out = out.replace(values[i], values[i + 1]);
        }
        return out;
    }

    private String color(final String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    /**
     * Each of the four loggers warns at most once until refreshHooks resets its flag.
     */
    private void logWorldGuardFailure(final Throwable throwable) {
        if (this.loggedWorldGuardFailure) {
            return;
        }
        this.loggedWorldGuardFailure = true;
        plugin.getLogger().warning("WorldGuard hook failed, falling back to permissive mode: " + throwable.getMessage());
    }

    private void logLandsFailure(final Throwable throwable) {
        if (this.loggedLandsFailure) {
            return;
        }
        this.loggedLandsFailure = true;
        plugin.getLogger().warning("Lands hook failed, falling back to permissive mode: " + throwable.getMessage());
    }

    private void logPlaceholderFailure(final Throwable throwable) {
        if (this.loggedPlaceholderFailure) {
            return;
        }
        this.loggedPlaceholderFailure = true;
        plugin.getLogger().warning("PlaceholderAPI relational hook failed: " + throwable.getMessage());
    }

    private void logVanishFailure(final Throwable throwable) {
        if (this.loggedVanishFailure) {
            return;
        }
        this.loggedVanishFailure = true;
        plugin.getLogger().warning("SuperVanish hook failed: " + throwable.getMessage());
    }

    /**
     * Config values are matched against these names through valueOf after trimming and
     * upper-casing.
     */
    private enum InteractionMode {
        DISABLED,
        EVERYONE,
        ALLIES_ONLY,
        ENEMIES_ONLY
    }

    /**
     * Selects the mode config path, its default mode and the deny message; the switches over it
     * cover every constant.
     */
    private enum InteractionType {
        REVIVE,
        CARRY,
        LOOT
    }
}
