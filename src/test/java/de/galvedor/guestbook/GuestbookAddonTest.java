package de.galvedor.guestbook;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvedor.api.ConsoleServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as typed into the console server, on a fresh data folder. */
final class GuestbookAddonTest {

    private static final String ADMIN = "admin grant awd.guestbook.admin";
    private static final String EMPTY = "Noch keine Einträge.";
    private static final String LOCKED = "Das Gästebuch bleibt auf seinem Lesepult.";

    @TempDir
    Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ConsoleServer server;

    /** Cancels every break and take before the addon sees it. */
    public static final class Canceller implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void onBreak(BlockBreakEvent event) {
            event.setCancelled(true);
        }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onTake(PlayerTakeLecternBookEvent event) {
            event.setCancelled(true);
        }
    }

    private void start(String entries) throws IOException {
        if (entries != null) Files.writeString(folder.resolve("entries.yml"), entries);
        server = new ConsoleServer(folder.toFile(), new PrintStream(out, true, UTF_8));
    }

    /** Types the lines, each name granted the use permission; returns all printed since the last call. */
    private String type(String... lines) {
        for (String line : lines) {
            server.handle(line.split(" ")[0] + " grant awd.guestbook.use");
            server.handle(line);
        }
        String said = out.toString(UTF_8);
        out.reset();
        return said;
    }

    private void expect(String text, String... lines) {
        String said = type(lines);
        assertTrue(said.contains(text), said);
    }

    private String file() throws IOException {
        return Files.readString(folder.resolve("entries.yml"));
    }

    /** Puts a folder where entries.yml is, so that every save fails, or takes it away again. */
    private void jam() throws IOException {
        Path path = folder.resolve("entries.yml");
        boolean jammed = Files.isDirectory(path);
        Files.deleteIfExists(path);
        if (!jammed) Files.createDirectory(path);
    }

    /** Places lectern 1 64 1 and makes it the guestbook lectern. */
    private String setLectern() {
        return type("lectern 1 64 1", ADMIN, "admin look 1 64 1", "admin /gb setlectern");
    }

    @Test
    void startRegistersCommandPermissionsAndPutsTheBookLater() throws Exception {
        start("lectern: {world: world, x: 1, y: 64, z: 1}\n");
        server.handle("lectern 1 64 1");
        server.handle("alice /gästebuch");
        expect("[alice] Dir fehlt die Berechtigung awd.guestbook.use.");
        expect("(kein Buch)", "bob read 1 64 1");
        server.finish();
        expect(EMPTY, "bob read 1 64 1");
        expect("Dazu fehlt dir die Berechtigung.", "bob /gb remove 1");
    }

    @Test
    void readShowsEntriesInTheConfiguredFormat() throws Exception {
        Files.writeString(folder.resolve("config.yml"), "title: Buch\nauthor: Wirt\ntimezone: UTC\ndate-format: yyyy-MM-dd\n");
        start("entries: {'3': {uuid: 6384e2b2-184b-3bf5-8ecc-f10ca7a6563c, name: Bob, time: 0, message: Hallo Welt}}\n");
        expect("[alice] Buch \"Buch\" von Wirt\n--- Seite 1 ---\n#3 Bob\n1970-01-01\nHallo Welt\n", "alice /gb");
    }

    @Test
    void signCleansSavesRefreshesTheLecternAndAllowsOneEntry() throws Exception {
        start(null);
        setLectern();
        assertEquals("[alice] §6[Gästebuch]§r §aDanke! Du bist Eintrag #1.\n", type("alice /gb add  Hal\u0007lo \t §aWelt "));
        assertTrue(file().contains("name: alice\n    time: ") && file().contains("message: Hallo aWelt"));
        expect("#1 alice", "bob read 1 64 1");
        expect("als Eintrag #1.", "alice /gb add nochmal");
    }

    @Test
    void signObeysLengthAndRequireMessageAndAnEmptyTextIsSilent() throws Exception {
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8);
        Files.writeString(folder.resolve("config.yml"), config.replace("max-message-length: 100", "max-message-length: 5")
                .replace("require-message: false", "require-message: true").replaceAll("added: .*", "added: ''"));
        start(null);
        expect("Bitte schreib eine Nachricht dazu.", "alice /gb add  §§ ");
        expect("höchstens 5 Zeichen.", "alice /gb add abcdef");
        assertEquals("", type("alice /gb add  a  b   c "));
        assertTrue(file().contains("message: a b c"));
    }

    @Test
    void removeChecksSavesRefreshesAndNeverReusesTheNumber() throws Exception {
        start(null);
        setLectern();
        type("alice /gb add", "bob /gb add");
        expect("Dazu fehlt dir die Berechtigung.", "bob /gb remove 1");
        expect("/guestbook [add", "console /gb remove");
        expect("Kein Eintrag gefunden: #9", "console /gb remove #9");
        expect("Eintrag #2 (bob) gelöscht.\n[INFO] console hat den Gaestebuch-Eintrag #2", "console /gb remove BOB");
        assertFalse(file().contains("bob") || type("x read 1 64 1").contains("bob"));
        jam();
        type("console /gb remove 1", "dave /gb add");
        jam();
        expect("Eintrag #3.", "carol /gb add");
        assertTrue(file().contains("alice"));
    }

    @Test
    void setLecternNeedsAnEmptyLecternInSight() throws Exception {
        start(null);
        expect("Schau auf ein Lesepult", ADMIN, "admin look 3 64 3", "admin /gb setlectern");
        assertTrue(setLectern().contains("Das ist jetzt das Gästebuch-Lesepult."));
        assertTrue(file().contains("lectern:\n  world: world\n  x: 1\n  y: 64\n  z: 1"));
        expect(EMPTY, "bob read 1 64 1");
        jam();
        expect("BlockBreakEvent: ausgefuehrt", "lectern 2 64 2", "admin look 2 64 2", "admin /gb setlectern", "bob break 2 64 2");
        jam();
        expect("schon ein anderes Buch", "admin /gb removelectern", "admin look 1 64 1", "admin /gb setlectern");
    }

    @Test
    void removeLecternClearsThePositionAndKeepsTheBook() throws Exception {
        start(null);
        expect("kein Gästebuch-Lesepult gesetzt", ADMIN, "admin /gb removelectern");
        setLectern();
        jam();
        expect("TakeLecternBookEvent: abgebrochen", "admin /gb removelectern", "bob take 1 64 1");
        jam();
        expect("kein Gästebuch-Pult mehr", "admin /gb removelectern");
        assertFalse(file().contains("lectern"));
        expect(EMPTY, "bob read 1 64 1");
        expect("PlayerTakeLecternBookEvent: ausgefuehrt", "bob take 1 64 1");
    }

    @Test
    void protectionCancelsTakeAndBreakOnlyAtTheGuestbookLectern() throws Exception {
        start(null);
        setLectern();
        expect(LOCKED + "\nPlayerTakeLecternBookEvent: abgebrochen", "bob take 1 64 1");
        expect(LOCKED + "\nBlockBreakEvent: abgebrochen", "bob break 1 64 1");
        expect("BlockBreakEvent: ausgefuehrt", "lectern 2 64 2", "bob break 2 64 2");
        expect(EMPTY, "bob read 1 64 1");
        // An already cancelled break is passed over in silence; a cancelled take is still answered.
        server.registerListener(new Canceller());
        assertEquals("BlockBreakEvent: abgebrochen\n", type("bob break 1 64 1"));
        expect(LOCKED, "bob take 1 64 1");
    }

    @Test
    void tabCompletionOffersAdminSubcommandsOnlyToAdmins() throws Exception {
        start(null);
        assertEquals("[add]\n", type("alice tab /gb "));
        assertEquals("[remove, removelectern]\n", type(ADMIN, "admin tab /gb RE"));
        expect("Das geht nur im Spiel.", "console /gb");
        expect("/guestbook [add", "alice /gb foo");
    }

    @Test
    void fileKeepsEntriesCounterAndLecternAcrossRestarts() throws Exception {
        start(null);
        setLectern();
        type("alice /gb add", "bob /gb add", "console /gb remove 2");
        start(null);
        expect("als Eintrag #1.", "alice /gb add");
        expect("Eintrag #3.", "carol /gb add");
        server.finish();
        expect("[WARNING] Das Gaestebuch-Lesepult gibt es nicht mehr.");
        expect("Das Gästebuch-Lesepult gibt es nicht mehr.", "console /gb remove 3");
    }

    @Test
    void brokenEntryIsSkippedAndAnUnreadableFileIsNeverWritten() throws Exception {
        start("entries: {x: {uuid: a}, '2': {uuid: kaputt}, '5': {uuid: 6384e2b2-184b-3bf5-8ecc-f10ca7a6563c}}\n");
        expect("Eintrag 2 in entries.yml uebersprungen.");
        expect("#5 ?", "alice /gb");
        start("entries: [1, 2\n");
        expect("[SEVERE] entries.yml nicht lesbar");
        expect("nicht gespeichert werden", "bob /gb add");
        assertTrue(setLectern().contains("nicht gespeichert werden"));
        assertEquals("entries: [1, 2\n", file());
    }
}
