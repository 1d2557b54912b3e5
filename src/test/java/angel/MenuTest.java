/*
 * Checks the title flow of the real MIDlet through Phone: logos, splash and main menu, moving
 * along the five entries, what each entry does, and exit. Entries are reached by RIGHT presses
 * from the first one. Each is checked by redrawing its label in a given colour at one spot,
 * because that spot shows only the selected label.
 */
package angel;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    static final int MENU_BLUE = 423669;
    static final int RED = 0xFF0000;
    /**
     * Entry labels in menu order; an index equals the number of RIGHT presses from the first
     * entry.
     */
    static final String[] LABELS = {"\u5f00 \u59cb", "\u8fdb \u5ea6", "\u5173 \u4e8e", "\u5e2e \u52a9", "\u9000 \u51fa"};

    final Phone phone;

    public MenuTest() throws Exception {
        phone = new Phone();
    }

    boolean menuShows(int label, int color) {
        return menuShows(phone, label, color);
    }

    /**
     * This is static so that WorldTest can check the menu after quitting a game; the label is
     * centred on x = 120 with its top at y = 257.
     */
    static boolean menuShows(Phone phone, int label, int color) {
        return phone.shows(LABELS[label], 120, 257, Graphics.TOP | Graphics.HCENTER, color);
    }

    boolean pageShows(String line, int x, int y) {
        return phone.shows(line, x, y, Graphics.TOP | Graphics.LEFT, Phone.WHITE);
    }

    @Test
    public void startShowsBothLogosThenTheSplashThenTheMainMenu() {
        int step = 0;
        int[] colors = {0xC83C3C, 0x3C3CC8, 0x285A8C};
        int[] rows = {160, 50, 160};
        // Only one colour is checked at a time, and the loop moves on only after a match, so the
        // three screens must come in this order; 80 frames bound the wait.
        for (int i = 0; i < 80 && step < 3; i++) {
            phone.frame();
            if (phone.rgb(120, rows[step]) == colors[step]) {
                step++;
            }
        }
        assertEquals("logo 1, logo 2 and the splash, in turn", 3, step);
        phone.frames(20);
        // The bar colour at (120, 270) is what Phone.toMenu waits for.
        assertEquals(Phone.MENU_BAR, phone.rgb(120, 270));
        assertTrue(menuShows(0, MENU_BLUE));
        assertFalse(menuShows(1, MENU_BLUE));
    }

    @Test
    public void leftAndRightStepThroughTheFiveEntries() {
        phone.toMenu();
        for (int i = 1; i < 5; i++) {
            phone.press(Phone.RIGHT);
            // With no save stored, entry 1 is drawn in red.
            assertTrue(LABELS[i], menuShows(i, i == 1 ? RED : MENU_BLUE));
        }
        // RIGHT on the last entry keeps it there: there is no wrap to the first.
        phone.press(Phone.RIGHT);
        assertTrue(menuShows(4, MENU_BLUE));
        phone.press(Phone.LEFT);
        assertTrue(menuShows(3, MENU_BLUE));
    }

    @Test
    public void newGameTellsTheStoryThenPutsTheHeroAtHome() throws Exception {
        phone.toMenu();
        phone.press(Phone.SELECT);
        // Finds the story's first line by trying bottom edges from 320 upward; one frame later it
        // must sit 7 pixels higher.
        int y = 320;
        while (y > 0 && !phone.shows("\u8840\u96e8\u6492\u4e16\uff0c\u52ab\u96be\u5c06\u6210\uff0c", 120, y, Graphics.BOTTOM | Graphics.HCENTER, Phone.WHITE)) {
            y--;
        }
        phone.frame();
        assertTrue("the story scrolls up", phone.shows("\u8840\u96e8\u6492\u4e16\uff0c\u52ab\u96be\u5c06\u6210\uff0c", 120, y - 7, Graphics.BOTTOM | Graphics.HCENTER, Phone.WHITE));
        for (int i = 0; i < 200 && phone.scene() != 7; i++) {
            phone.frame();
        }
        phone.frame();
        int[] hero = phone.save();
        assertArrayEquals(Phone.NEW_HERO, java.util.Arrays.copyOf(hero, 15));
        // Slots 15 to 24 are the bag, with item 2 first, and slots 25 and 26 hold the saved cell
        // (5, 3).
        assertArrayEquals(new int[]{2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 3}, java.util.Arrays.copyOfRange(hero, 15, 27));
        assertEquals("home", 15, hero[29]);
    }

    @Test
    public void continueWithoutASaveStaysOnTheMenuInRed() {
        phone.toMenu();
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.frames(3);
        assertEquals(2, phone.scene());
        assertTrue(menuShows(1, RED));
    }

    @Test
    public void continueResumesTheSavedMapPlaceStatsAndBag() throws Exception {
        // The save is written before the menu appears: map 1, cell (9, 12), facing 6, chapter 2.
        int[] stats = {3, 30, 40, 12, 25, 18, 14, 7, 40, 12, 9, 0, 0, 345, 5};
        byte[] bag = {2, 0, 5, 14, 0, 0, 0, 0, 0, 9};
        Phone.store(Phone.record(stats, bag, 9, 12, 6, 1, 2));
        phone.toMenu();
        phone.press(Phone.RIGHT);
        // With a save stored, entry 1 turns from red to blue.
        assertTrue(menuShows(1, MENU_BLUE));
        phone.press(Phone.SELECT);
        phone.frames(2);
        assertEquals(7, phone.scene());
        int[] resumed = phone.save();
        assertArrayEquals(stats, java.util.Arrays.copyOf(resumed, 15));
        for (int i = 0; i < bag.length; i++) {
            assertEquals(bag[i], resumed[15 + i]);
        }
        // Slot 28 is skipped; it is the scene byte, which record always writes as 7.
        assertArrayEquals(new int[]{9, 12, 6}, java.util.Arrays.copyOfRange(resumed, 25, 28));
        assertArrayEquals(new int[]{1, 2}, java.util.Arrays.copyOfRange(resumed, 29, 31));
    }

    @Test
    public void aboutShowsItsPageAndBackReturnsToIt() {
        phone.toMenu();
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        assertTrue(pageShows("\u6e38\u620f\u540d\u79f0\uff1a\u5929\u4e0b\u65e0\u6781", 25, 28));
        // RIGHT_SOFT returns to the menu with the cursor still on entry 2.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(menuShows(2, MENU_BLUE));
    }

    @Test
    public void helpPagesUpAndDownThroughItsThreePages() {
        String[] firstLines = {"\u8840\u96e8\u6492\u4e16\uff0c\u52ab\u96be\u5c06\u6210\uff0c\u5343", "\u706d\u3002\u83b1\u96c5\u7684\u5931\u8e2a\u8ba9\u4ed6\u7684\u751f",
                "\u7269\uff0c\uff15\u952e\u4e3a\u5bf9\u8bdd\u3001\u4e70\u4e1c\u897f"};
        // Each page is known by its first line at x = 10 on the given row.
        int[] rows = {30, 10, 10};
        phone.toMenu();
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        // A key of 0 means no press; DOWN on the last page stays there and UP goes back, and at
        // each step only the expected page's line is found.
        int[] keys = {0, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP};
        int[] pages = {0, 1, 2, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != 0) {
                phone.press(keys[i]);
            }
            for (int page = 0; page < 3; page++) {
                assertEquals("step " + i + ", page " + page, page == pages[i], pageShows(firstLines[page], 10, rows[page]));
            }
        }
    }

    @Test
    public void exitDestroysTheMidlet() {
        phone.toMenu();
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.RIGHT);
        }
        // A context before, and none after SELECT on the fifth entry plus a frame, shows the
        // MIDlet was destroyed.
        assertNotNull(MIDletBridge.getMIDletContext(phone.midlet));
        phone.press(Phone.SELECT);
        phone.frame();
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }
}
