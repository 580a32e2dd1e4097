// Stand-in for the Paper server API, in memory.
package org.bukkit;

/**
 * Colour codes; the translation and stripping are handed on to bungeecord-chat.
 */
public enum ChatColor {
    BLACK('0');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, textToTranslate);
    }

    public static String stripColor(String input) {
        return net.md_5.bungee.api.ChatColor.stripColor(input);
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
