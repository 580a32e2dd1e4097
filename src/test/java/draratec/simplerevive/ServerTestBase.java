package draratec.simplerevive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in on the stand-in server as the start does: the server loads it from
 * target/classes through plugin.yml, and Alex and Sam join at the spawn point.
 */
abstract class ServerTestBase {

    @TempDir
    File folder;
    Server server;
    Plugin plugin;
    Player alex;
    Player sam;

    /**
     * Starts with config.yml changed by the path and value pairs.
     */
    void start(Object... settings) throws Exception {
        server = new Server(folder);
        Files.createDirectories(configFile().getParentFile().toPath());
        Files.copy(Path.of("target/classes/config.yml"), configFile().toPath());
        configure(settings);
        plugin = server.getPluginManager().loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugin(plugin);
        alex = server.join("Alex");
        sam = server.join("Sam");
        server.tick();
    }

    /**
     * Changes config.yml, then reloads it from the console with /simplerevive reload.
     */
    void reconfigure(Object... settings) throws Exception {
        configure(settings);
        server.dispatchCommand(server.getConsoleSender(), "simplerevive reload");
    }

    void configure(Object... settings) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile());
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(configFile());
    }

    private File configFile() {
        return new File(folder, "SimpleRevive/config.yml");
    }

    void down(Player player) {
        player.damage(100.0, DamageCause.FALL);
    }

    static boolean isDowned(Player player) {
        return player.getPose() == Pose.SWIMMING;
    }

    static String lastChat(Player player) {
        List<String> log = player.getChatLog();
        return log.isEmpty() ? "" : ChatColor.stripColor(log.get(log.size() - 1));
    }

    static String lastActionBar(Player player) {
        List<String> log = player.getActionBarLog();
        return log.isEmpty() ? "" : ChatColor.stripColor(log.get(log.size() - 1));
    }

    /**
     * The boss bar that the player is shown, or null.
     */
    BossBar bossBarOf(Player player) {
        return server.getBossBars().stream().filter(bar -> bar.getPlayers().contains(player)).findFirst().orElse(null);
    }

    <T extends Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }
}
