/*
 * Fights battles through Phone: each test loads a save with continueAt, puts an enemy in the
 * hero's path or faces a boss, then picks commands by pressing RIGHT from the first one, pressing
 * SELECT and running frames for the round. The enemy's life is read from the width of its red bar
 * on screen, and the hero's stats from the record phone.save() writes. hero() overwrites the stats
 * between rounds, so each check starts from known numbers.
 */
package angel;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BattleTest {
    final Phone phone;
    final GameCanvas game;
    /**
     * Set by meetAnEnemy and read by later checks, where a state of -1 marks an actor gone from
     * the map, the value Phone.find skips.
     */
    Actor enemy;

    public BattleTest() throws Exception {
        phone = new Phone();
        game = phone.game;
    }

    // in the first dungeon, walk into an enemy (-1: 20 HP, attack 20, defence 12)
    void meetAnEnemy() throws Exception {
        // This loads map 2, cell (8, 10), facing 3 and chapter 1, and continueAt also seeds the
        // game's random source with the map number, so enemies spawn and walk the same way on
        // every run.
        phone.continueAt(2, 8, 10, 3, 1);
        // The first live actor with info[0] == 2 goes two cells below the hero, because facing 3
        // is not the 6 that placeInFront treats as up.
        enemy = phone.placeInFront(phone.find(0, 2));
        phone.press(Phone.DOWN);
        assertEquals(4, phone.scene());
    }

    // the red width of the enemy's life bar: 38 pixels at full life
    int enemyBar() {
        int width = 0;
        // Counts pure red pixels rightward from x = 142 on row 5 and stops at the first other
        // colour, so 12 of 20 HP left reads 12 * 38 / 20 = 22.
        while (phone.rgb(142 + width, 5) == 0xF80000) {
            width++;
        }
        return width;
    }

    /**
     * The command's position is reached from command 0, so the cursor must stand there when a
     * round starts; each press already runs two frames before the extra frames for the animation.
     */
    void command(int index, int frames) {
        for (int i = 0; i < index; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        phone.frames(frames);
    }

    void hero(int level, int hp, int mp, int attack, int defence, int exp) {
        // Only level, life, magic, attack, defence and experience vary; the other slots keep the
        // new hero's values, such as 14 in slot 8, weapon 17, armour 1 and 50 gold.
        game.setStats(level, hp, 22, mp, 15, attack, defence, exp, 14, 17, 1, 0, 0, 50, 5);
    }

    @Test
    public void touchingAnEnemyStartsAFightWhereThunderHitsBothWays() throws Exception {
        meetAnEnemy();
        assertEquals(38, enemyBar());
        command(0, 8);
        assertEquals("15 + 5 for the staff, less 12", (20 - 8) * 38 / 20, enemyBar());
        assertEquals("20 less 11 + 2 for the armour", 22 - 7, phone.save()[1]);
    }

    @Test
    public void blowsTakeAtLeastTwoAndOne() throws Exception {
        meetAnEnemy();
        // By the sums in the test above, attack 1 and defence 30 would give no damage, yet the
        // enemy still loses 2 (bar 18 * 38 / 20 = 34) and the hero loses 1.
        hero(1, 22, 15, 1, 30, 0);
        command(0, 8);
        assertEquals((20 - 2) * 38 / 20, enemyBar());
        assertEquals(22 - 1, phone.save()[1]);
    }

    @Test
    public void doubleThunderHitsTwiceForItsMagicAndIsRefusedWithout() throws Exception {
        meetAnEnemy();
        // Command 1 needs 14 frames for both hits: two blows of 8 leave 4 HP, a 7-pixel bar, and
        // magic falls from 15 to 10.
        command(1, 14);
        assertEquals((20 - 16) * 38 / 20, enemyBar());
        int[] after = phone.save();
        assertArrayEquals(new int[]{15, 10}, new int[]{after[1], after[3]});
        // Magic is set under the 5 just spent; a single RIGHT reaching command 1 shows that the
        // cursor went back to command 0 after the round.
        hero(1, 15, 4, 15, 11, 0);
        phone.press(Phone.RIGHT);
        assertTrue(phone.shows("\u9b54\u6cd5\u4e0d\u591f", 140, 260, Graphics.TOP | Graphics.LEFT, Phone.WHITE));
        phone.press(Phone.SELECT);
        phone.frames(14);
        assertEquals((20 - 16) * 38 / 20, enemyBar());
        assertEquals(4, phone.save()[3]);
    }

    @Test
    public void anItemHealsThenTheEnemyStrikes() throws Exception {
        meetAnEnemy();
        hero(1, 10, 15, 15, 11, 0);
        // Command 2 opens the items and the second SELECT uses bag slot 15, which continueAt fills
        // with item 2: life goes from 10 up to the cap of 22, the enemy's 7 leaves 15, and the
        // slot reads 0.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.press(Phone.SELECT);
        phone.frames(8);
        int[] after = phone.save();
        assertArrayEquals(new int[]{22 - 7, 0}, new int[]{after[1], after[15]});
    }

    @Test
    public void fleeingSometimesFails() throws Exception {
        meetAnEnemy();
        int failed = 0;
        // Stats are restored before every try, so a strike of 7 can't kill; the loop ends once the
        // scene leaves 4 or after 40 tries.
        for (int i = 0; i < 40 && phone.scene() == 4; i++) {
            hero(1, 22, 15, 15, 11, 0);
            command(3, 0);
            if (phone.scene() == 4) {
                assertTrue(phone.showsCentred("\u9003\u8dd1\u4e0d\u6210\u529f", 126));
                phone.press(Phone.SELECT);
                phone.frames(6);
                failed++;
            }
        }
        assertEquals("escaped to the map", 7, phone.scene());
        assertTrue(failed > 0);
        assertNotEquals("the enemy stays", -1, enemy.state);
    }

    @Test
    public void aWinPaysGoldAndExperienceRaisesTheLevelAndRemovesTheEnemy() throws Exception {
        meetAnEnemy();
        // Experience 13 is one short of the 14 in slot 8, so this win must raise the level; three
        // blows of 8 take the enemy's 20, and 22 life outlasts two strikes of 7.
        hero(1, 22, 15, 15, 11, 13);
        for (int i = 0; i < 3; i++) {
            command(0, 8);
        }
        assertTrue(phone.shows("\u83b7\u5f97\u91d1\u94b1 : 10", 56, 136, Graphics.TOP | Graphics.LEFT, Phone.WHITE));
        int[] won = phone.save();
        assertArrayEquals("level 2: life, magic, attack and defence rise", new int[]{2, 28, 28, 20, 20, 16, 12, 9, 30},
                java.util.Arrays.copyOf(won, 9));
        assertEquals(60, won[13]);
        assertEquals(-1, enemy.state);
        phone.press(Phone.SELECT);
        assertEquals(7, phone.scene());
    }

    @Test
    public void aLossEndsTheGame() throws Exception {
        meetAnEnemy();
        // Life 7 equals the enemy's blow, so its first strike ends the game.
        hero(1, 7, 15, 15, 11, 0);
        command(0, 8);
        assertTrue(phone.showsCentred("\u6e38\u620f\u5931\u8d25", 106));
        phone.press(Phone.SELECT);
        phone.frame();
        assertEquals(2, phone.scene());
    }

    // talk to the boss in front until the dialogue ends
    void talk(int pages) {
        for (int i = 0; i < pages; i++) {
            phone.press(Phone.TALK);
        }
    }

    @Test
    public void eachBossTalkRaisesTheChapterAndStartsAFightThatCannotBeFled() throws Exception {
        // On map 2 at cell (7, 18) facing 3, the boss already stands in front, so no placeInFront
        // is needed.
        phone.continueAt(2, 7, 18, 3, 1);
        talk(4);
        assertEquals(4, phone.scene());
        assertEquals("chapter 2", 2, phone.save()[30]);
        // Every one of these six tries is refused.
        for (int i = 0; i < 6; i++) {
            hero(1, 22, 15, 15, 11, 0);
            command(3, 0);
            assertTrue(phone.showsCentred("\u9003\u8dd1\u4e0d\u6210\u529f", 126));
            phone.press(Phone.SELECT);
            phone.frames(6);
        }
        hero(1, 22, 15, 100, 11, 0);
        command(0, 8);
        phone.press(Phone.SELECT);
        assertEquals(7, phone.scene());
        assertNull("卡诺琪 is gone", phone.find(1, -7));
    }

    @Test
    public void beatingTheLastBossWinsTheGame() throws Exception {
        phone.continueAt(11, 2, 7, 3, 3);
        talk(3);
        assertEquals(4, phone.scene());
        hero(1, 22, 15, 200, 11, 0);
        command(0, 8);
        assertTrue(phone.shows("\u606d\u559c\u60a8\u901a\u5173", 88, 41, Graphics.TOP | Graphics.HCENTER, Phone.WHITE));
        phone.press(Phone.SELECT);
        phone.frame();
        assertEquals(2, phone.scene());
    }
}
