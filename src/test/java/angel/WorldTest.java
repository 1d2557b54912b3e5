/*
 * Plays on the map through Phone: walking into walls and exits, dialogue pages, the merchant's
 * shop, the in-game menu's status, items, equipment, saving and quitting, and pausing when the
 * canvas is hidden. Positions come from the hero actor's fields and everything else from the save
 * record. The saved cell is half the actor's position, so a saved (3, 5) shows as (6, 10) a frame
 * later.
 */
package angel;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class WorldTest {
    /**
     * The colour sampled at (120, 300) while the dialogue panel is open.
     */
    static final int PANEL = 5784322;

    final Phone phone;

    public WorldTest() throws Exception {
        phone = new Phone();
    }

    boolean showsAt(String text, int x, int y) {
        return phone.shows(text, x, y, Graphics.TOP | Graphics.LEFT, Phone.WHITE);
    }

    /**
     * The hero actor's position and its state, which holds the facing.
     */
    int[] cell() {
        Actor hero = phone.actor(0);
        return new int[]{hero.posX, hero.posY, hero.state};
    }

    @Test
    public void keysTurnAndStepTheHeroWallsStopHimAndAnExitChangesTheMap() throws Exception {
        phone.newGame();
        assertArrayEquals(new int[]{10, 6, 3}, cell());
        // From facing 3, the first press of '9' only turns the hero to 9; holding it for two
        // frames then moves x from 10 to 12.
        phone.press('9');
        assertArrayEquals("a new direction only turns him", new int[]{10, 6, 9}, cell());
        phone.hold('9', 2);
        assertEquals(12, cell()[0]);
        phone.hold(Phone.UP, 12);
        assertEquals("the wall at row 0 stops him", 2, cell()[1]);
        phone.hold('7', 2);
        assertArrayEquals(new int[]{12, 3, 3}, cell());
        phone.hold(Phone.DOWN, 5);
        phone.hold(Phone.LEFT, 2);
        assertArrayEquals(new int[]{11, 8, 0}, cell());
        // Steps right one press at a time until the saved map is no longer 15, giving up after 12
        // tries.
        for (int i = 0; i < 12 && phone.save()[29] == 15; i++) {
            phone.hold(Phone.RIGHT, 1);
        }
        int[] town = phone.save();
        assertEquals("the town", 1, town[29]);
        assertArrayEquals("at the door of his home", new int[]{3, 5, 3}, java.util.Arrays.copyOfRange(town, 25, 28));
        phone.frame();
        assertArrayEquals(new int[]{6, 10, 3}, cell());
    }

    @Test
    public void talkOpensTheDialoguePagesOnAndCloses() throws Exception {
        phone.continueAt(1, 9, 12, 6, 1);
        String text = "\u7231\u5fb7\u534e\uff1a\u5b69\u5b50\uff0c\u5176\u5b9e\u4ed6\u4eec\u7ed1\u67b6\u4f60\u5973\u53cb\u7684\u771f\u6b63\u76ee\u7684\u662f\u8981\u5c06\u548c\u5e73\u3001\u7f8e\u597d\u7684\u5927\u9646\u6bc1\u706d\u3002\u52c7\u6562\u7684\u5c11\u5e74\uff0c\u4f60\u662f\u73b0\u5728\u552f\u4e00\u80fd\u591f\u62ef\u6551\u5927\u9646\u7684\u6551\u4e16\u4e3b\uff0c\u6211\u4eec\u652f\u6301\u4f60\u3002\u51fa\u53d1\u4e4b\u524d\u4e00\u5b9a\u8981\u53bb\u5546\u5e97\u8865\u7ed9\u4e00\u756a\u3002\u4e9a\u6770\uff1a\u8fd9\u6211\u4e5f\u77e5\u9053\uff0c\u6211\u4e00\u5b9a\u8981\u6551\u51fa\u83b1\u96c5\uff0c\u4e0e\u90aa\u6076\u7684\u654c\u4eba\u6597\u4e89\u5230\u5e95\u7684\u3002";
        // Facing 6 makes placeInFront put the first live actor with info[2] == 6 two cells above
        // the hero.
        phone.placeInFront(phone.find(2, 6));
        // Each TALK shows 22 characters as two lines of 11, at y = 279 and 296; Math.min stops the
        // last page's second line at the end of the text.
        for (int page = 0; page < 5; page++) {
            phone.press(Phone.TALK);
            assertTrue("page " + page, showsAt(text.substring(page * 22, page * 22 + 11), 10, 279));
            assertTrue(showsAt(text.substring(page * 22 + 11, Math.min(text.length(), page * 22 + 22)), 10, 296));
        }
        phone.press(Phone.TALK);
        assertNotEquals("closed", PANEL, phone.rgb(120, 300));
        assertEquals(7, phone.scene());
    }

    // the merchant's talk ends in his shop
    void openShop() throws Exception {
        // Map 16, cell (2, 5), facing 6, with the actor whose info[2] is 0 placed in front; its
        // four pages end in scene 5, the shop.
        phone.continueAt(16, 2, 5, 6, 1);
        phone.placeInFront(phone.find(2, 0));
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.TALK);
        }
        assertEquals(5, phone.scene());
        assertTrue(phone.showsCentred("\u5546\u3000\u3000\u5e97", 94));
    }

    @Test
    public void theShopSellsForThePriceBuysBackForHalfAndLetsGo() throws Exception {
        openShop();
        // Two SELECTs buy the first item for 20 gold; it lands in bag slot 16 because slot 15
        // already holds item 2.
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        int[] bought = phone.save();
        assertEquals(50 - 20, bought[13]);
        assertEquals(2, bought[16]);
        // Back, down to selling, then down to slot 16: the item sells for half its price, 10.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        int[] sold = phone.save();
        assertEquals(30 + 10, sold[13]);
        assertEquals(0, sold[16]);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, phone.scene());
    }

    @Test
    public void theShopSellsNothingPastTheGoldAndShowsAFullBag() throws Exception {
        openShop();
        phone.press(Phone.SELECT);
        // Thirteen DOWN presses reach the piece costing 660, more than the 50 gold.
        for (int i = 0; i < 13; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT);
        int[] state = phone.save();
        assertEquals("the 660 piece is out of reach", 50, state[13]);
        assertEquals(0, state[16]);
        while (phone.game.addItem(3)) {
            phone.frame();
        }
        // Back up to the first item, which costs 20 and is affordable, so the only reason it fails
        // is the full bag.
        for (int i = 0; i < 13; i++) {
            phone.press(Phone.UP);
        }
        phone.press(Phone.SELECT);
        assertTrue(phone.showsCentred("\u5305\u6ee1\u4e86", 130));
        assertEquals(50, phone.save()[13]);
    }

    @Test
    public void theGameMenuShowsTheStatusUsesItemsSavesAndQuits() throws Exception {
        phone.newGame();
        // LEFT_SOFT opens the game menu and SELECT opens its first entry; status lines stand 30
        // pixels apart from y = 45, and attack 20 and defence 13 include the staff's 5 and the
        // armour's 2.
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.SELECT);
        String[] status = {"\u751f \u547d : 22 / 22", "\u9b54 \u6cd5 : 15 / 15", "\u7ecf \u9a8c : 0 / 14", "\u653b \u51fb : 20", "\u9632 \u5fa1 : 13",
                "\u6b66 \u5668 : \u77ed\u6756", "\u670d \u9970 : \u8f7b\u578b\u7532"};
        assertTrue(showsAt("\u7ea7 \u522b : 1", 94, 11));
        for (int i = 0; i < status.length; i++) {
            assertTrue(status[i], showsAt(status[i], 69, 45 + 30 * i));
        }
        phone.press(Phone.RIGHT_SOFT);
        // The second entry is items: life is set to 10 just before bag slot 15, item 2, is used.
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.game.setStats(1, 10, 22, 15, 15, 15, 11, 0, 14, 17, 1, 0, 0, 50, 5);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        int[] healed = phone.save();
        assertEquals("20 heals up to the maximum", 22, healed[1]);
        assertEquals(0, healed[15]);
        // The three items land in slots 15, 16 and 17; two SELECTs on each of the first two equip
        // it, moving the worn weapon 17 and armour 1 into those slots.
        phone.game.addItem(12);
        phone.game.addItem(13);
        phone.game.addItem(3);
        for (int slot = 0; slot < 2; slot++) {
            phone.press(Phone.SELECT);
            phone.press(Phone.SELECT);
            phone.press(Phone.DOWN);
        }
        int[] worn = phone.save();
        assertArrayEquals("weapon and armour swap with the worn ones", new int[]{12, 13}, new int[]{worn[9], worn[10]});
        assertArrayEquals(new int[]{17, 1, 3}, java.util.Arrays.copyOfRange(worn, 15, 18));
        // The second action on slot 17 drops item 3.
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        assertEquals("dropped", 0, phone.save()[17]);
        // The third entry saves and shows a message; SELECT clears it and two backs reach the map.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        assertTrue(phone.shows("\u5b58\u6863\u6210\u529f\uff01", 145, 14, Graphics.TOP | Graphics.HCENTER, Phone.WHITE));
        phone.press(Phone.SELECT);
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, phone.scene());
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.frame();
        assertEquals("quit to the main menu", 2, phone.scene());
        assertTrue(MenuTest.menuShows(phone, 0, MenuTest.MENU_BLUE));
    }

    @Test
    public void hidingTheCanvasPausesPlayUntilTheRightSoftKey() throws Exception {
        phone.toMenu();
        phone.game.hideNotify();
        phone.frame();
        assertFalse("menus do not pause", phone.showsCentred("\u6e38\u620f\u6682\u505c\u4e2d", 160));
        // Two SELECTs start a new game and skip the story, as Phone.newGame does.
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        phone.frame();
        // While the canvas is hidden on the map, a held DOWN doesn't move the hero; after
        // RIGHT_SOFT, three held frames move him from y = 6 to 9.
        phone.game.hideNotify();
        phone.hold(Phone.DOWN, 3);
        assertTrue(phone.showsCentred("\u6e38\u620f\u6682\u505c\u4e2d", 160));
        assertArrayEquals("stopped", new int[]{10, 6, 3}, cell());
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.showsCentred("\u6e38\u620f\u6682\u505c\u4e2d", 160));
        phone.hold(Phone.DOWN, 3);
        assertEquals(9, cell()[1]);
    }
}
