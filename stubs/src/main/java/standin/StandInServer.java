// Stand-in for a Spigot server (no Minecraft server can be had here): loads plugin jars as Spigot does
// (plugin.yml, main class, data folder plugins/<name>/, onEnable; onDisable on "stop"), runs the scheduler,
// has Essentials' economy and the VPC wallet's commands, starts the VPC UserAPI stand-in, and reads
// standard input, a line each:
//   <player> /<command line>                 the player types it in chat (joining first if new)
//   console /<command line>                  the console runs it
//   <player> sign <x> <y> <z> <FACE> <l0>|<l1>|<l2>|<l3>   places a wall sign, fires SignChangeEvent
//   <player> chest <x> <y> <z> <MATERIAL> <amount>         a chest there holding the items
//   <player> click <x> <y> <z> <FACE>        right-clicks that face of the block
//   <player> tab <command line>              the completions offered
//   <player> inv | look <x> <y> <z>          the player's inventory; a sign's lines or a container's items
//   stop
// Usage: java -jar stand-in-server.jar [--api-port=8010] <plugin.jar>... [<vpc account>:<token>:<balance>]...
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final BukkitScheduler scheduler = new BukkitScheduler(mainThread);
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final StandInSender console = new StandInSender("console");
    private final Essentials essentials = new Essentials();
    private final VpcUserApi vpc;

    private StandInServer(int apiPort, List<String> accounts) throws Exception {
        vpc = new VpcUserApi(apiPort, accounts);
    }

    public static void main(String[] args) throws Exception {
        int apiPort = 8010;
        List<String> jars = new ArrayList<>(), accounts = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--api-port=")) apiPort = Integer.parseInt(arg.substring("--api-port=".length()));
            else if (arg.endsWith(".jar")) jars.add(arg);
            else accounts.add(arg);
        }
        StandInServer server = new StandInServer(apiPort, accounts);
        Bukkit.setServer(server);
        for (String jar : jars) {
            server.onMain(() -> {
                JavaPlugin plugin = new PluginClassLoader(new File(jar)).getPlugin();
                server.plugins.add(plugin);
                // onEnable is called directly, skipping Bukkit's enabling step, which also fires a
                // PluginEnableEvent.
                plugin.onEnable();
                return null;
            });
        }
        print("[server] Done: " + jars.size() + " plugin(s) enabled, VPC UserAPI on 127.0.0.1:" + apiPort);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String typed = line.stripLeading().replace("\r", "");
            try {
                server.onMain(() -> {
                    server.handle(typed);
                    return null;
                });
            } catch (Exception e) {
                print("[server] Error in \"" + typed + "\": " + (e.getCause() == null ? e : e.getCause()));
            }
        }
        server.onMain(() -> {
            // Only onDisable runs; Bukkit's disabling also cancels the plugin's scheduled tasks
            // and unregisters its listeners.
            server.plugins.forEach(JavaPlugin::onDisable);
            return null;
        });
        print("[server] Stopped");
        System.exit(0);
    }

    static synchronized void print(String line) {
        OUT.println(line);
    }

    private void onMain(Callable<Void> task) throws Exception {
        mainThread.submit(task).get();
    }

    private void handle(String line) {
        if (line.isBlank()) return;
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("console")) {
            dispatchCommand(console, rest.substring(1));
            return;
        }
        Player player = players.computeIfAbsent(words[0], StandInSender.StandInPlayer::new);
        if (rest.startsWith("/")) {
            dispatchCommand(player, rest.substring(1));
            return;
        }
        String[] a = rest.split(" ", 6);
        switch (a[0]) {
            case "sign" -> {
                String[] lines = Arrays.copyOf(a[5].split("\\|", -1), 4);
                for (int i = 0; i < 4; i++) if (lines[i] == null) lines[i] = "";
                pluginManager.callEvent(new SignChangeEvent(lines));
                blockAt(a).place(Material.WALL_SIGN, new Sign(lines));
            }
            case "chest" -> {
                Block block = blockAt(a);
                Container chest = block.getState() instanceof Container c ? c : new Container();
                chest.getInventory().setContents(new ItemStack(Material.valueOf(a[4]), Integer.parseInt(a[5])));
                block.place(Material.CHEST, chest);
            }
            case "click" -> pluginManager.callEvent(
                    new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, blockAt(a), BlockFace.valueOf(a[4])));
            case "tab" -> {
                String[] typed = rest.substring("tab /".length()).split(" ", -1);
                PluginCommand command = command(typed[0]);
                List<String> offered = command == null ? null
                        : command.tabComplete(player, typed[0], Arrays.copyOfRange(typed, 1, typed.length));
                player.sendMessage("tab: " + (offered == null ? "" : String.join(", ", offered)));
            }
            case "inv" -> player.sendMessage("inv: " + items(player.getInventory()));
            case "look" -> {
                Block block = blockAt(a);
                if (block.getState() instanceof Sign sign) {
                    player.sendMessage("look: " + Arrays.stream(new int[]{0, 1, 2, 3})
                            .mapToObj(i -> ChatColor.stripColor(sign.getLine(i))).collect(Collectors.joining(" | ")));
                } else if (block.getState() instanceof Container chest) {
                    player.sendMessage("look: " + items(chest.getInventory()));
                } else {
                    player.sendMessage("look: " + block.getType());
                }
            }
            default -> print("[server] Unknown line: " + line);
        }
    }

    private Block blockAt(String[] a) {
        return world.getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    private static String items(Inventory inventory) {
        return Arrays.stream(inventory.getContents()).filter(item -> item != null)
                .map(ItemStack::toString).collect(Collectors.joining(", "));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getCommand(label) != null) return plugin.getCommand(label);
        }
        return null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (label) {
            // These four labels are answered here before any plugin command is looked up, so a
            // plugin command with the same label is never reached.
            case "eco", "baltop", "balance" -> essentials.onCommand(sender, label, args);
            case "vpc" -> vpc.onCommand(sender, args);
            default -> {
                PluginCommand command = command(label);
                if (command == null) {
                    sender.sendMessage("Unknown command: /" + label);
                    return false;
                }
                return command.execute(sender, label, args);
            }
        }
        return true;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Exact, case-sensitive lookup; CraftBukkit's getPlayer also matches a case-insensitive prefix
     * of an online player's name.
     */
    @Override
    public Player getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }
}
