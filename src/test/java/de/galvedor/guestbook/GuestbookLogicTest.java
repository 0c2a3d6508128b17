/*
 * Checks GuestbookLogic's pure helpers on hand-built entries: how the next entry number is chosen,
 * how a message is wrapped into book lines, and how entries are packed into pages. The pages
 * helper builds entries numbered 1 to count, all with time 0, and renders them in UTC with ISO
 * dates, so each header's date line reads 1970-01-01.
 */
package de.galvedor.guestbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

final class GuestbookLogicTest {

    private static GuestbookLogic.Entry entry(int number, String message) {
        return new GuestbookLogic.Entry(number, UUID.randomUUID(), "p" + number, 0L, message);
    }

    private static List<String> pages(int count, String message) {
        List<GuestbookLogic.Entry> entries = IntStream.rangeClosed(1, count).mapToObj(n -> entry(n, message)).toList();
        return GuestbookLogic.pages(entries, ZoneId.of("UTC"), DateTimeFormatter.ISO_LOCAL_DATE);
    }

    @Test
    void nextNumberIsAboveCounterAndEveryPresentNumberAndNeverBelowOne() {
        List<GuestbookLogic.Entry> present = List.of(entry(9, ""), entry(3, ""));
        // The counter acts as the next free number, not the last used one: 5 loses to 9 + 1 = 10,
        // while 12 already lies above every present number and is returned as is.
        assertEquals(10, GuestbookLogic.nextNumber(5, present));
        assertEquals(12, GuestbookLogic.nextNumber(12, present));
        assertEquals(1, GuestbookLogic.nextNumber(0, List.of()));
    }

    @Test
    void wrapTearsLongWordsAndCountsTheJoiningSpace() {
        // These cases pin a line width of 19 characters: 45 letters break into 19, 19 and 7, and
        // twelve letters, a space and seven more make 20, one too many, while six more make
        // exactly 19.
        assertEquals(List.of("a".repeat(19), "a".repeat(19), "a".repeat(7)), GuestbookLogic.wrap("a".repeat(45)));
        assertEquals(List.of("a".repeat(12), "b".repeat(7)), GuestbookLogic.wrap("a".repeat(12) + " " + "b".repeat(7)));
        assertEquals(List.of("a".repeat(12) + " " + "b".repeat(6)), GuestbookLogic.wrap("a".repeat(12) + " " + "b".repeat(6)));
        assertEquals(List.of(), GuestbookLogic.wrap("   "));
    }

    @Test
    void pagesCountTheSeparatorAndNeverSplitAnEntry() {
        // Three entries of three lines and two separators fill 11 lines; a fourth would need 15.
        List<String> pages = pages(4, "m");
        assertEquals(2, pages.size());
        assertEquals(11, pages.get(0).split("\n").length);
        // 2 + 13 lines: too long for any page, so it stands alone and whole.
        List<String> tall = GuestbookLogic.pages(List.of(entry(1, "y".repeat(19 * 13)), entry(2, "")),
                ZoneId.of("UTC"), DateTimeFormatter.ISO_LOCAL_DATE);
        assertEquals(2, tall.size());
        // The first page holds only the tall entry: 2 header lines plus 13 message lines of 19
        // letters each.
        assertEquals(15, tall.get(0).split("\n").length);
    }

    @Test
    void pagesKeepTheNewest400EntriesAndTheLast100Pages() {
        // With 401 entries the oldest, #1, is dropped, so the first page starts with entry #2.
        assertTrue(pages(401, "").get(0).startsWith("#2 p2\n1970-01-01"));
        // Twelve message lines make one entry a page.
        List<String> pages = pages(150, "y".repeat(19 * 12));
        assertEquals(100, pages.size());
        // 150 entries of one page each keep only the last 100 pages, so entries #1 to #50 fall
        // away.
        assertTrue(pages.get(0).startsWith("#51 "));
        // No entries still yield one page, holding the placeholder text and the hint to add an
        // entry.
        assertEquals(List.of("Noch keine Einträge.\n\nSchreib dich ein:\n/guestbook add\n<Nachricht>"), pages(0, ""));
    }
}
