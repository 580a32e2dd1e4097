// Stand-in for PlaceholderAPI, in memory: the members that SimpleReviveCompat looks up.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Replaces the placeholders that a caller registered, such as "%team%" or "%rel_relation%", each
 * computed from the player or players given. Unknown placeholders stay as typed.
 */
public final class PlaceholderAPI {

    private static final Map<String, Function<OfflinePlayer, String>> PLACEHOLDERS = new ConcurrentHashMap<>();
    private static final Map<String, BiFunction<Player, Player, String>> RELATIONAL = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static void register(String placeholder, Function<OfflinePlayer, String> value) {
        PLACEHOLDERS.put(placeholder, value);
    }

    public static void registerRelational(String placeholder, BiFunction<Player, Player, String> value) {
        RELATIONAL.put(placeholder, value);
    }

    public static void unregisterAll() {
        PLACEHOLDERS.clear();
        RELATIONAL.clear();
    }

    /**
     * Swaps each registered string in literally, unlike PlaceholderAPI, which parses
     * %identifier_params% tokens and passes the params to the matching expansion.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        String out = text;
        for (Map.Entry<String, Function<OfflinePlayer, String>> entry : PLACEHOLDERS.entrySet()) {
            if (out.contains(entry.getKey())) {
                out = out.replace(entry.getKey(), entry.getValue().apply(player));
            }
        }
        return out;
    }

    public static String setRelationalPlaceholders(Player one, Player two, String text) {
        String out = text;
        for (Map.Entry<String, BiFunction<Player, Player, String>> entry : RELATIONAL.entrySet()) {
            if (out.contains(entry.getKey())) {
                out = out.replace(entry.getKey(), entry.getValue().apply(one, two));
            }
        }
        return out;
    }
}
