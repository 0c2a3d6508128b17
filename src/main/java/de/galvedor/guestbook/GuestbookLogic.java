/*
 * Pure helpers without server access: choosing the next entry number, wrapping message text to the
 * page width, and laying entries out as book page strings. GuestbookAddon calls nextNumber when
 * adding and calls pages whenever it builds the book. pages uses wrap for each message.
 */
package de.galvedor.guestbook;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Reine Regeln des Gaestebuchs: Nummern, Zeilenumbruch und Seiteneinteilung. */
final class GuestbookLogic {

    /** Zeilen, die auf eine Seite passen. */
    static final int LINES = 14;
    /** Zeichen pro Zeile. */
    static final int WIDTH = 19;
    /** Hoechstens so viele Seiten; die aeltesten fallen weg. */
    static final int MAX_PAGES = 100;
    /** Ab so vielen Eintraegen wird am Anfang geschnitten. Die Nummern bleiben. */
    static final int MAX_ENTRIES = 400;

    private GuestbookLogic() {}

    /**
     * One guestbook entry. time is in epoch milliseconds, and message may be empty.
     */
    record Entry(int number, UUID uuid, String name, long time, String message) {}

    /** Die naechste Nummer: hoch genug fuer alles Gewesene und fuer die Zaehlung, nie unter 1. */
    static int nextNumber(int counter, List<Entry> present) {
        int top = present.stream().mapToInt(Entry::number).max().orElse(0);
        // For example, counter 5 with numbers up to 9 gives 10, counter 12 gives 12, and counter 0
        // with no entries gives 1.
        return Math.max(Math.max(counter, top + 1), 1);
    }

    /** Bricht einen Text in Zeilen. Lange Woerter werden auseinandergerissen statt abgeschnitten. */
    static List<String> wrap(String text) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // A blank text splits into a single empty word, which is skipped, so the result is an
        // empty list.
        for (String word : text.trim().split("\\s+")) {
            // A 45-character word gives two lines of 19. Its last 7 characters then start the next
            // line like a normal word.
            while (word.length() > WIDTH) {
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                lines.add(word.substring(0, WIDTH));
                word = word.substring(WIDTH);
            }
            if (word.isEmpty()) continue;
            // The +1 is the joining space. A 12-character line plus a 7-character word would need
            // 20, so a new line starts.
            if (!line.isEmpty() && line.length() + 1 + word.length() > WIDTH) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) line.append(' ');
            line.append(word);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    /** Verteilt die Eintraege auf die Seiten des Buchs. */
    static List<String> pages(List<Entry> source, ZoneId zone, DateTimeFormatter format) {
        List<Entry> sorted = new ArrayList<>(source);
        sorted.sort(Comparator.comparingInt(Entry::number));
        // Keeps only the 400 entries with the highest numbers.
        if (sorted.size() > MAX_ENTRIES) sorted = sorted.subList(sorted.size() - MAX_ENTRIES, sorted.size());

        List<String> result = new ArrayList<>();
        List<String> page = new ArrayList<>();
        for (Entry entry : sorted) {
            List<String> lines = new ArrayList<>();
            lines.add("#" + entry.number() + " " + entry.name());
            lines.add(format.format(Instant.ofEpochMilli(entry.time()).atZone(zone)));
            if (entry.message() != null && !entry.message().isBlank()) {
                lines.addAll(wrap(entry.message()));
            }
            // Die Trennzeile zaehlt mit, sonst ragt eine Zeile unter den Rand.
            int needed = lines.size() + (page.isEmpty() ? 0 : 1);
            // For example, a page with 10 lines and an entry of 4 lines needs 15 > 14, so a new
            // page starts. An entry is never split; on an empty page it goes in whole even if it
            // is longer than LINES.
            if (!page.isEmpty() && page.size() + needed > LINES) {
                result.add(String.join("\n", page));
                page = new ArrayList<>();
            }
            if (!page.isEmpty()) page.add("");
            page.addAll(lines);
        }
        if (!page.isEmpty()) result.add(String.join("\n", page));

        // Drops the earliest pages and keeps the last 100.
        if (result.size() > MAX_PAGES) result = result.subList(result.size() - MAX_PAGES, result.size());
        if (result.isEmpty()) {
            // With no entries, the book still gets one page of instructions.
            result.add("Noch keine Einträge.\n\nSchreib dich ein:\n/guestbook add\n<Nachricht>");
        }
        return result;
    }
}
