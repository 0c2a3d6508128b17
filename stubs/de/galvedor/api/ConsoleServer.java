/*
 * Stand-in for the Minecraft server and the addon host: it loads the addon as the host would and
 * plays the server, one typed line from standard input at a time. It is no part of the addon.
 */
package de.galvedor.api;

import de.galvedor.guestbook.GuestbookAddon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Lectern;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/** Konsolen-Server: jede Zeile ist, was ein Spieler oder die Konsole tut. */
public final class ConsoleServer implements AddonContext {

    private static final String HINT = "Zeilen: lectern X Y Z | NAME look|take|break|read X Y Z | NAME grant NODE"
            + " | NAME /BEFEHL ARGS | NAME tab /BEFEHL ARGS   (NAME console ist die Konsole)";

    private record Registered(String permission, CommandExecutor executor) {}

    private record Task(long due, Runnable job) {}

    private record Subscriber(Listener owner, Method method, EventHandler info) {}

    private final File folder;
    private final PrintStream out;
    /**
     * Unlike a real world, this one starts empty on every new server, so blocks placed before a
     * restart are gone and only the data folder carries over.
     */
    private final World world = Bukkit.createWorld("world");
    private final YamlConfiguration config = new YamlConfiguration();
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<String, Registered> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, Sender> senders = new HashMap<>();

    /** Writes the bundled config.yml into the data folder if it is missing, then enables the addon. */
    public ConsoleServer(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        senders.put("console", new Sender("console"));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        File file = new File(folder, "config.yml");
        folder.mkdirs();
        if (!file.exists()) {
            try (InputStream bundled = ConsoleServer.class.getResourceAsStream("/config.yml")) {
                Files.copy(bundled, file.toPath());
            }
        }
        config.load(file);
        GuestbookAddon addon = new GuestbookAddon();
        addon.init(this);
        addon.onEnable();
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File(args.length > 0 ? args[0] : "guestbook-data"), System.out);
        System.out.println(HINT);
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException e) {
                System.out.println("Eingabe abgebrochen: " + e.getMessage());
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();
        // Ein Tick alle 50 ms: erst die faelligen Aufgaben, dann eine getippte Zeile.
        while (true) {
            Optional<String> line = lines.poll(50, TimeUnit.MILLISECONDS);
            server.tick();
            if (line == null) continue;
            if (line.isEmpty()) break;
            server.handle(line.get());
        }
        server.finish();
    }

    /** Runs the tasks that are due. */
    public void tick() {
        // Delays run on wall-clock time and only when tick or finish is called; Bukkit's scheduler
        // counts server ticks, so on a lagging server the same task would run later.
        long now = System.currentTimeMillis();
        List<Runnable> due = new ArrayList<>();
        tasks.removeIf(task -> task.due() <= now && due.add(task.job()));
        due.forEach(Runnable::run);
    }

    /** Waits for the tasks still planned and runs them, then the server may stop. */
    public void finish() throws InterruptedException {
        while (!tasks.isEmpty()) {
            Thread.sleep(50);
            tick();
        }
    }

    /** Carries out one typed line. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        String rest = line.stripLeading().substring(words[0].length()).stripLeading();
        try {
            if (words[0].equals("lectern") && words.length == 4) {
                block(words, 1).setType(Material.LECTERN);
                return;
            }
            Sender sender = senders.computeIfAbsent(words[0], Visitor::new);
            if (rest.startsWith("/") || rest.startsWith("tab /")) {
                command(sender, rest.substring(rest.indexOf('/') + 1), rest.startsWith("tab"));
                return;
            }
            if (words.length == 3 && words[1].equals("grant")) {
                sender.granted.add(words[2]);
                return;
            }
            if (words.length == 5 && sender instanceof Visitor player && act(player, words[1], block(words, 2))) return;
        } catch (NumberFormatException e) {
            // Keine Koordinaten: dann gilt der Hinweis.
        }
        out.println(HINT);
    }

    private Block block(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private boolean act(Visitor player, String verb, Block block) {
        Lectern lectern = block.getState() instanceof Lectern state ? state : null;
        switch (verb) {
            case "look" -> player.target = block;
            case "read" -> show(player.getName(), lectern == null ? null : lectern.getInventory().getItem(0));
            case "take" -> {
                if (lectern == null) return false;
                if (!fire(new PlayerTakeLecternBookEvent(player, lectern))) lectern.getInventory().setItem(0, null);
            }
            case "break" -> {
                if (!fire(new BlockBreakEvent(block, player))) block.setType(Material.AIR);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Name and aliases reach the executor; the command's permission is checked first. */
    private void command(Sender sender, String typed, boolean tab) {
        String[] words = typed.split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        Registered registered = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (registered == null) {
            out.println("Unbekannter Befehl: /" + words[0]);
        } else if (tab) {
            out.println(registered.executor() instanceof TabCompleter completer
                    ? completer.onTabComplete(sender, new Command(), words[0], args) : List.of());
        } else if (!sender.hasPermission(registered.permission())) {
            sender.sendMessage("Dir fehlt die Berechtigung " + registered.permission() + ".");
        } else {
            registered.executor().onCommand(sender, new Command(), words[0], args);
        }
    }

    /** Hands the event to each handler for its type in priority order; true when it ends cancelled. */
    private boolean fire(Event event) {
        List<Subscriber> subscribers = new ArrayList<>();
        for (Listener listener : listeners) {
            // Only public handler methods are found here; Bukkit also registers non-public methods
            // annotated with EventHandler.
            for (Method method : listener.getClass().getMethods()) {
                EventHandler info = method.getAnnotation(EventHandler.class);
                if (info != null && method.getParameterTypes()[0].isInstance(event)) {
                    subscribers.add(new Subscriber(listener, method, info));
                }
            }
        }
        subscribers.sort(Comparator.comparing(subscriber -> subscriber.info().priority()));
        try {
            for (Subscriber subscriber : subscribers) {
                if (event.isCancelled() && subscriber.info().ignoreCancelled()) continue;
                subscriber.method().invoke(subscriber.owner(), event);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // This outcome line is printed by the console server alone; a real server reports nothing
        // when an event fires.
        out.println(event.getClass().getSimpleName() + (event.isCancelled() ? ": abgebrochen" : ": ausgefuehrt"));
        return event.isCancelled();
    }

    private void show(String name, ItemStack book) {
        if (book == null || book.getItemMeta() == null) {
            out.println("[" + name + "] (kein Buch)");
            return;
        }
        BookMeta meta = book.getItemMeta();
        out.println("[" + name + "] Buch \"" + plain(meta.title()) + "\" von " + plain(meta.author()));
        for (int i = 0; i < meta.pages().size(); i++) {
            out.println("--- Seite " + (i + 1) + " ---\n" + plain(meta.pages().get(i)));
        }
    }

    private static String plain(Component text) {
        return ((TextComponent) text).content();
    }

    @Override
    public void registerPermission(String node, boolean everyone) {
        permissions.put(node, everyone);
    }

    @Override
    public void registerCommand(String name, String permission, CommandExecutor executor, String... aliases) {
        Registered registered = new Registered(permission, executor);
        commands.put(name, registered);
        for (String alias : aliases) commands.put(alias, registered);
    }

    @Override
    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void runLater(long ticks, Runnable task) {
        tasks.add(new Task(System.currentTimeMillis() + ticks * 50, task));
    }

    @Override
    public File dataFolder() {
        return folder;
    }

    @Override
    public Logger logger() {
        return logger;
    }

    @Override
    public ConfigurationSection config() {
        return config;
    }

    /** The console or a player; the console holds every node. */
    private class Sender implements CommandSender {

        private final String name;
        private final Set<String> granted = new HashSet<>();

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            return !(this instanceof Player) || granted.contains(node) || permissions.getOrDefault(node, false);
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /** A player, made on the first mention of its name; the same name always gives the same uuid. */
    private final class Visitor extends Sender implements Player {

        private Block target;

        Visitor(String name) {
            super(name);
        }

        @Override
        public UUID getUniqueId() {
            // Derived from the bare name, unlike a real server, which gives online-mode players
            // their account uuid and offline-mode players one hashed from OfflinePlayer: and the
            // name.
            return UUID.nameUUIDFromBytes(getName().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void openBook(ItemStack book) {
            // Prints the pages as text instead of opening the book screen on a client.
            show(getName(), book);
        }

        @Override
        public Block getTargetBlockExact(int range) {
            // The range is ignored: the block last named by a look line is returned, with none of
            // the line-of-sight ray trace that Paper does.
            return target;
        }
    }
}
