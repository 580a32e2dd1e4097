// Example run on the stand-in for the Paper server API: it plays the server's part only.
package example;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.plugin.Plugin;

/**
 * Loads the built plug-in jar through its plugin.yml, as a server would. Two players join, Alex
 * falls to his death and is downed, Sam sneaks beside him until he is revived, and the plug-in is
 * disabled. After each step it prints what each player saw and their health.
 */
public final class ReviveExample {

    /**
     * How many chat lines and action-bar texts of each player were printed already.
     */
    private static final Map<Player, int[]> PRINTED = new HashMap<>();

    private ReviveExample() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(Files.createTempDirectory("simplerevive-example").toFile());
        Plugin plugin = server.getPluginManager().loadPlugin(new File(args[0]));
        server.getPluginManager().enablePlugin(plugin);

        Player alex = server.join("Alex");
        Player sam = server.join("Sam");
        sam.teleport(alex.getLocation().add(1.5, 0, 0));
        server.tick();

        step(server, "Alex falls 30 blocks", () -> alex.damage(30.0, DamageCause.FALL), alex, sam);
        server.tickInRealTime(20);
        step(server, "One second later", () -> { }, alex, sam);
        step(server, "Sam sneaks beside Alex", () -> sam.sneak(true), alex, sam);
        for (int second = 1; second <= 6 && alex.getHealth() <= 1.0; second++) {
            server.tickInRealTime(20);
            step(server, "Sam has sneaked for " + second + " s", () -> { }, alex, sam);
        }
        sam.sneak(false);
        step(server, "The plug-in is disabled", () -> server.getPluginManager().disablePlugin(plugin), alex, sam);
    }

    private static void step(Server server, String title, Runnable action, Player... players) {
        action.run();
        System.out.println("== " + title);
        for (Player player : players) {
            int[] printed = PRINTED.computeIfAbsent(player, ignored -> new int[2]);
            System.out.printf(Locale.ROOT, "  %s: health %.1f%n", player.getName(), player.getHealth());
            List<String> chat = player.getChatLog();
            chat.subList(printed[0], chat.size()).forEach(line -> System.out.println("    chat:       " + plain(line)));
            List<String> actionBar = player.getActionBarLog();
            if (actionBar.size() > printed[1]) {
                System.out.println("    action bar: " + plain(actionBar.get(actionBar.size() - 1)));
            }
            printed[0] = chat.size();
            printed[1] = actionBar.size();
            for (BossBar bar : server.getBossBars()) {
                if (bar.getPlayers().contains(player)) {
                    System.out.printf(Locale.ROOT, "    boss bar:   %s [%s %.0f%%]%n", plain(bar.getTitle()), bar.getColor(), bar.getProgress() * 100);
                }
            }
        }
    }

    private static String plain(String text) {
        return ChatColor.stripColor(text);
    }
}
