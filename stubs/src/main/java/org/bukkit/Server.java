// Stand-in for the Paper server API, in memory.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * An in-memory server with one world. Players join by name, keep their state while offline, as
 * their player file would, and time passes only through tick or tickInRealTime.
 */
public class Server {

    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final World world = new World("world");
    /**
     * Everyone who ever joined, online or not, by id.
     */
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * A returning name gets the same player back, with the state it left with; a new one
     * appears at the spawn point, 0 64 0.
     */
    public Player join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        Player player = players.computeIfAbsent(id, ignored -> new Player(name, id, new Location(world, 0.5, 64, 0.5)));
        player.join();
        return player;
    }

    public Player getPlayer(UUID id) {
        Player player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName(), command);
        commands.put(command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":" + command.getName(), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A console command fires ServerCommandEvent first. An unknown command answers as a server
     * does.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine;
        if (sender == console) {
            ServerCommandEvent event = new ServerCommandEvent(sender, line);
            pluginManager.callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
            line = event.getCommand();
        }
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    /**
     * Every boss bar made so far, so a caller can read which ones a player is shown.
     */
    public List<BossBar> getBossBars() {
        return bossBars;
    }

    /**
     * Runs one tick at once.
     */
    public void tick() {
        scheduler.tick();
    }

    /**
     * Runs the given number of ticks, one every 50 ms of real time, as a running server does.
     */
    public void tickInRealTime(int ticks) throws InterruptedException {
        long next = System.currentTimeMillis();
        for (int i = 0; i < ticks; i++) {
            next += 50L;
            Thread.sleep(Math.max(0L, next - System.currentTimeMillis()));
            tick();
        }
    }
}
