/*
 * Runs a guestbook in which each player may add one entry. Entries are kept in an in-memory list
 * and in a YAML tree that is written to entries.yml in the addon's data folder. Commands change
 * the YAML tree and save it, and only then update the list. After that, updateLectern rebuilds the
 * written book through GuestbookLogic and puts it on the one lectern whose world and coordinates
 * are stored under "lectern". Two event handlers stop players from taking the book from that
 * lectern or breaking it. If the file could not be read, every write path stops before saving.
 */
package de.galvedor.guestbook;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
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
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Gaestebuch: Besucher schreiben ein Buch voll, es wandert auf ein Lesepult.
 * Jeder Besucher darf genau einmal eintragen. Admins koennen Eintraege loeschen
 * und ein Lesepult als "das" Gaestebuch-Pult bestimmen. Eintraege liegen in der
 * entries.yml des Addons, nicht in Minecrafts Buchformat.
 */
public final class GuestbookAddon extends AwdAddon implements Listener, CommandExecutor, TabCompleter {

    /**
     * Permission for the command itself. It is passed to registerCommand.
     */
    private static final String USE = "awd.guestbook.use";
    /**
     * Required for remove, setlectern and removelectern. It also decides which of these
     * subcommands tab completion offers.
     */
    private static final String ADMIN = "awd.guestbook.admin";

    /**
     * Holds the loaded entries in file order. add and remove change it only after their save has
     * succeeded.
     */
    private final List<GuestbookLogic.Entry> entries = new ArrayList<>();
    /**
     * Holds the whole file: entries.<number>.uuid/name/time/message, the counter "next", and
     * lectern.world/x/y/z. save() always writes it as a whole.
     */
    private final YamlConfiguration data = new YamlConfiguration();
    /** Falsch, wenn entries.yml nicht gelesen werden konnte; dann wird nichts gespeichert. */
    private boolean readable = true;

    @Override
    public void onEnable() {
        AddonContext ctx = ctx();
        ctx.registerPermission(USE, false);
        ctx.registerPermission(ADMIN, false);
        load();
        ctx.registerCommand("guestbook", USE, this, "gaestebuch", "gästebuch", "gb");
        ctx.registerListener(this);
        // Kurz nach dem Start das Buch aufs Pult legen, ohne jemanden zu benachrichtigen.
        ctx.runLater(40L, () -> updateLectern(null));
    }

    private File file() {
        return new File(ctx().dataFolder(), "entries.yml");
    }

    private void load() {
        // A missing file is not an error. The list stays empty, readable stays true, and the first
        // successful save creates the file.
        if (!file().isFile()) return;
        try {
            data.load(file());
        } catch (Exception e) {
            readable = false; // Eine unlesbare Datei wird nicht ueberschrieben
            ctx().logger().severe("entries.yml nicht lesbar, es wird nichts geaendert: " + e.getMessage());
            return;
        }
        // Each key below "entries" is an entry number. The nested values are read with defaults.
        ConfigurationSection section = data.getConfigurationSection("entries");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            try {
                // Only this one entry is skipped in either of two cases. One is a non-numeric key,
                // since NumberFormatException is an IllegalArgumentException. The other is a
                // missing or malformed uuid, which makes UUID.fromString throw.
                entries.add(new GuestbookLogic.Entry(
                        Integer.parseInt(key),
                        UUID.fromString(section.getString(key + ".uuid", "")),
                        section.getString(key + ".name", "?"),
                        section.getLong(key + ".time"),
                        section.getString(key + ".message", "")));
            } catch (IllegalArgumentException e) {
                ctx().logger().warning("Eintrag " + key + " in entries.yml uebersprungen.");
            }
        }
    }

    private boolean save() {
        // Returns false without writing when the file was unreadable, so callers handle this case
        // like a failed write.
        if (!readable) return false;
        try {
            data.save(file());
            return true;
        } catch (IOException e) {
            ctx().logger().warning("entries.yml nicht speicherbar: " + e.getMessage());
            return false;
        }
    }

    /** Nachricht aus der addon-eigenen Sprache, mit Ersetzungen. */
    private void say(CommandSender to, String key, String... pairs) {
        // The text comes from messages.<key> in the addon config.
        String text = ctx().config().getString("messages." + key, "");
        if (text.isEmpty()) return; // Eine leere Nachricht schweigt
        text = text.replace("{prefix}", ctx().config().getString("messages.prefix", ""));
        // pairs alternates placeholder names and values. For example, say(p, "added", "number",
        // "7") turns {number} into 7. A trailing unpaired element is ignored because of the i + 1
        // bound. {prefix} is replaced first, so placeholders inside the prefix are filled as well.
        for (int i = 0; i + 1 < pairs.length; i += 2) text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        // &-style colour codes are translated only after all replacements are done.
        to.sendMessage(ChatColor.translateAlternateColorCodes('&', text));
    }

    /** Baut das aktuelle Gaestebuch als geschriebenes Buch. */
    private ItemStack book() {
        ZoneId zone;
        DateTimeFormatter format;
        // A bad timezone throws DateTimeException and a bad pattern throws
        // IllegalArgumentException. Either one makes both values fall back to their defaults, not
        // only the broken one.
        try {
            zone = ZoneId.of(ctx().config().getString("timezone", "Europe/Berlin"));
            format = DateTimeFormatter.ofPattern(ctx().config().getString("date-format", "dd.MM.yyyy HH:mm"));
        } catch (RuntimeException e) {
            ctx().logger().warning("timezone oder date-format ungueltig, es gilt der Standard.");
            zone = ZoneId.of("Europe/Berlin");
            format = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
        }

        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) item.getItemMeta();
        meta.title(Component.text(ctx().config().getString("title", "Gästebuch")));
        meta.author(Component.text(ctx().config().getString("author", "Server")));
        // Each page string from GuestbookLogic becomes one book page. The book is rebuilt from the
        // list on every call.
        for (String page : GuestbookLogic.pages(entries, zone, format)) {
            meta.addPages(Component.text(page));
        }
        item.setItemMeta(meta);
        return item;
    }

    private boolean isGuestbook(Block block) {
        // Compares the block with the stored world name and x, y, z. With no lectern stored it
        // returns false for every block, so the protections then never apply.
        return block != null && data.contains("lectern.world")
                && block.getWorld().getName().equals(data.getString("lectern.world"))
                && block.getX() == data.getInt("lectern.x")
                && block.getY() == data.getInt("lectern.y")
                && block.getZ() == data.getInt("lectern.z");
    }

    /** Legt das aktuelle Gaestebuch aufs Gaestebuch-Pult. Ohne Pult: nichts tun; ist es weg, melden. */
    private void updateLectern(CommandSender notify) {
        if (!readable || !data.contains("lectern.world")) return;
        World world = Bukkit.getWorld(data.getString("lectern.world", ""));
        // An unknown or unloaded world gives a null World, and a block that is no longer a lectern
        // also counts as missing. In both cases it only reports, and the stored position is kept.
        Block block = world == null ? null
                : world.getBlockAt(data.getInt("lectern.x"), data.getInt("lectern.y"), data.getInt("lectern.z"));
        if (block == null || !(block.getState() instanceof Lectern lectern)) {
            ctx().logger().warning("Das Gaestebuch-Lesepult gibt es nicht mehr.");
            // Callers pass null at startup and after add, so only remove and setlectern tell the
            // sender.
            if (notify != null) say(notify, "lectern-missing");
            return;
        }
        // Slot 0 holds the lectern's book. Whatever lies there is replaced by the freshly built
        // book.
        lectern.getInventory().setItem(0, book());
    }

    /** Das Gaestebuch darf nicht vom Pult genommen werden. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTake(PlayerTakeLecternBookEvent event) {
        // Runs at HIGHEST without ignoreCancelled. The take is blocked and the player is told even
        // if another handler has already cancelled it.
        if (!isGuestbook(event.getLectern().getBlock())) return;
        event.setCancelled(true);
        say(event.getPlayer(), "lectern-locked");
    }

    /** Das Gaestebuch darf nicht abgebaut werden. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Because of ignoreCancelled, breaks that are already cancelled are skipped, so the
        // message is sent only for breaks that would otherwise happen.
        if (!isGuestbook(event.getBlock())) return;
        event.setCancelled(true);
        say(event.getPlayer(), "lectern-locked");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Subcommands are matched case-insensitively. With no argument, the player only sees the
        // book.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("remove")) { // Admins duerfen aus der Konsole
            remove(sender, args);
            return true;
        }
        // Every other path needs a Player: for opening the book, for the entry's uuid and name,
        // and for the block being looked at.
        if (!(sender instanceof Player player)) {
            say(sender, "only-players");
            return true;
        }
        switch (sub) {
            case "" -> player.openBook(book());
            case "add" -> add(player, args);
            case "setlectern" -> setLectern(player);
            case "removelectern" -> removeLectern(player);
            default -> say(player, "usage");
        }
        return true;
    }

    private void add(Player player, String[] args) {
        // Allows one entry per uuid. This check runs first, so a returning player is told their
        // existing number even while the file is unreadable.
        for (GuestbookLogic.Entry existing : entries) {
            if (existing.uuid().equals(player.getUniqueId())) {
                say(player, "already", "number", String.valueOf(existing.number()));
                return;
            }
        }
        if (!readable) { // Ohne lesbare Datei wird nichts gespeichert
            say(player, "save-failed");
            return;
        }
        // All words after "add" form the message. Without any words it is empty.
        String message = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "";
        message = message.replaceAll("\\s+", " ").trim().replaceAll("[§\\p{Cntrl}]", ""); // Farbcodes und Steuerzeichen entfernen
        // Cleaning happens before this check, so "  hi   there  " counts as 8 characters. Negative
        // config values become 0, and with 0 any non-empty message is too long.
        int max = Math.max(0, ctx().config().getInt("max-message-length", 100));
        if (message.length() > max) {
            say(player, "too-long", "max", String.valueOf(max));
            return;
        }
        // An empty message is allowed unless require-message is set.
        if (message.isEmpty() && ctx().config().getBoolean("require-message", false)) {
            say(player, "message-required");
            return;
        }

        // Feeds in both the stored counter and the highest present number, so removing the newest
        // entries does not make their numbers free again.
        int number = GuestbookLogic.nextNumber(data.getInt("next", 1), entries);
        // Erst speichern, dann merken: Scheitert das Speichern, kommt der Eintrag nicht in die Liste.
        GuestbookLogic.Entry entry = new GuestbookLogic.Entry(number, player.getUniqueId(), player.getName(),
                System.currentTimeMillis(), message);
        data.set("entries." + number + ".uuid", entry.uuid().toString());
        data.set("entries." + number + ".name", entry.name());
        data.set("entries." + number + ".time", entry.time());
        // An empty message is not written. load then reads it back as the default empty string.
        if (!message.isEmpty()) data.set("entries." + number + ".message", message);
        // The counter is stored in the same save as the entry.
        Object next = data.get("next");
        data.set("next", number + 1);
        if (!save()) {
            data.set("entries." + number, null); // Nicht auf der Platte, nicht im Speicher
            data.set("next", next);
            say(player, "save-failed");
            return;
        }
        entries.add(entry);
        // Passing null refreshes the lectern silently. A missing lectern is only logged.
        updateLectern(null);
        say(player, "added", "number", String.valueOf(number));
    }

    private void remove(CommandSender sender, String[] args) {
        if (!sender.hasPermission(ADMIN)) {
            say(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            say(sender, "usage");
            return;
        }
        // Accepts a number with or without a leading # (so #12 and 12 both match entry 12), or a
        // player name in any case.
        String query = args[1].startsWith("#") ? args[1].substring(1) : args[1];
        // findFirst takes the first match in list order, so a name shared by several entries
        // removes one entry per call.
        GuestbookLogic.Entry victim = entries.stream()
                .filter(entry -> String.valueOf(entry.number()).equals(query) || entry.name().equalsIgnoreCase(query))
                .findFirst().orElse(null);
        if (victim == null) {
            say(sender, "not-found", "query", args[1]);
            return;
        }
        Object old = data.get("entries." + victim.number());
        data.set("entries." + victim.number(), null);
        if (!save()) {
            data.set("entries." + victim.number(), old); // Nicht gespeichert: bleibt im Baum
            say(sender, "save-failed");
            return;
        }
        // The in-memory list drops the entry only after the save succeeded.
        entries.remove(victim);
        // sender is passed so that an admin is told if the lectern has gone missing.
        updateLectern(sender);
        say(sender, "removed", "number", String.valueOf(victim.number()), "name", victim.name());
        ctx().logger().info(sender.getName() + " hat den Gaestebuch-Eintrag #" + victim.number()
                + " (" + victim.name() + ") geloescht.");
    }

    private void setLectern(Player player) {
        if (!player.hasPermission(ADMIN)) {
            say(player, "no-permission");
            return;
        }
        // Looks at most 5 blocks ahead.
        Block target = player.getTargetBlockExact(5);
        if (target == null || !(target.getState() instanceof Lectern lectern)) {
            say(player, "look-at-lectern");
            return;
        }
        // Ist das Pult belegt, wuerde dessen Buch ueberschrieben und verschwinden.
        ItemStack on = lectern.getInventory().getItem(0);
        // A lectern that already holds the guestbook may be chosen again, so running setlectern
        // twice on the same lectern works.
        if (on != null && !on.getType().isAir() && !isGuestbook(target)) {
            say(player, "lectern-occupied");
            return;
        }
        // Replaces any earlier position. The old lectern keeps its book but is no longer
        // protected. The old position is set aside whole, so that a failed save puts it back.
        Object old = data.get("lectern");
        data.set("lectern", null);
        data.set("lectern.world", target.getWorld().getName());
        data.set("lectern.x", target.getX());
        data.set("lectern.y", target.getY());
        data.set("lectern.z", target.getZ());
        if (!save()) {
            data.set("lectern", old);
            say(player, "save-failed");
            return;
        }
        // The book is placed only after the new position is on disk.
        updateLectern(player);
        say(player, "lectern-set");
    }

    private void removeLectern(Player player) {
        if (!player.hasPermission(ADMIN)) {
            say(player, "no-permission");
            return;
        }
        if (!data.contains("lectern.world")) {
            say(player, "lectern-none");
            return;
        }
        // Clears the world and coordinates at once, which makes isGuestbook false for every block.
        // The book stays on the lectern.
        Object old = data.get("lectern");
        data.set("lectern", null);
        if (!save()) {
            data.set("lectern", old);
            say(player, "save-failed");
            return;
        }
        say(player, "lectern-removed");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed.
        if (args.length != 1) return List.of();
        List<String> subs = new ArrayList<>(List.of("add"));
        if (sender.hasPermission(ADMIN)) subs.addAll(List.of("remove", "setlectern", "removelectern"));
        // Keeps only the options that start with what was typed. For example, "re" leaves remove
        // and removelectern for admins.
        subs.removeIf(sub -> !sub.startsWith(args[0].toLowerCase(Locale.ROOT)));
        return subs;
    }
}
