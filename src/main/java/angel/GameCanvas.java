/*
 * Runs a small isometric role-playing game on a MIDP Canvas. One loop thread polls keys, advances
 * the state machine of the current scene, repaints synchronously and then waits 67 ms. Scenes are
 * plain integers: 1 logo, 2 title menu, 3 in-game menu, 4 battle, 5 shop, 6 win screen, 7 world.
 * Each update method asks for a change by writing nextScene, and updateFrame applies it at the
 * start of the next tick; a negative request returns to a scene without running its enterScene
 * setup. The title menu, in-game menu, battle and shop have their own sub-states, changed through
 * the same current/next pairs. Levels come from binary map resources, actors live in a fixed array
 * with slot 0 as the hero and state -1 as a free slot, and progress is kept in a single
 * record-store record.
 */
package angel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Raw key codes compared directly with the values keyPressed stores. The number keys use the
     * inherited Canvas KEY_NUMx constants instead. Directional and soft keys arrive as negative
     * device-dependent codes, so these values only match handsets that report these particular
     * codes.
     */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_LEFT_SOFT = -6;
    private static final int KEY_RIGHT_SOFT = -7;
    private static final int KEY_SELECT = -5;

    /**
     * Pixel sizes used to slice sprite sheets and lay out isometric tiles. ACTOR_WIDTH is used as
     * both width and height for ordinary people and enemies. HALF_TILE is the horizontal step
     * between neighbouring diamond tiles. PANEL_CORNER is the arc size passed to every rounded
     * panel.
     */
    private static final int ACTOR_WIDTH = 32;
    private static final int ROW_HEIGHT = 15;
    private static final int HALF_TILE = 16;
    private static final int HERO_WIDTH = 25;
    private static final int HERO_HEIGHT = 33;
    private static final int SPRITE_WIDTH = 32;
    private static final int SPRITE_HEIGHT = 32;
    private static final int ENEMY_WIDTH = 25;
    private static final int ENEMY_HEIGHT = 35;
    private static final int PANEL_CORNER = 8;

    /**
     * Intro story shown in title state 11, one entry per line. updateMainMenu moves it up through
     * textScroll and uses the array length to decide when the last line has left the screen.
     */
    String[] storyLines = {"\u8840\u96e8\u6492\u4e16\uff0c\u52ab\u96be\u5c06\u6210\uff0c",
            "\u5343\u5e74\u52ab\u96be\u5373\u5c06\u964d\u4e34\u5927\u9646",
            "\uff0c\u8c01\u662f\u6bc1\u706d\u5927\u9646\u7684\u9b54\u738b",
            "\uff1f\u8c01\u53c8\u5c06\u662f\u62ef\u6551\u5927\u9646\u7684",
            "\u6551\u4e16\u4e3b\uff1f\u4e00\u4e2a\u52c7\u6562\u7684\u5c11",
            "\u5e74\uff0c\u5728\u5371\u6025\u5173\u5934\u4ed6\u4f1a\u805a",
            "\u96c6\u6240\u6709\u7684\u80fd\u91cf\u5e76\u5c06\u5176\u91ca",
            "\u653e\u3002\u5f53\u90aa\u6076\u7684\u9996\u9886\u5f97\u77e5",
            "\u4e9a\u6770\u62e5\u6709\u8fd9\u80a1\u795e\u5947\u7684\u529b",
            "\u91cf\u65f6\u4fbf\u5411\u4ed6\u7684\u5973\u53cb\u4f38\u51fa",
            "\u4e86\u90aa\u6076\u4e4b\u624b\uff0c\u7ed1\u67b6\u4e86\u4ed6",
            "\u9752\u6885\u7af9\u9a6c\u7684\u5973\u53cb\u6765\u8981\u631f",
            "\u4ed6\uff0c\u5c06\u548c\u5e73\u3001\u7f8e\u597d\u7684\u5927",
            "\u9646\u6bc1\u706d\u3002\u83b1\u96c5\u7684\u5931\u8e2a\u8ba9",
            "\u4ed6\u7684\u751f\u6d3b\u53d8\u5f97\u53ea\u6709\u6000\u5ff5",
            "\u548c\u5185\u759a\u3002\u8eab\u6000\u7edd\u6280\u7684\u4e9a",
            "\u6770\u7ec8\u4e8e\u8e0f\u4e0a\u4e86\u62ef\u6551\u5927\u9646",
            "\u4e0e\u90aa\u6076\u6297\u8861\u7684\u9053\u8def\u3002   "};
    /**
     * Indices 0 to 2 label the left column of the in-game menu. Indices 5 to 9 are the title menu
     * entries, shown one at a time as mainMenuLabels[cursor + 5]; their order matches the cursor
     * cases 0 to 4 in updateMainMenu.
     */
    private static final String[] mainMenuLabels = {"\u72b6 \u6001", "\u7269 \u54c1", "\u7cfb \u7edf", "\u653b \u51fb",
            "\u9003 \u8dd1", "\u5f00 \u59cb", "\u8fdb \u5ea6", "\u5173 \u4e8e", "\u5e2e \u52a9", "\u9000 \u51fa"};
    /**
     * Labels of the four battle commands, indexed by the battle cursor in the order updateBattle
     * state 1 acts on them: 0 plain attack, 1 magic attack costing stats[14] MP, 2 item list, 3
     * flee.
     */
    private static final String[] battleLabels = {"\u96f7 \u51fb", "\u8fde\u7eed\u96f7\u51fb", "\u7269 \u54c1", "\u9003 \u8dd1"};
    /**
     * Conversation texts, chosen by an actor's info[2] when talking and by shopStock[shopIndex][2]
     * for the shop greeting. drawDialogText cuts them into 11-character lines and shows two lines
     * per key press, so the length of an entry sets how many presses a conversation takes.
     */
    private static final String[] dialogues = {"\u5546\u4eba\uff1a\u624d\u534e\u51a0\u7fa4\uff0c\u8eab\u6000\u7edd\u6280\uff0c\u54c1\u6027\u51fa\u4f17\uff0c\u4f60\u50cf\u4e00\u9897\u660e\u4eae\u7684\u5b9d\u73e0\uff0c\u65e0\u8bba\u5728\u4ec0\u4e48\u5730\u65b9\uff0c\u4eba\u4eec\u90fd\u80fd\u770b\u5230\u4f60\u71a0\u71a0\u7684\u5149\u8f89\u3002\u9700\u8981\u4ec0\u4e48\uff1f\u6211\u8fd9\u5f88\u4fbf\u5b9c\uff0c\u8fdb\u6765\u770b\u770b\u5427\uff01",
            "\u4ed9\u5974\uff1a\u4f60\u9752\u6885\u7af9\u9a6c\u7684\u5973\u53cb\u83b1\u96c5\u771f\u7684\u662f\u4e00\u4e2a\u5584\u826f\u3001\u5929\u771f\u65e0\u90aa\u7684\u5b69\u5b50\uff0c\u600e\u4e48\u4f1a\u88ab\u4eba\u7ed1\u67b6\u4e86\u5462\uff1f\u4e9a\u6770\uff1a\u4ed6\u4eec\u662f\u51b2\u7740\u6211\u6765\u7684\u3002",
            "\u5361\u8bfa\u742a\uff1a\u4e0d\u77e5\u6b7b\u6d3b\u7684\u5e74\u9752\u4eba\uff0c\u7adf\u7136\u6562\u5230\u8fd9\u513f\u6765\u3002\u60f3\u53bb\u6551\u4f60\u7684\u5973\u53cb\u5417\uff1f\u90a3\u8981\u5148\u6253\u8d25\u6211\uff01\u4e9a\u6770\uff1a\u597d\u6211\u5c31\u5148\u62ff\u4f60\u5f00\u5200\u4e86\uff01",
            "\u5546\u3000\u3000\u5e97",
            "\u5e0c\u5c14\uff1a\u8fd8\u7b97\u4f60\u6709\u70b9\u672c\u4e8b\uff0c\u4f46\u662f\u4f60\u7684\u8fd0\u6c14\u4e0d\u597d\uff0c\u9047\u5230\u4e86\u6211\uff0c\u660e\u5e74\u7684\u4eca\u5929\u5c31\u662f\u4f60\u7684\u5fcc\u65e5\uff01\u4e9a\u6770\uff1a\u597d\u72c2\u7684\u53e3\u6c14\uff0c\u53eb\u4f60\u5c1d\u5c1d\u6211\u7684\u5389\u5bb3\uff01",
            "\u5546\u4eba\uff1a\u5f88\u9ad8\u5174\u5728\u8fd9\u89c1\u5230\u4f60\uff0c\u770b\u770b\u6211\u7684\u5b9d\u8d1d\u5427\uff01",
            "\u7231\u5fb7\u534e\uff1a\u5b69\u5b50\uff0c\u5176\u5b9e\u4ed6\u4eec\u7ed1\u67b6\u4f60\u5973\u53cb\u7684\u771f\u6b63\u76ee\u7684\u662f\u8981\u5c06\u548c\u5e73\u3001\u7f8e\u597d\u7684\u5927\u9646\u6bc1\u706d\u3002\u52c7\u6562\u7684\u5c11\u5e74\uff0c\u4f60\u662f\u73b0\u5728\u552f\u4e00\u80fd\u591f\u62ef\u6551\u5927\u9646\u7684\u6551\u4e16\u4e3b\uff0c\u6211\u4eec\u652f\u6301\u4f60\u3002\u51fa\u53d1\u4e4b\u524d\u4e00\u5b9a\u8981\u53bb\u5546\u5e97\u8865\u7ed9\u4e00\u756a\u3002\u4e9a\u6770\uff1a\u8fd9\u6211\u4e5f\u77e5\u9053\uff0c\u6211\u4e00\u5b9a\u8981\u6551\u51fa\u83b1\u96c5\uff0c\u4e0e\u90aa\u6076\u7684\u654c\u4eba\u6597\u4e89\u5230\u5e95\u7684\u3002",
            "\u5c45\u6c11\uff1a\u542c\u8bf4\u6211\u4eec\u57ce\u9547\u6709\u4e00\u4f4d\u5c11\u5e74\uff0c\u5728\u5371\u6025\u5173\u5934\u80fd\u805a\u96c6\u6240\u6709\u7684\u80fd\u91cf\u5e76\u5c06\u5176\u91ca\u653e\u3002\u4e9a\u6770:\u4f60\u8bf4\u7684\u662f\u6211\u5417?",
            "\u65af\u5361\u96f7\uff1a\u4e00\u4e2a\u611a\u8822\u7684\u6311\u6218\u8005\uff0c\u4f60\u4f1a\u6b7b\u7684\u5f88\u60e8\u7684\u3002\u4e9a\u6770\uff1a\u65e0\u8bba\u5982\u4f55\u6211\u90fd\u8981\u6551\u51fa\u6211\u7684\u5973\u53cb\u3002",
            "\u4ed9\u5974\uff1a\u4f60\u9752\u6885\u7af9\u9a6c\u7684\u5973\u53cb\u83b1\u96c5\u771f\u7684\u662f\u4e00\u4e2a\u5584\u826f\u3001\u5929\u771f\u65e0\u90aa\u7684\u5b69\u5b50\uff0c\u600e\u4e48\u4f1a\u88ab\u4eba\u7ed1\u67b6\u4e86\u5462\uff1f\u4e9a\u6770\uff1a\u4ed6\u4eec\u662f\u51b2\u7740\u6211\u6765\u7684\u3002",
            "\u683c\u96f7\u65af\uff1a\u624d\u534e\u51a0\u7fa4\u3001\u8eab\u6000\u7edd\u6280\u3001\u54c1\u6027\u51fa\u4f17\uff0c\u4f60\u50cf\u4e00\u9897\u660e\u4eae\u7684\u5b9d\u73e0\uff0c\u65e0\u8bba\u5728\u4ec0\u4e48\u5730\u65b9\uff0c\u4eba\u4eec\u90fd\u80fd\u770b\u5230\u4f60\u71a0\u71a0\u7684\u5149\u8f89\u3002",
            "\u739b\u5229\u5b89\uff1a\u542c\u8bf4\u5728\u57ce\u9547\u7684\u5357\u9762\u6709\u4e00\u4e2a\u51fa\u53e3\uff0c\u901a\u8fc7\u5c42\u5c42\u8ff7\u5bab\uff0c\u6700\u7ec8\u5c31\u80fd\u627e\u5230\u6bc1\u706d\u5927\u9646\u7684\u9b54\u738b\uff0c\u6551\u51fa\u4f60\u7684\u5973\u53cb\u83b1\u96c5\u3002"};
    /**
     * Item display names. They are reached only through itemStats[row][3], never by the item id
     * held in the inventory.
     */
    private static final String[] itemNames = {"\u77ed\u6756", "\u8f7b\u578b\u7532", "\u751f\u547d\u6062\u590d\u5c0f",
            "\u9b54\u6cd5\u6062\u590d\u5c0f", "\u751f\u547d\u6062\u590d\u5927", "\u9b54\u6cd5\u6062\u590d\u5927",
            "\u6743\u6756", "\u91cd\u578b\u7532", "\u957f\u68cd", "\u6b66\u58eb\u7532", "\u7d2b\u6749\u4e4b\u6756",
            "\u94f6\u94e0\u7532", "\u9b54\u6cd5\u6756", "\u91d1\u94e0\u7532", "\u8d35\u65cf\u6cd5\u6756",
            "\u8d35\u65cf\u6cd5\u8863", "\u5723\u6d01\u6cc9\u6c34"};
    /**
     * Non-enemy actors per level. Column 0 is the id matched against the map's spawnLevels, and
     * column 1 is the number of 9-byte entries that follow from column 2. Within an entry, +0 is
     * the lowest chapter at which it applies, +2 and +3 the cell, +4 the state passed to setup,
     * and +5 to +8 the values handed to setData after the kind 1. Example, row 0: chapter 1 or
     * later, cell (2, 3) so position (4, 6), state 2, then 4, 0, 0, 1. Ids of 100 and above get
     * the 25x35 enemy-sized frame.
     */
    private static final byte[][] levelActorTable = {{1, 1, 1, 0, 2, 3, 2, 4, 0, 0, 1},
            {2, 1, 1, 0, 9, 10, 3, 1, 6, 0, 0},
            {3, 2, 1, 0, 10, 18, 0, 2, 9, 0, 0, 3, 0, 10, 18, 0, 2, 13, 0, 0},
            {101, 2, 1, 0, 7, 19, 0, -7, 2, 1, 0, 2, -1, -1, -1, -1, -1, -1, -1, -1},
            {102, 2, 2, 0, 20, 9, 0, -8, 4, 1, 0, 3, -1, -1, -1, -1, -1, -1, -1, -1},
            {103, 2, 3, 0, 2, 8, 0, -9, 8, 1, 0, 4, -1, -1, -1, -1, -1, -1, -1, -1},
            {104, 3, 1, 0, 5, 19, 0, -10, 9, 0, 0, 3, 0, 5, 19, 0, -10, 12, 1, 0, 4, -1, -1, -1, -1, -1, -1, -1, -1},
            {105, 3, 1, 0, 6, 19, 0, -10, 9, 0, 0, 3, 0, 6, 19, 0, -10, 12, 1, 0, 4, -1, -1, -1, -1, -1, -1, -1, -1},
            {106, 3, 1, 0, 7, 19, 0, -10, 9, 0, 0, 3, 0, 7, 19, 0, -10, 12, 1, 0, 4, -1, -1, -1, -1, -1, -1, -1, -1}
    };

    /**
     * Three 5x5 battle floors, chosen by battleGround from the last byte of the map file. Codes 1
     * to 60 draw tileImages[code - 1]. Codes above 60 draw tallTileImages[code - 61], raised to
     * stand on the cell. Negative codes draw tileImages[-code - 1] shifted 16 pixels left.
     * Example: 64 in ground 0 draws tallTileImages[3].
     */
    private static final byte[][][] battleGrounds = {{{64, 3, 3, 3, 65}, {3, 4, 4, 4, 3}, {3, 4, 3, 4, 3}, {3, 4, 4, 4, 3}, {64, 3, 3, 3, 65}},
            {{5, 6, 5, 5, 67}, {4, 5, 4, 4, 4}, {4, 5, 4, 5, 4}, {4, 4, 4, 6, 4}, {67, 5, 5, 5, 6}},
            {{14, 14, 14, 14, 72}, {14, 15, 15, 15, 14}, {14, 15, 14, 15, 14}, {14, 15, 15, 15, 14}, {72, 14, 14, 14, 14}}
    };
    /**
     * Shop inventories, one row per shop, selected by shopIndex. Entry 2 is the dialogues index of
     * the greeting, and entries from 3 onward are item ids for sale. The buy cursor stops at
     * length - 4, so this row offers the 14 items at indices 3 to 16.
     */
    private static final byte[][] shopStock = {{1, 0, 3, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}
    };
    /**
     * Enemy definitions. Column 0 is the id matched against spawnLevels; ids of -100 and below are
     * the story bosses, which cannot be fled from. Column 1 is the HUD portrait frame, and 3 to 5
     * hold a fixed cell and state, or -1 for a random cell. Then 6 is max HP, 7 attack, 8 defence,
     * 9 experience reward, 10 gold reward and 12 the actorImages index. Example, row 0: 20 HP,
     * attack 20, defence 12, paying 10 experience and 10 gold.
     */
    private static final short[][] actorStats = {{-1, 1, 0, -1, -1, -1, 20, 20, 12, 10, 10, 0, 3}
            , {-2, 2, 0, -1, -1, -1, 25, 25, 16, 25, 30, 0, 6}, {-3, 3, 0, -1, -1, -1, 35, 30, 20, 40, 50, 0, 5},
            {-101, 4, 0, -1, -1, -1, 50, 30, 30, 100, 100, 0, 7},
            {-102, 5, 0, -1, -1, -1, 60, 40, 35, 150, 150, 0, 8},
            {-103, 6, 0, -1, -1, -1, 80, 60, 45, 200, 200, 0, 9}
    };

    /**
     * Item definitions, found by matching column 0 against the id held in the inventory or in
     * stats[9] and stats[10]. Column 1 is the kind: 1 weapon, 2 armour, 3 HP restore, 4 MP
     * restore, 0 not usable. Column 2 is the bonus or the amount restored, 3 the itemNames index
     * and 4 a tenth of the buying price. Row 16 (id 16) is the unusable reward item that lists
     * grey out, and row 1 (id 0) matches an empty slot. Example: id 2 restores 20 HP and costs 20
     * gold.
     */
    private static final byte[][] itemStats = {
            {12, 1, 14, 12, 20}, {0, 0, 0, 0, 0},
            {1, 2, 2, 1, 3}, {2, 3, 20, 2, 2}, {3, 4, 15, 3, 3},
            {4, 3, 50, 4, 6}, {5, 4, 50, 5, 5}, {6, 1, 8, 6, 8},
            {7, 2, 4, 7, 7}, {8, 1, 10, 8, 10}, {9, 2, 6, 9, 12}, {10, 1, 30, 10, 90}, {11, 2, 8, 11, 22},
            {13, 2, 10, 13, 32}, {14, 1, 18, 14, 50}, {15, 2, 15, 15, 66}, {16, 0, 0, 16, 0}, {17, 1, 5, 0, 4}
    };

    /**
     * Per-image pixel adjustments for roof tiles, indexed by roof code - 81, one entry per
     * roofTileImages slot. pillarDx and pillarDy are added for positive roof codes. The two Back
     * arrays are subtracted for negative codes, whose images are drawn mirrored.
     */
    private byte[] pillarDx = {-16, 0,
            0, 0, -12, 16, 12, -16,
            0, -16, 16, 15, 0, 16, 0, -16, 15, 16};
    private byte[] pillarDxBack = {-16, 0,
            16, -16, -16, 0, 12, -16,
            0, -16, 16, 15, 0, 16, 0, -16, 15, -16};
    private byte[] pillarDy = {-8, 0,
            0, 0, 0, 0, 0, 0,
            0, 1, 1, 0, 0, 0, 0, 0, 0, 8};
    private byte[] pillarDyBack = {0, 0,
            0, 0, 0, 0, 0, 0,
            0, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Small plain system font, set on the Graphics at every paint; its height also spaces the
     * intro story lines.
     */
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The loop in run keeps going only while this field still refers to the thread running it, so
     * assigning another value ends the loop. volatile makes such a write visible to the loop
     * thread.
     */
    public volatile Thread loopThread;
    /**
     * Random values are taken as (nextInt() >>> 1) % n; clearing the sign bit keeps the remainder
     * non-negative.
     */
    private Random rng = new Random();

    /**
     * Opened and closed within each save or load call, not held open between them.
     */
    private RecordStore saveStore;

    /**
     * Image caches, where a null slot means not loaded. The scene and level loaders fill only the
     * slots they need, and releaseImages clears all of them. Slot N holds the resource whose file
     * name ends in N, which is how tile codes find their images.
     */
    private Image[] wallImages = new Image[3];
    private Image[] actorImages = new Image[11];
    private Image[] tileImages = new Image[15];
    private Image[] tallTileImages = new Image[15];
    private Image[] roofTileImages = new Image[18];
    private Image bossImage;
    private Image titleImage;
    private Image commandBarImage;
    private Image attackHitImage;
    private Image iconFrameImage;
    private Image backgroundImage;
    private Image[] attackFrames = new Image[3];
    private Image menuBgImage;

    /**
     * Cleared by hideNotify for scenes above 3. While it is false, updateFrame only waits for the
     * right soft key and paint shows the pause screen.
     */
    private boolean running = true;
    /**
     * Cleared when the title menu's exit entry runs; after that the loop stops repainting.
     */
    private boolean renderEnabled = true;
    /**
     * Frame counter shared by the logo states and the title splash; it advances once per loop
     * iteration.
     */
    private int timer;
    /**
     * Set in the constructor to 240x320 rather than read from the canvas, so all layout arithmetic
     * assumes that size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Index into battleGrounds, read from the last byte of the current map file.
     */
    private int battleGround;
    /**
     * Story progress. levelActorTable entries appear only once chapter reaches their threshold,
     * and talking to an actor adds its info[3]. Reaching 2, 3 or 4 starts the matching boss fight.
     * A new game starts at 1 and resetState sets 0.
     */
    private int chapter;
    /**
     * [0] is the inventory slot picked in the in-game item list and [1] the itemStats row of the
     * item in it. updateFocus sets both back to -1.
     */
    private byte[] selectedSlot = new byte[2];
    /**
     * Camera origin, in the same half-cell units as actor positions, recomputed from the hero on
     * every world tick.
     */
    public static int camX;
    public static int camY;
    /**
     * Counter cycling 0 to 5 each time a page with more text is painted. The arrow is drawn only
     * at 0, so it shows on one frame in six.
     */
    private int blinkFrame;
    /**
     * currentScene is the scene being run and nextScene the one requested. updateFrame copies the
     * old value into previousScene when it switches, which lets menus and battles return with
     * nextScene = -previousScene.
     */
    private int currentScene;
    private int nextScene;
    private int previousScene;
    /**
     * titleState is the logo step being shown and titleScreen the requested one; updateTitle calls
     * onTitleStateEnter when they differ.
     */
    private int titleState;
    private int titleScreen;
    /**
     * mapId is the loaded level and nextMap the requested one. updateWorld reloads whenever they
     * differ, so setting mapId to 0 forces the next level to load.
     */
    private int mapId;
    private int nextMap;
    /**
     * In-game menu state, its requested value, and the state it was left from. updateFocus uses
     * the last of these to put the cursor back on the row that was opened.
     */
    private int menuState;
    private int pendingMenu;
    private int lastMenu;
    /**
     * Current, requested and previous sub-state of the title scene.
     */
    private int currentTitleState;
    private int nextTitleState;
    private int prevTitleState;
    /**
     * Current, requested and previous battle sub-state. State 9 reads the previous one to know
     * which side deals damage.
     */
    private int battleState;
    private int nextBattleState;
    private int prevBattleState;
    /**
     * Shop sub-state: 0 buy or sell choice, 1 buy list, 2 sell list, 3 bag-full message.
     */
    private int shopSubState;
    /**
     * One cursor shared by every menu and list. Scene and sub-state setup code resets or restores
     * it on each change.
     */
    private int cursor;
    /**
     * Cell and facing state where the next loadLevel places the hero. A new game, loadSave and
     * exits in canMoveTo fill them.
     */
    private int savedX;
    private int savedY;
    private int savedDir;
    /**
     * Animation frames per walking direction for the hero. With 3, states 0 to 2 face x - 1, 3 to
     * 5 face y + 1, 6 to 8 face y - 1 and 9 to 11 face x + 1.
     */
    private int tilesPerSide;
    /**
     * State the conversation partner had before turning toward the hero, restored when talking
     * ends; -1 outside conversations.
     */
    private int savedTalkerState;
    /**
     * Index of the first 11-character line shown in the dialog box. It moves in steps of 2 because
     * two lines are shown at once.
     */
    private int dialogPage;
    private int shopIndex;
    /**
     * Index of the last 11-character line of the current text, that is ceil(length / 11) - 1.
     */
    private int dialogPageCount;
    /**
     * Actor slot being talked to, or -1. While it is set, the hero does not move and that actor
     * does not wander.
     */
    private int talkTarget;
    /**
     * actorStats row of the current foe.
     */
    private int enemyIndex;
    /**
     * Actor slot of the current foe; it is freed when the rewards are paid.
     */
    private int enemyActor;
    private int enemyHp;
    /**
     * Step 1 to 3 of the attack animation, and 0 between animations. drawBattleSprites resets it
     * after drawing step 3.
     */
    private int attackFrame = 0;
    /**
     * Slot 0 is the hero, placed by loadLevel. Slots 1 to 14 hold people and enemies, and a state
     * of -1 marks a free slot that the spawn methods may reuse.
     */
    private Actor[] actors = new Actor[15];
    /**
     * [2] latches the last press and [3] the key being held; the event thread writes both.
     * pollKeys copies them into [0] (pressed this tick) and [1] (held) for the game loop.
     */
    private byte[] keyState = new byte[4];
    /**
     * Exit table. A row applies when its column 0 equals mapId. Column 1 is the target level, 2 to
     * 4 the hero's cell and state there, and 5 to 10 three trigger cells as (x, y) pairs.
     */
    private byte[][] mapObjects;
    /**
     * wallImages indices of the wall strips drawn along the two back edges of the map.
     */
    private byte[] mapRowsTop;
    private byte[] mapRowsBottom;
    /**
     * Tile codes indexed [row][column]. The sign selects mirrored drawing, and the range of the
     * magnitude selects the image array.
     */
    private byte[][] mapGrid;
    /**
     * Tile codes that block movement, compared with the absolute value of a grid code.
     */
    private byte[] blockedTiles;
    /**
     * Ids listed by the map. Positive ones select levelActorTable rows and negative ones select
     * actorStats rows.
     */
    private byte[] spawnLevels;
    /**
     * One Sprite reused for every mirrored draw and reconfigured on each call.
     */
    private Sprite sprite;
    /**
     * Player record in setStats order: level, HP, max HP, MP, max MP, attack, defence, experience,
     * experience needed, weapon id, armour id, a status value, portrait frame, gold, and the MP
     * cost of the magic attack.
     */
    private int[] stats = new int[15];
    /**
     * Ten slots holding item ids, where 0 marks an empty slot.
     */
    private byte[] inventory = new byte[10];
    /**
     * Y position of the first story line. It starts just above the bottom of the screen and drops
     * by 7 each tick in title state 11.
     */
    private int textScroll;

    /**
     * Builds the shared Sprite from a blank 32x32 image so it exists before any sheet is loaded.
     * nextScene is 1 while currentScene is 0, so the first updateFrame enters the logo scene. The
     * logo image is loaded before the loop thread starts so it is ready for the first paint.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        sprite = new Sprite(Image.createImage(SPRITE_WIDTH, SPRITE_HEIGHT));
        screenWidth = 240;
        screenHeight = 320;
        textScroll = screenHeight - 15;
        nextScene = 1;

        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
        }

        tilesPerSide = 3;
        loadImages(1);
        startLoop();
    }

    /**
     * Creates the loop thread only when none exists, so repeated calls do not start a second loop.
     */
    public void startLoop() {
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    /**
     * Stores the id in the lowest empty slot and returns false when all ten are taken; the shop
     * uses the false result to show its bag-full message.
     */
    public boolean addItem(int id) {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == 0) {
                inventory[i] = (byte) id;
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites the whole player record; the title menu uses it to start a new game.
     */
    public void setStats(int level, int hp, int maxHp, int mp, int maxMp, int attack, int defense, int exp, int nextExp, int weapon, int armor, int status, int portrait, int gold, int spellCost) {
        stats[0] = level;
        stats[1] = hp;
        stats[2] = maxHp;
        stats[3] = mp;
        stats[4] = maxMp;
        stats[5] = attack;
        stats[6] = defense;
        stats[7] = exp;
        stats[8] = nextExp;
        stats[9] = weapon;
        stats[10] = armor;
        stats[11] = status;
        stats[12] = portrait;
        stats[13] = gold;
        stats[14] = spellCost;
    }

    /**
     * Per-scene setup, run by updateFrame only for positive scene requests.
     */
    public void enterScene(int scene) {
        switch (scene) {
            case 1:
                titleScreen = 1;
                break;
            case 2:
                // Coming from the logo scene, the logo image is dropped before the title assets
                // load.
                if (previousScene == 1) {
                    titleImage = null;
                    System.gc();
                }
                releaseImages();
                loadImages(2);
                // The first visit shows the splash state 6, which then moves to the menu; later
                // visits go straight to menu state 1.
                if (nextTitleState == 0) {
                    nextTitleState = 6;
                } else {
                    nextTitleState = 1;
                }
                cursor = 0;
                break;
            case 3:
                // Requesting state 1 makes updateMenu open the top-level column. The world images
                // stay loaded because scene 3 is left with nextScene = -previousScene.
                pendingMenu = 1;
                cursor = 0;
                break;
            case 4:
                // Battle assets are added on top of the world images without releasing them. The
                // battle floor reuses map tiles, and the world continues afterwards.
                loadImages(4);
                // Moving from 0 to 1 makes onBattleStateChange set the foe's HP on the first
                // battle tick.
                battleState = 0;
                nextBattleState = 1;
                cursor = 0;
                break;
            case 7:
                // Loads the world's base assets; loadLevel adds the per-level set once updateWorld
                // sees the map change.
                releaseImages();
                loadImages(7);
                menuState = 0;
                cursor = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Loads the fixed image set of a scene, skipping slots already filled. An IOException from a
     * missing resource aborts the rest of the chosen case, so the later slots of that case stay
     * null.
     */
    public void loadImages(int scene) {
        try {
            switch (scene) {
                case 1:
                    if (titleImage == null) {
                        titleImage = Image.createImage("/res/plo1.png");
                    }
                    // The second logo step replaces the first image.
                    if (titleState == 2) {
                        if (titleImage != null) {
                            titleImage = null;
                        }
                        titleImage = Image.createImage("/res/plo2.png");
                    }
                    break;
                case 2:
                    if (menuBgImage == null) {
                        menuBgImage = Image.createImage("/res/menu.png");
                    }
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/res/pop.png");
                    }
                    break;
                case 4:
                    // Inside case 4 this condition holds. These are the tiles for battle grounds 0
                    // and 1. Ground 2 draws tileImages[13] and [14] and tallTileImages[11], which
                    // only the level loaders fill.
                    if (scene == 2 || scene == 3 || scene == 4 || scene == 7) {
                        if (tileImages[2] == null) {
                            tileImages[2] = Image.createImage("/res/map/p2.png");
                        }
                        if (tileImages[3] == null) {
                            tileImages[3] = Image.createImage("/res/map/p3.png");
                        }
                        if (tileImages[4] == null) {
                            tileImages[4] = Image.createImage("/res/map/p4.png");
                        }
                        if (tileImages[5] == null) {
                            tileImages[5] = Image.createImage("/res/map/p5.png");
                        }
                        if (tallTileImages[3] == null) {
                            tallTileImages[3] = Image.createImage("/res/map/pb3.png");
                        }
                        if (tallTileImages[4] == null) {
                            tallTileImages[4] = Image.createImage("/res/map/pb4.png");
                        }
                        if (tallTileImages[6] == null) {
                            tallTileImages[6] = Image.createImage("/res/map/pb6.png");
                        }
                    }
                    if (attackHitImage == null) {
                        attackHitImage = Image.createImage("/res/ppk.png");
                    }
                    if (commandBarImage == null) {
                        commandBarImage = Image.createImage("/res/pmu.png");
                    }
                    // Attack animation frames 0 to 2, loaded from resources numbered the same way.
                    for (int i = 0; i < attackFrames.length; i++) {
                        if (attackFrames[i] == null) {
                            attackFrames[i] = Image.createImage("/res/pactor" + i + ".png");
                        }
                    }
                    if (iconFrameImage == null) {
                        iconFrameImage = Image.createImage("/res/ppkhe.png");
                    }
                    break;
                // Base world assets; the level-specific sets from loadLevel fill the remaining
                // slots.
                case 7:
                    if (actorImages[0] == null) {
                        actorImages[0] = Image.createImage("/res/pr0.png");
                    }
                    if (wallImages[0] == null) {
                        wallImages[0] = Image.createImage("/res/map/pw0.png");
                    }
                    if (tileImages[6] == null) {
                        tileImages[6] = Image.createImage("/res/map/p6.png");
                    }
                    if (tileImages[7] == null) {
                        tileImages[7] = Image.createImage("/res/map/p7.png");
                    }
                    if (tileImages[8] == null) {
                        tileImages[8] = Image.createImage("/res/map/p8.png");
                    }
                    if (tileImages[9] == null) {
                        tileImages[9] = Image.createImage("/res/map/p9.png");
                    }
                    if (tileImages[10] == null) {
                        tileImages[10] = Image.createImage("/res/map/p10.png");
                    }
                    if (tallTileImages[0] == null) {
                        tallTileImages[0] = Image.createImage("/res/map/pb0.png");
                    }
                    if (tallTileImages[1] == null) {
                        tallTileImages[1] = Image.createImage("/res/map/pb1.png");
                    }
                    if (tallTileImages[7] == null) {
                        tallTileImages[7] = Image.createImage("/res/map/pb7.png");
                    }
                    if (tallTileImages[8] == null) {
                        tallTileImages[8] = Image.createImage("/res/map/pb8.png");
                    }
                    if (roofTileImages[2] == null) {
                        roofTileImages[2] = Image.createImage("/res/map/pbr2.png");
                    }
                    if (roofTileImages[3] == null) {
                        roofTileImages[3] = Image.createImage("/res/map/pbr3.png");
                    }
                    if (roofTileImages[4] == null) {
                        roofTileImages[4] = Image.createImage("/res/map/pbr4.png");
                    }
                    if (iconFrameImage == null) {
                        iconFrameImage = Image.createImage("/res/ppkhe.png");
                    }
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            System.err.print("ImageErr: " + ex);
        }
    }

    /**
     * Image set for level 1, loaded by loadLevel after releaseImages. A failure stops at the
     * failing image and leaves the rest of this set null.
     */
    public void loadMap1Images() {
        try {
            if (actorImages[0] == null) {
                actorImages[0] = Image.createImage("/res/pr0.png");
            }
            if (actorImages[1] == null) {
                actorImages[1] = Image.createImage("/res/pr1.png");
            }
            if (actorImages[2] == null) {
                actorImages[2] = Image.createImage("/res/pr2.png");
            }
            if (tileImages[4] == null) {
                tileImages[4] = Image.createImage("/res/map/p4.png");
            }
            if (tileImages[5] == null) {
                tileImages[5] = Image.createImage("/res/map/p5.png");
            }
            if (tallTileImages[3] == null) {
                tallTileImages[3] = Image.createImage("/res/map/pb3.png");
            }
            if (tallTileImages[4] == null) {
                tallTileImages[4] = Image.createImage("/res/map/pb4.png");
            }
            if (tallTileImages[5] == null) {
                tallTileImages[5] = Image.createImage("/res/map/pb5.png");
            }
            if (tallTileImages[6] == null) {
                tallTileImages[6] = Image.createImage("/res/map/pb6.png");
            }
            if (roofTileImages[7] == null) {
                roofTileImages[7] = Image.createImage("/res/map/pbr7.png");
            }
            if (roofTileImages[8] == null) {
                roofTileImages[8] = Image.createImage("/res/map/pbr8.png");
            }
            if (roofTileImages[9] == null) {
                roofTileImages[9] = Image.createImage("/res/map/pbr9.png");
            }
            if (roofTileImages[10] == null) {
                roofTileImages[10] = Image.createImage("/res/map/pbr10.png");
            }
            if (roofTileImages[11] == null) {
                roofTileImages[11] = Image.createImage("/res/map/pbr11.png");
            }
            if (roofTileImages[12] == null) {
                roofTileImages[12] = Image.createImage("/res/map/pbr12.png");
            }
            if (roofTileImages[13] == null) {
                roofTileImages[13] = Image.createImage("/res/map/pbr13.png");
            }
            if (roofTileImages[14] == null) {
                roofTileImages[14] = Image.createImage("/res/map/pbr14.png");
            }
            if (roofTileImages[15] == null) {
                roofTileImages[15] = Image.createImage("/res/map/pbr15.png");
            }
            if (roofTileImages[16] == null) {
                roofTileImages[16] = Image.createImage("/res/map/pbr16.png");
            }
            if (iconFrameImage == null) {
                iconFrameImage = Image.createImage("/res/ppkhe.png");
            }
        } catch (Exception ex) {
            System.out.println("Scene2" + ex);
        }
    }

    /**
     * Image set shared by levels 2, 3, 4 and 7.
     */
    void loadMap2Images() {
        try {
            if (actorImages[0] == null) {
                actorImages[0] = Image.createImage("/res/pr0.png");
            }
            if (actorImages[3] == null) {
                actorImages[3] = Image.createImage("/res/pr3.png");
            }
            if (actorImages[7] == null) {
                actorImages[7] = Image.createImage("/res/pr7.png");
            }
            if (tileImages[0] == null) {
                tileImages[0] = Image.createImage("/res/map/p0.png");
            }
            if (tileImages[1] == null) {
                tileImages[1] = Image.createImage("/res/map/p1.png");
            }
            if (tileImages[7] == null) {
                tileImages[7] = Image.createImage("/res/map/p7.png");
            }
            if (tileImages[8] == null) {
                tileImages[8] = Image.createImage("/res/map/p8.png");
            }
            if (tileImages[9] == null) {
                tileImages[9] = Image.createImage("/res/map/p9.png");
            }
            if (tileImages[10] == null) {
                tileImages[10] = Image.createImage("/res/map/p10.png");
            }
            if (tallTileImages[0] == null) {
                tallTileImages[0] = Image.createImage("/res/map/pb0.png");
            }
            if (tallTileImages[1] == null) {
                tallTileImages[1] = Image.createImage("/res/map/pb1.png");
            }
            if (tallTileImages[7] == null) {
                tallTileImages[7] = Image.createImage("/res/map/pb7.png");
            }
            if (roofTileImages[0] == null) {
                roofTileImages[0] = Image.createImage("/res/map/pbr0.png");
            }
            if (roofTileImages[1] == null) {
                roofTileImages[1] = Image.createImage("/res/map/pbr1.png");
            }
            if (roofTileImages[2] == null) {
                roofTileImages[2] = Image.createImage("/res/map/pbr2.png");
            }
            if (roofTileImages[17] == null) {
                roofTileImages[17] = Image.createImage("/res/map/pbr17.png");
            }
            if (iconFrameImage == null) {
                iconFrameImage = Image.createImage("/res/ppkhe.png");
            }
        } catch (Exception ex) {
            System.out.println("Scene2" + ex);
        }
    }

    /**
     * Image set for level 5.
     */
    void loadMap5Images() {
        try {
            if (actorImages[0] == null) {
                actorImages[0] = Image.createImage("/res/pr0.png");
            }
            if (actorImages[1] == null) {
                actorImages[1] = Image.createImage("/res/pr1.png");
            }
            if (tileImages[7] == null) {
                tileImages[7] = Image.createImage("/res/map/p7.png");
            }
            if (tileImages[8] == null) {
                tileImages[8] = Image.createImage("/res/map/p8.png");
            }
            if (tileImages[9] == null) {
                tileImages[9] = Image.createImage("/res/map/p9.png");
            }
            if (tileImages[10] == null) {
                tileImages[10] = Image.createImage("/res/map/p10.png");
            }
            if (tileImages[12] == null) {
                tileImages[12] = Image.createImage("/res/map/p12.png");
            }
            if (tileImages[13] == null) {
                tileImages[13] = Image.createImage("/res/map/p13.png");
            }
            if (tileImages[14] == null) {
                tileImages[14] = Image.createImage("/res/map/p14.png");
            }
            if (tallTileImages[0] == null) {
                tallTileImages[0] = Image.createImage("/res/map/pb0.png");
            }
            if (tallTileImages[5] == null) {
                tallTileImages[5] = Image.createImage("/res/map/pb5.png");
            }
            if (tallTileImages[9] == null) {
                tallTileImages[9] = Image.createImage("/res/map/pb9.png");
            }
            if (tallTileImages[10] == null) {
                tallTileImages[10] = Image.createImage("/res/map/pb10.png");
            }
            if (roofTileImages[5] == null) {
                roofTileImages[5] = Image.createImage("/res/map/pbr5.png");
            }
            if (roofTileImages[7] == null) {
                roofTileImages[7] = Image.createImage("/res/map/pbr7.png");
            }
            if (roofTileImages[8] == null) {
                roofTileImages[8] = Image.createImage("/res/map/pbr8.png");
            }
            if (roofTileImages[9] == null) {
                roofTileImages[9] = Image.createImage("/res/map/pbr9.png");
            }
            if (roofTileImages[10] == null) {
                roofTileImages[10] = Image.createImage("/res/map/pbr10.png");
            }
            if (roofTileImages[11] == null) {
                roofTileImages[11] = Image.createImage("/res/map/pbr11.png");
            }
            if (roofTileImages[12] == null) {
                roofTileImages[12] = Image.createImage("/res/map/pbr12.png");
            }
            if (roofTileImages[13] == null) {
                roofTileImages[13] = Image.createImage("/res/map/pbr13.png");
            }
            if (roofTileImages[14] == null) {
                roofTileImages[14] = Image.createImage("/res/map/pbr14.png");
            }
            if (roofTileImages[16] == null) {
                roofTileImages[16] = Image.createImage("/res/map/pbr16.png");
            }
            if (iconFrameImage == null) {
                iconFrameImage = Image.createImage("/res/ppkhe.png");
            }
        } catch (Exception ex) {
            System.out.println("Scene2" + ex);
        }
    }

    /**
     * Image set shared by levels 6, 8, 9 and 10.
     */
    void loadMap6Images() {
        try {
            if (actorImages[0] == null) {
                actorImages[0] = Image.createImage("/res/pr0.png");
            }
            if (actorImages[6] == null) {
                actorImages[6] = Image.createImage("/res/pr6.png");
            }
            if (actorImages[8] == null) {
                actorImages[8] = Image.createImage("/res/pr8.png");
            }
            if (tileImages[2] == null) {
                tileImages[2] = Image.createImage("/res/map/p2.png");
            }
            if (tileImages[3] == null) {
                tileImages[3] = Image.createImage("/res/map/p3.png");
            }
            if (tileImages[7] == null) {
                tileImages[7] = Image.createImage("/res/map/p7.png");
            }
            if (tileImages[8] == null) {
                tileImages[8] = Image.createImage("/res/map/p8.png");
            }
            if (tileImages[9] == null) {
                tileImages[9] = Image.createImage("/res/map/p9.png");
            }
            if (tileImages[10] == null) {
                tileImages[10] = Image.createImage("/res/map/p10.png");
            }
            if (tallTileImages[11] == null) {
                tallTileImages[11] = Image.createImage("/res/map/pb11.png");
            }
            if (tallTileImages[12] == null) {
                tallTileImages[12] = Image.createImage("/res/map/pb12.png");
            }
            if (tallTileImages[13] == null) {
                tallTileImages[13] = Image.createImage("/res/map/pb13.png");
            }
            if (tallTileImages[14] == null) {
                tallTileImages[14] = Image.createImage("/res/map/pb14.png");
            }
            if (iconFrameImage == null) {
                iconFrameImage = Image.createImage("/res/ppkhe.png");
            }
        } catch (Exception ex) {
            System.out.println("Scene2" + ex);
        }
    }

    /**
     * Image set shared by levels 11 to 14. It is the only set that loads the boss image drawn for
     * grid code 101.
     */
    void loadMap11Images() {
        try {
            if (actorImages[0] == null) {
                actorImages[0] = Image.createImage("/res/pr0.png");
            }
            if (actorImages[5] == null) {
                actorImages[5] = Image.createImage("/res/pr5.png");
            }
            if (actorImages[9] == null) {
                actorImages[9] = Image.createImage("/res/pr9.png");
            }
            if (tileImages[14] == null) {
                tileImages[14] = Image.createImage("/res/map/p14.png");
            }
            if (tileImages[13] == null) {
                tileImages[13] = Image.createImage("/res/map/p13.png");
            }
            if (tileImages[7] == null) {
                tileImages[7] = Image.createImage("/res/map/p7.png");
            }
            if (tileImages[8] == null) {
                tileImages[8] = Image.createImage("/res/map/p8.png");
            }
            if (tileImages[9] == null) {
                tileImages[9] = Image.createImage("/res/map/p9.png");
            }
            if (tileImages[10] == null) {
                tileImages[10] = Image.createImage("/res/map/p10.png");
            }
            if (tallTileImages[0] == null) {
                tallTileImages[0] = Image.createImage("/res/map/pb0.png");
            }
            if (tallTileImages[1] == null) {
                tallTileImages[1] = Image.createImage("/res/map/pb1.png");
            }
            if (tallTileImages[7] == null) {
                tallTileImages[7] = Image.createImage("/res/map/pb7.png");
            }
            if (tallTileImages[9] == null) {
                tallTileImages[9] = Image.createImage("/res/map/pb9.png");
            }
            if (tallTileImages[10] == null) {
                tallTileImages[10] = Image.createImage("/res/map/pb10.png");
            }
            if (tallTileImages[11] == null) {
                tallTileImages[11] = Image.createImage("/res/map/pb11.png");
            }
            if (wallImages[2] == null) {
                wallImages[2] = Image.createImage("/res/map/pw2.png");
            }
            if (bossImage == null) {
                bossImage = Image.createImage("/res/map/pbm.png");
            }
            if (iconFrameImage == null) {
                iconFrameImage = Image.createImage("/res/ppkhe.png");
            }
        } catch (Exception ex) {
            System.out.println("Scene2" + ex);
        }
    }

    /**
     * Image set shared by levels 16, 17 and 19.
     */
    void loadMap16Images() {
        try {
            if (actorImages[0] == null) {
                actorImages[0] = Image.createImage("/res/pr0.png");
            }
            if (actorImages[4] == null) {
                actorImages[4] = Image.createImage("/res/pr4.png");
            }
            if (tileImages[7] == null) {
                tileImages[7] = Image.createImage("/res/map/p7.png");
            }
            if (tileImages[8] == null) {
                tileImages[8] = Image.createImage("/res/map/p8.png");
            }
            if (tileImages[9] == null) {
                tileImages[9] = Image.createImage("/res/map/p9.png");
            }
            if (tileImages[10] == null) {
                tileImages[10] = Image.createImage("/res/map/p10.png");
            }
            if (tileImages[11] == null) {
                tileImages[11] = Image.createImage("/res/map/p11.png");
            }
            if (tallTileImages[1] == null) {
                tallTileImages[1] = Image.createImage("/res/map/pb1.png");
            }
            if (tallTileImages[7] == null) {
                tallTileImages[7] = Image.createImage("/res/map/pb7.png");
            }
            if (tallTileImages[8] == null) {
                tallTileImages[8] = Image.createImage("/res/map/pb8.png");
            }
            if (tallTileImages[11] == null) {
                tallTileImages[11] = Image.createImage("/res/map/pb11.png");
            }
            if (roofTileImages[3] == null) {
                roofTileImages[3] = Image.createImage("/res/map/pbr3.png");
            }
            if (roofTileImages[4] == null) {
                roofTileImages[4] = Image.createImage("/res/map/pbr4.png");
            }
            if (wallImages[1] == null) {
                wallImages[1] = Image.createImage("/res/map/pw1.png");
            }
            if (iconFrameImage == null) {
                iconFrameImage = Image.createImage("/res/ppkhe.png");
            }
        } catch (Exception ex) {
            System.out.println("Scene2" + ex);
        }
    }

    /**
     * Image set for level 18.
     */
    void loadMap18Images() {
        try {
            if (actorImages[0] == null) {
                actorImages[0] = Image.createImage("/res/pr0.png");
            }
            if (tileImages[6] == null) {
                tileImages[6] = Image.createImage("/res/map/p6.png");
            }
            if (tileImages[7] == null) {
                tileImages[7] = Image.createImage("/res/map/p7.png");
            }
            if (tileImages[8] == null) {
                tileImages[8] = Image.createImage("/res/map/p8.png");
            }
            if (tileImages[9] == null) {
                tileImages[9] = Image.createImage("/res/map/p9.png");
            }
            if (tileImages[10] == null) {
                tileImages[10] = Image.createImage("/res/map/p10.png");
            }
            if (tallTileImages[0] == null) {
                tallTileImages[0] = Image.createImage("/res/map/pb0.png");
            }
            if (tallTileImages[1] == null) {
                tallTileImages[1] = Image.createImage("/res/map/pb1.png");
            }
            if (tallTileImages[7] == null) {
                tallTileImages[7] = Image.createImage("/res/map/pb7.png");
            }
            if (tallTileImages[8] == null) {
                tallTileImages[8] = Image.createImage("/res/map/pb8.png");
            }
            if (roofTileImages[2] == null) {
                roofTileImages[2] = Image.createImage("/res/map/pbr2.png");
            }
            if (roofTileImages[3] == null) {
                roofTileImages[3] = Image.createImage("/res/map/pbr3.png");
            }
            if (roofTileImages[4] == null) {
                roofTileImages[4] = Image.createImage("/res/map/pbr4.png");
            }
            if (wallImages[0] == null) {
                wallImages[0] = Image.createImage("/res/map/pw0.png");
            }
            if (iconFrameImage == null) {
                iconFrameImage = Image.createImage("/res/ppkhe.png");
            }
        } catch (Exception ex) {
            System.out.println("Scene18" + ex);
        }
    }

    /**
     * Reads a level from the resource named by its number. The layout is: column count, row count
     * and the grid row by row; a counted list of top wall images; a counted list of bottom wall
     * images; column and row counts and the exit table; a counted list of blocked tile codes; a
     * counted list of spawn ids; and one battle ground index.
     */
    public void loadMap(int mapNumber) {
        InputStream inputStream = getClass().getResourceAsStream("/res/map/".concat(String.valueOf(mapNumber)));
        int i = 0;
        int j = 0;

        try {
            int columns = inputStream.read();
            int row = inputStream.read();
            // The column count comes first in the file, but the array is indexed [row][column].
            mapGrid = new byte[row][columns];

            for (i = 0; i < mapGrid.length; i++) {
                for (j = 0; j < mapGrid[0].length; j++) {
                    // read returns 0 to 255, and the byte cast maps 128 to 255 onto -128 to -1.
                    // That is how mirrored tile codes and negative enemy spawn ids are stored.
                    mapGrid[i][j] = (byte) inputStream.read();
                }
            }

            mapRowsTop = new byte[inputStream.read()];
            for (i = 0; i < mapRowsTop.length; i++) {
                mapRowsTop[i] = (byte) inputStream.read();
            }

            mapRowsBottom = new byte[inputStream.read()];
            for (i = 0; i < mapRowsBottom.length; i++) {
                mapRowsBottom[i] = (byte) inputStream.read();
            }

            int objectColumns = inputStream.read();
            row = inputStream.read();
            mapObjects = new byte[row][objectColumns];

            for (i = 0; i < mapObjects.length; i++) {
                for (j = 0; j < mapObjects[0].length; j++) {
                    mapObjects[i][j] = (byte) inputStream.read();
                }
            }

            blockedTiles = new byte[inputStream.read()];
            for (i = 0; i < blockedTiles.length; i++) {
                blockedTiles[i] = (byte) inputStream.read();
            }

            spawnLevels = new byte[inputStream.read()];
            for (i = 0; i < spawnLevels.length; i++) {
                spawnLevels[i] = (byte) inputStream.read();
            }

            battleGround = inputStream.read();
        } catch (Exception ex) {
            System.out.println("ReadMapError: " + ex);
        }
        try {
            inputStream.close();
        } catch (Exception ex) {
            System.out.println("ReadMapError: " + ex);
        }
    }

    /**
     * Drops every cached image and requests garbage collection so their memory can be reclaimed
     * before the next set loads. Callers reload what they need afterwards.
     */
    public void releaseImages() {
        int i;

        if (titleImage != null) {
            titleImage = null;
        }
        if (backgroundImage != null) {
            backgroundImage = null;
        }
        if (menuBgImage != null) {
            menuBgImage = null;
        }

        for (i = 0; i < wallImages.length; i++) {
            if (wallImages[i] != null) {
                wallImages[i] = null;
            }
        }

        for (i = 0; i < actorImages.length; i++) {
            if (actorImages[i] != null) {
                actorImages[i] = null;
            }
        }

        for (i = 0; i < tileImages.length; i++) {
            if (tileImages[i] != null) {
                tileImages[i] = null;
            }
        }

        for (i = 0; i < tallTileImages.length; i++) {
            if (tallTileImages[i] != null) {
                tallTileImages[i] = null;
            }
        }

        for (i = 0; i < roofTileImages.length; i++) {
            if (roofTileImages[i] != null) {
                roofTileImages[i] = null;
            }
        }

        if (bossImage != null) {
            bossImage = null;
        }
        if (iconFrameImage != null) {
            iconFrameImage = null;
        }
        if (attackHitImage != null) {
            attackHitImage = null;
        }
        if (commandBarImage != null) {
            commandBarImage = null;
        }

        for (i = 0; i < attackFrames.length; i++) {
            if (attackFrames[i] != null) {
                attackFrames[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Runs on the event thread. It latches the press in [2] for pollKeys and records the key as
     * held in [3]; synchronisation keeps a poll from interleaving with the update.
     */
    public synchronized void keyPressed(int keyCode) {
        keyState[2] = keyState[3] = (byte) keyCode;
    }

    /**
     * Clears every slot, so a held key stops moving the hero from the next poll on.
     */
    public synchronized void keyReleased(int keyCode) {
        keyState[3] = 0;
        keyState[0] = keyState[1] = keyState[2] = 0;
    }

    // keyState[0]: key pressed this frame, keyState[1]: key held down
    public synchronized void pollKeys() {
        // The latched press moves into [0] and is then cleared, so one press is seen by exactly
        // one update, while [1] reports the held key until release. Example: press LEFT and poll
        // twice. The first poll gives [0] = [1] = LEFT; the second gives [0] = 0 and [1] = LEFT.
        keyState[0] = keyState[2];
        keyState[1] = keyState[3];
        keyState[2] = 0;
    }

    /**
     * Chooses the cursor position when the in-game menu switches state.
     */
    public void updateFocus(int focus) {
        switch (menuState) {
            case 1:
                // Back in the top column after a sub-screen, the cursor returns to the row that
                // opened it: items (2) to row 1, system (3) to row 2. First entry (0) and status
                // (4) use row 0.
                if (lastMenu != 0 && lastMenu != 4) {
                    if (lastMenu == 2) {
                        cursor = 1;
                    } else if (lastMenu == 3) {
                        cursor = 2;
                    }
                } else {
                    cursor = 0;
                }
                break;
            case 2:
                // Returning from the item action screen puts the cursor back on the slot that was
                // acted on; the selection is then cleared.
                if (selectedSlot[0] != -1) {
                    cursor = selectedSlot[0];
                } else {
                    cursor = 0;
                }
                selectedSlot[0] = -1;
                selectedSlot[1] = -1;
                break;
            case 3:
                cursor = 0;
                break;
            case 4:
                cursor = 0;
                break;
            case 5:
                cursor = 0;
                break;
            default:
                break;
        }
    }

    /**
     * In-game menu sub-states: 1 top column, 2 item list, 3 system menu, 4 status, 5 item action,
     * 6 save done. Key handlers only write pendingMenu, and the switch happens at the top of the
     * next call.
     */
    public void updateMenu() {
        if (menuState != pendingMenu) {
            lastMenu = menuState;
            menuState = pendingMenu;
            // A negative request switches to its absolute value without calling updateFocus, so
            // the current cursor is kept.
            if (menuState > 0) {
                updateFocus(menuState);
            } else {
                menuState = Math.abs(menuState);
            }
        }

        switch (menuState) {
            case 1:
                if (keyState[0] == KEY_UP) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_DOWN) {
                    moveCursorDown(2);
                } else if (keyState[0] == KEY_RIGHT_SOFT) {
                    // Leaves the menu for the scene it was opened from. The value is negated so
                    // that scene resumes without its enterScene setup.
                    nextScene = -previousScene;
                } else if (keyState[0] == KEY_LEFT_SOFT || keyState[0] == KEY_NUM5 || keyState[0] == KEY_SELECT) {
                    if (cursor == 0) {
                        pendingMenu = 4;
                    } else if (cursor == 1) {
                        pendingMenu = 2;
                    } else if (cursor == 2) {
                        pendingMenu = 3;
                    }
                }
                break;
            case 2:
                if (keyState[0] == KEY_UP) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_DOWN) {
                    moveCursorDown(inventory.length - 1);
                } else if (keyState[0] == KEY_LEFT_SOFT || keyState[0] == KEY_NUM5 || keyState[0] == KEY_SELECT) {
                    // Empty slots and the reward item (id 16) cannot be selected. These are the
                    // only kind-0 items, so drawGameMenu state 5 always finds an effect label.
                    if (inventory[cursor] != 0 && inventory[cursor] != itemStats[16][0]) {
                        selectedSlot[0] = (byte) cursor;
                        // Records the itemStats row for the detail screen. The loop does not stop
                        // at the first match, so the last row with this id is the one kept.
                        for (int i = 0; i < itemStats.length; i++) {
                            if (inventory[cursor] == itemStats[i][0]) {
                                selectedSlot[1] = (byte) i;
                            }
                        }
                        pendingMenu = 5;
                    }
                } else if (keyState[0] == KEY_RIGHT_SOFT) {
                    pendingMenu = 1;
                }
                break;
            case 3:
                if (keyState[0] == KEY_UP) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_DOWN) {
                    moveCursorDown(1);
                } else if (keyState[0] == KEY_LEFT_SOFT || keyState[0] == KEY_NUM5 || keyState[0] == KEY_SELECT) {
                    if (cursor == 0) {
                        // The confirmation appears only when the record store write succeeded;
                        // otherwise the system menu stays.
                        if (saveGame()) {
                            pendingMenu = 6;
                        }
                    } else if (cursor == 1) {
                        // Quitting wipes progress and mapId, so the next new game or load reloads
                        // its level.
                        resetState();
                        nextScene = 2;
                    }
                } else if (keyState[0] == KEY_RIGHT_SOFT) {
                    pendingMenu = 1;
                }
                break;
            case 4:
                if (keyState[0] == KEY_RIGHT_SOFT) {
                    pendingMenu = 1;
                }
                break;
            case 5:
                if (keyState[0] == KEY_UP) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_DOWN) {
                    moveCursorDown(1);
                } else if (keyState[0] == KEY_LEFT_SOFT || keyState[0] == KEY_NUM5 || keyState[0] == KEY_SELECT) {
                    if (cursor == 0) {
                        // Use goes through useItem, and discard just empties the slot. Both return
                        // to the list, where updateFocus puts the cursor back on this slot.
                        useItem(selectedSlot[0]);
                        pendingMenu = 2;
                    } else if (cursor == 1) {
                        clearSlot(selectedSlot[0]);
                        pendingMenu = 2;
                    }
                } else if (keyState[0] == KEY_RIGHT_SOFT) {
                    pendingMenu = 2;
                }
                break;
            case 6:
                // Any key returns from the confirmation to the system menu.
                if (keyState[0] != 0) {
                    pendingMenu = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The platform calls this when the canvas is hidden. Only battle, shop, win screen and world
     * (scenes above 3) pause; the logo and menus keep running.
     */
    public void hideNotify() {
        if (currentScene > 3) {
            running = false;
        }
    }

    /**
     * One game tick: applies a pending scene change, then runs that scene's update. While paused,
     * only the right soft key is checked, to resume.
     */
    public void updateFrame() {
        if (running) {
            if (currentScene != nextScene) {
                previousScene = currentScene;
                currentScene = nextScene;
                // a negative target returns to that scene without re-entering it
                if (currentScene > 0) {
                    enterScene(currentScene);
                } else {
                    currentScene = Math.abs(currentScene);
                }
            }

            switch (currentScene) {
                case 1:
                    updateTitle();
                    break;
                case 2:
                    updateMainMenu();
                    break;
                case 3:
                    updateMenu();
                    break;
                case 4:
                    updateBattle();
                    break;
                case 5:
                    updateShop();
                    break;
                case 6:
                    updateEnding();
                    break;
                case 7:
                    updateWorld();
                    break;
                default:
                    break;
            }
        } else if (keyState[0] == KEY_RIGHT_SOFT) {
            running = true;
        }
    }

    /**
     * Win screen: any key wipes progress and returns to the title scene.
     */
    public void updateEnding() {
        if (keyState[0] != 0) {
            resetState();
            nextScene = 2;
        }
    }

    /**
     * Framed panel with the victory text. Each line is drawn twice, dark first and then white one
     * pixel lower, which gives a drop shadow; the other panels follow the same pattern.
     */
    public void drawWinScreen(Graphics g) {
        int frameX = 22;
        int frameY = 21;
        int frameW = screenWidth - 43;
        int frameH = 80;

        // One fill, then four outlines stepping outward one pixel at a time, from the innermost
        // dark line to the outer shade.
        g.setColor(5784322);
        g.fillRoundRect(frameX, frameY, frameW, frameH, PANEL_CORNER, PANEL_CORNER);

        g.setColor(0);
        g.drawRoundRect(frameX + 2, frameY + 2, frameW - 4, frameH - 4, PANEL_CORNER, PANEL_CORNER);
        g.setColor(10526880);
        g.drawRoundRect(frameX + 1, frameY + 1, frameW - 2, frameH - 2, PANEL_CORNER, PANEL_CORNER);
        g.setColor(16316664);
        g.drawRoundRect(frameX, frameY, frameW, frameH, PANEL_CORNER, PANEL_CORNER);
        g.setColor(5263440);
        g.drawRoundRect(frameX - 1, frameY - 1, frameW + 2, frameH + 2, PANEL_CORNER, PANEL_CORNER);

        g.setColor(0);
        g.drawString("\u606d\u559c\u60a8\u901a\u5173", 88, 40, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", 88, 70, Graphics.TOP | Graphics.HCENTER);

        g.setColor(16777215);
        g.drawString("\u606d\u559c\u60a8\u901a\u5173", 88, 41, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", 88, 71, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Places the non-enemy actors of the current level. For each spawn id, the first matching
     * levelActorTable row takes the first free actor slot from 1 upward. Cell coordinates are
     * doubled because actor positions count half-cells.
     */
    public void spawnActors() {
        for (int i = 0; i < spawnLevels.length; i++) {
            for (int j = 0; j < levelActorTable.length; j++) {
                if (spawnLevels[i] == levelActorTable[j][0]) {
                    for (int k = 1; k < actors.length; k++) {
                        if (actors[k].state == -1) {
                            // Every entry of the row configures the same slot, so among the
                            // entries whose chapter threshold is met, the last one wins. Example:
                            // row 101 at chapter 1 uses only its first entry, because the second
                            // needs chapter 2. If no threshold is met, the slot stays free.
                            for (int l = 0; l < levelActorTable[j][1]; l++) {
                                if (chapter >= levelActorTable[j][2 + l * 9]) {
                                    // Rows with ids of 100 and above are drawn with the 25x35
                                    // enemy frame instead of 32x32. Both branches pass kind 1, the
                                    // value clearPeople looks for in info[0].
                                    if (levelActorTable[j][0] < 100) {
                                        actors[k].setup(levelActorTable[j][2 + l * 9 + 2] * 2,
                                                levelActorTable[j][2 + l * 9 + 3] * 2,
                                                ACTOR_WIDTH,
                                                ACTOR_WIDTH,
                                                levelActorTable[j][2 + l * 9 + 4],
                                                new byte[]{0, 1, 2, 3});
                                        actors[k].setData(1,
                                                levelActorTable[j][2 + l * 9 + 5],
                                                levelActorTable[j][2 + l * 9 + 6],
                                                levelActorTable[j][2 + l * 9 + 7],
                                                levelActorTable[j][2 + l * 9 + 8]);
                                    } else {
                                        actors[k].setup(levelActorTable[j][2 + l * 9 + 2] * 2,
                                                levelActorTable[j][2 + l * 9 + 3] * 2,
                                                ENEMY_WIDTH,
                                                ENEMY_HEIGHT,
                                                levelActorTable[j][2 + l * 9 + 4],
                                                new byte[]{0, 1, 2, 3});
                                        actors[k].setData(1,
                                                levelActorTable[j][2 + l * 9 + 5],
                                                levelActorTable[j][2 + l * 9 + 6],
                                                levelActorTable[j][2 + l * 9 + 7],
                                                levelActorTable[j][2 + l * 9 + 8]);
                                    }
                                }
                            }

                            // Ends both the slot loop and the row loop, so each spawn id fills at
                            // most one slot.
                            k = actors.length;
                            j = levelActorTable.length;
                        }
                    }
                }
            }
        }
    }

    // random free cell that is not right next to the hero
    public int[] pickSpawnPoint() {
        // Starting from (-1, -1) makes canMoveTo report blocked, so the loop always draws at least
        // once. It keeps drawing until the cell is free and dist is at least 2. dist compares the
        // doubled cell sum with the hero's posX + posY. Example: hero at (10, 6) and candidate
        // cell (4, 3) give |14 - 16| = 2, which is accepted. Cells whose sum equals the hero's
        // give 0, however far away they are.
        int[] pos = new int[]{-1, -1, -1};
        int dist = 0;
        // Passing -1 as the actor makes the actor check include the hero and keeps exits from
        // queuing a map change.
        while (canMoveTo(-1, pos[0] * 2, pos[1] * 2) || dist < 2) {
            pos[0] = (rng.nextInt() >>> 1) % mapGrid[0].length;
            pos[1] = (rng.nextInt() >>> 1) % mapGrid.length;
            // Random starting state from 0 to 6.
            pos[2] = (rng.nextInt() >>> 1) % 7;
            dist = Math.abs(pos[0] * 2 + pos[1] * 2 - (actors[0].posX + actors[0].posY));
        }
        return pos;
    }

    /**
     * Places enemies. For each spawn id, the first matching actorStats row takes the first free
     * slot from 1 upward. A column 3 of -1 means a random cell from pickSpawnPoint; otherwise
     * columns 3 to 5 give a fixed cell and state. The slot gets kind 2, the row's image index, and
     * the row number, which canMoveTo later copies into enemyIndex.
     */
    public void spawnEnemies() {
        int[] pos = new int[3];
        pos[0] = -1;
        pos[1] = -1;
        pos[2] = -1;

        for (int i = 0; i < spawnLevels.length; i++) {
            for (int j = 0; j < actorStats.length; j++) {
                if (spawnLevels[i] == actorStats[j][0]) {
                    for (int k = 1; k < actors.length; k++) {
                        if (actors[k].state == -1) {
                            if (actorStats[j][3] == -1) {
                                pos = pickSpawnPoint();
                            } else {
                                pos[0] = actorStats[j][3];
                                pos[1] = actorStats[j][4];
                                pos[2] = actorStats[j][5];
                            }
                            actors[k].setup(pos[0] * 2, pos[1] * 2, ACTOR_WIDTH, ACTOR_WIDTH, pos[2], new byte[]{0, 1, 2, 3});
                            actors[k].setData(2, actorStats[j][12], j, 0, 0);
                            // Ends both loops, so each spawn id yields at most one enemy.
                            k = actors.length;
                            j = actorStats.length;
                        }
                    }
                }
            }
        }
    }

    /**
     * Frees every enemy slot (kind 2), starting from slot 1 so the hero is never touched.
     */
    public void clearEnemies() {
        for (int i = 1; i < actors.length; i++) {
            if (actors[i].info[0] == 2) {
                actors[i].state = -1;
            }
        }
    }

    /**
     * Frees every person slot (kind 1) so spawnActors can fill them again for the current chapter.
     */
    public void clearPeople() {
        for (int i = 1; i < actors.length; i++) {
            if (actors[i].info[0] == 1) {
                actors[i].state = -1;
            }
        }
    }

    /**
     * Switches to a level. It swaps in the level's image set, resets any conversation, and places
     * the hero at the saved cell before reading the map and respawning actors. The hero is placed
     * first so pickSpawnPoint measures distance from the new position. loadMap runs before
     * spawning because both spawn methods read spawnLevels and mapGrid.
     */
    public void loadLevel(int level) {
        switch (level) {
            case 1:
                releaseImages();
                loadMap1Images();
                break;
            case 2:
            case 3:
            case 4:
            case 7:
                releaseImages();
                loadMap2Images();
                break;
            case 5:
                releaseImages();
                loadMap5Images();
                break;
            case 6:
            case 8:
            case 9:
            case 10:
                releaseImages();
                loadMap6Images();
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                releaseImages();
                loadMap11Images();
                break;
            case 15:
                releaseImages();
                loadImages(7);
                break;
            case 16:
            case 17:
            case 19:
                releaseImages();
                loadMap16Images();
                break;
            case 18:
                releaseImages();
                loadMap18Images();
                break;
            default:
                break;
        }

        talkTarget = -1;
        savedTalkerState = -1;
        // The hero has six walk frames, so drawActor shows states 6 to 11 as mirrors of 0 to 5.
        actors[0].setup(savedX * 2, savedY * 2, HERO_WIDTH, HERO_HEIGHT, savedDir, new byte[]{0, 1, 2, 3, 4, 5});
        loadMap(level);
        clearEnemies();
        spawnEnemies();
        clearPeople();
        spawnActors();
    }

    // actor in front of the hero and the frame it should turn to; enemies are ignored
    public byte[] findAdjacentActor() {
        // Only the first frame of each direction is tested. moveHero resets the hero to that frame
        // whenever no key is held, so talking works while standing still. The second byte turns
        // the partner back toward the hero. Example: a hero facing y - 1 (state 6) turns the
        // partner to frame 2, the frame stepActor uses for moving y + 1.
        byte[] result = new byte[]{-1, -1};

        if (actors[0].state == tilesPerSide * 2) {
            result[0] = (byte) findActorAt(0, actors[0].posX, actors[0].posY - 1);
            if (result[0] != -1) {
                result[1] = 2;
            }
        } else if (actors[0].state == tilesPerSide) {
            result[0] = (byte) findActorAt(0, actors[0].posX, actors[0].posY + 1);
            if (result[0] != -1) {
                result[1] = 4;
            }
        } else if (actors[0].state == 0) {
            result[0] = (byte) findActorAt(0, actors[0].posX - 1, actors[0].posY);
            if (result[0] != -1) {
                result[1] = 6;
            }
        } else if (actors[0].state == tilesPerSide * 3) {
            result[0] = (byte) findActorAt(0, actors[0].posX + 1, actors[0].posY);
            if (result[0] != -1) {
                result[1] = 0;
            }
        }

        // Enemies are excluded here; bumping into them starts a battle through canMoveTo instead.
        if (result[0] != -1 && actors[result[0]].info[0] == 2) {
            result[0] = -1;
        }
        return result;
    }

    /**
     * Entry hook for battle sub-states.
     */
    public void onBattleStateChange(int state) {
        switch (state) {
            case 1:
                // On the first command menu of a battle, the foe starts at the full HP from column
                // 6. Coming back from the item list puts the cursor on the item command.
                if (prevBattleState == 0) {
                    enemyHp = actorStats[enemyIndex][6];
                    cursor = 0;
                } else if (prevBattleState == 5) {
                    cursor = 2;
                }
                break;
            case 5:
                cursor = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Cursor moves stop at the bounds instead of wrapping. Example: moveCursorDown(3) with the
     * cursor at 3 leaves it at 3.
     */
    public void moveCursorUp(int minIndex) {
        cursor = cursor != minIndex ? cursor - 1 : cursor;
    }

    public void moveCursorDown(int maxIndex) {
        cursor = cursor != maxIndex ? cursor + 1 : cursor;
    }

    /**
     * Sleeps the loop thread, so battle animation states take this long on top of the normal frame
     * wait. An interrupt just ends the sleep early.
     */
    public void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * No bounds check here; the shop checks affordability before calling spendGold.
     */
    public void addGold(int amount) {
        stats[13] += amount;
    }

    public void spendGold(int amount) {
        stats[13] -= amount;
    }

    /**
     * Battle sub-states: 1 commands, 2 attack animation, 3 foe's turn, 4 magic animation, 5 item
     * list, 6 victory, 7 defeat, 8 failed escape, 9 damage resolution, 10 reward item message. A
     * plain attack runs 1, 2, 9, 3, 9 and back to 1.
     */
    public void updateBattle() {
        if (nextBattleState != battleState) {
            prevBattleState = battleState;
            battleState = nextBattleState;
            onBattleStateChange(battleState);
        }
        switch (battleState) {
            case 1:
                if (keyState[0] == KEY_LEFT) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_RIGHT) {
                    moveCursorDown(3);
                } else if (keyState[0] == KEY_LEFT_SOFT || keyState[0] == KEY_NUM5 || keyState[0] == KEY_SELECT) {
                    if (cursor == 0) {
                        nextBattleState = 2;
                    } else if (cursor == 1) {
                        // Magic is allowed only with at least stats[14] MP; drawCommandBar shows a
                        // warning in that case.
                        if (stats[3] >= stats[14]) {
                            nextBattleState = 4;
                        }
                    } else if (cursor == 2) {
                        nextBattleState = 5;
                    } else if (cursor == 3) {
                        // bosses cannot be fled from
                        if ((rng.nextInt() >>> 1) % 4 == 0 && actorStats[enemyIndex][0] > -100) {
                            // Escape succeeds one time in four and resumes the previous scene
                            // without its setup. Failure shows the message of state 8, after which
                            // the foe takes its turn.
                            nextScene = -previousScene;
                        } else {
                            nextBattleState = 8;
                        }
                    }
                }
                break;
            case 2:
                pause(50);
                // Three ticks, one per animation frame. drawBattleSprites paints frame attackFrame
                // and resets the counter after the third.
                attackFrame++;
                if (attackFrame == 3) {
                    nextBattleState = 9;
                }
                break;
            case 3:
                // The foe's turn: after a pause, state 9 applies the foe's damage to the hero.
                pause(300);
                nextBattleState = 9;
                cursor = 0;
                break;
            // Magic uses the same three-frame animation as a plain attack.
            case 4:
                pause(50);
                attackFrame++;
                if (attackFrame == 3) {
                    nextBattleState = 9;
                }
                break;
            case 5:
                if (keyState[0] == KEY_UP) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_DOWN) {
                    moveCursorDown(inventory.length - 1);
                } else if (keyState[0] == KEY_LEFT_SOFT || keyState[0] == KEY_NUM5 || keyState[0] == KEY_SELECT) {
                    // Empty slots and the reward item are skipped, and only an item that useItem
                    // accepts ends the turn; the foe then attacks through state 3.
                    if (inventory[cursor] != 0 && inventory[cursor] != itemStats[16][0] && useItem(cursor)) {
                        nextBattleState = 3;
                    }
                } else if (keyState[0] == KEY_RIGHT_SOFT) {
                    nextBattleState = 1;
                }
                break;
            case 6:
                // On the first tick after victory the foe's slot is still live, so the rewards are
                // paid and the slot is freed; this branch therefore runs once. Later ticks wait
                // for a key and resume the previous scene.
                if (actors[enemyActor].state != -1) {
                    addExp(actorStats[enemyIndex][9]);
                    addGold(actorStats[enemyIndex][10]);
                    removeActor(enemyActor);
                } else if (keyState[0] != 0) {
                    nextScene = -previousScene;
                }
                break;
            case 7:
                // Defeat: any key wipes progress and returns to the title.
                if (keyState[0] != 0) {
                    resetState();
                    nextScene = 2;
                }
                break;
            case 8:
                if (keyState[0] != 0) {
                    nextBattleState = 9;
                }
                break;
            case 9: {
                int attackPower = 0;
                // Hero's attack: base attack plus the equipped weapon's bonus (0 if its id has no
                // itemStats row), minus the foe's defence, with a minimum of 2. Example for a new
                // game: 15 plus 5 for weapon id 17 is 20, against defence 12, so 8 damage.
                if (prevBattleState == 2) {
                    for (int i = 0; i < itemStats.length; i++) {
                        if (stats[9] == itemStats[i][0]) {
                            attackPower = stats[5] + itemStats[i][2];
                            break;
                        }
                    }
                    if (attackPower > actorStats[enemyIndex][8]) {
                        enemyHp -= attackPower - actorStats[enemyIndex][8];
                    } else {
                        enemyHp -= 2;
                    }
                    nextBattleState = 3;
                } else if (prevBattleState == 3) {
                    for (int i = 0; i < itemStats.length; i++) {
                        if (stats[10] == itemStats[i][0]) {
                            attackPower = stats[6] + itemStats[i][2];
                            break;
                        }
                    }
                    if (actorStats[enemyIndex][7] > attackPower) {
                        stats[1] -= actorStats[enemyIndex][7] - attackPower;
                    } else {
                        stats[1]--;
                    }
                    nextBattleState = 1;
                } else if (prevBattleState == 4) {
                    for (int i = 0; i < itemStats.length; i++) {
                        if (stats[9] == itemStats[i][0]) {
                            attackPower = stats[5] + itemStats[i][2];
                            break;
                        }
                    }
                    if (attackPower > actorStats[enemyIndex][8]) {
                        enemyHp -= attackPower - actorStats[enemyIndex][8];
                    } else {
                        enemyHp -= 2;
                    }
                    stats[3] -= stats[14];
                    nextBattleState = 2;
                } else if (prevBattleState == 8) {
                    nextBattleState = 3;
                }
                pause(100);
                // Checked after every resolution. Beating the foe with id -103 ends the game with
                // the win scene instead of the normal victory state, and a hero at 0 HP or less
                // loses.
                if (enemyHp <= 0) {
                    if (actorStats[enemyIndex][0] == -103) {
                        nextScene = 6;
                    } else {
                        nextBattleState = 6;
                    }
                } else if (stats[1] <= 0) {
                    nextBattleState = 7;
                }
                break;
            }
            case 10:
                // Same run-once pattern as state 6: while the foe's slot is live, the reward item
                // is added and the slot is freed.
                if (actors[enemyActor].state != -1) {
                    addItem(itemStats[16][0]);
                    removeActor(enemyActor);
                } else if (keyState[0] != 0) {
                    nextBattleState = 6;
                }
                break;
            default:
                break;
        }
    }

    public void removeActor(int index) {
        actors[index].state = -1;
    }

    /**
     * Adds experience and applies every level-up it covers. Each level restores HP and MP to their
     * new maxima, raises max MP by 5, keeps the surplus, and sets the next threshold to twice the
     * old one plus the new level. Even levels give +6 max HP, attack + level/2 and defence +
     * (level+1)/2; odd levels give +4 and swap the halves. Example: level 1 at 20 of 14 becomes
     * level 2 with max HP 28, attack +1, defence +1 and 6 toward 30.
     */
    public void addExp(int amount) {
        stats[7] += amount;
        while (stats[7] >= stats[8]) {
            stats[0]++;
            if (stats[0] % 2 == 0) {
                stats[2] += 6;
                stats[5] += stats[0] >> 1;
                stats[6] += 1 + stats[0] >> 1;
            } else {
                stats[2] += 4;
                stats[5] += 1 + stats[0] >> 1;
                stats[6] += stats[0] >> 1;
            }
            stats[1] = stats[2];
            stats[4] += 5;
            stats[3] = stats[4];
            stats[7] -= stats[8];
            stats[8] = stats[8] + stats[8] + stats[0];
        }
    }

    /**
     * Empties a slot; a slot that is already empty is left as it is.
     */
    public void clearSlot(int index) {
        if (inventory[index] != 0) {
            inventory[index] = 0;
        }
    }

    /**
     * Applies the item in an inventory slot according to its kind. Weapons and armour swap with
     * the equipped item, so the old equipment's id goes into the slot. HP and MP items add their
     * amount, capped at the maximum, and empty the slot. Example: HP 10 of 22 with id 2 gives 22,
     * not 30. Returns false for kind 0 or an id with no itemStats row.
     */
    public boolean useItem(int index) {
        int itemIndex = -1;
        for (int i = 0; i < itemStats.length; i++) {
            if (itemStats[i][0] == inventory[index]) {
                switch (itemStats[i][1]) {
                    case 1: {
                        byte tempWeapon = (byte) stats[9];
                        stats[9] = itemStats[i][0];
                        inventory[index] = tempWeapon;
                        return true;
                    }
                    case 2: {
                        byte tempArmor = (byte) stats[10];
                        stats[10] = itemStats[i][0];
                        inventory[index] = tempArmor;
                        return true;
                    }
                    case 3:
                        stats[1] += itemStats[i][2];
                        if (stats[1] > stats[2]) {
                            stats[1] = stats[2];
                        }
                        clearSlot(index);
                        return true;
                    case 4:
                        stats[3] += itemStats[i][2];
                        if (stats[3] > stats[4]) {
                            stats[3] = stats[4];
                        }
                        clearSlot(index);
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    /**
     * World tick. It loads a requested level, moves the hero on the held key unless talking, moves
     * the camera, and lets free actors wander. Then it handles the talk key (5) and the menu key.
     */
    public void updateWorld() {
        byte[] findResult;

        // nextMap is set by exits in canMoveTo, by a new game and by loadSave; the level loads at
        // the start of the next world tick.
        if (nextMap != mapId) {
            mapId = nextMap;
            loadLevel(mapId);
        }

        if (talkTarget == -1) {
            moveHero(keyState[1]);
        }

        updateCamera();

        for (int i = 1; i < actors.length; i++) {
            // Actors with a negative info[1] never wander, and the conversation partner stands
            // still too.
            if (actors[i].state != -1 && actors[i].info[1] >= 0 && i != talkTarget) {
                updateWander(i);
            }
        }

        if (keyState[0] == KEY_NUM5) {
            // A conversation can start only when both markers are clear. The partner turns toward
            // the hero only when it uses the 32x32 person frame.
            if (talkTarget == -1 && savedTalkerState == -1) {
                findResult = findAdjacentActor();
                if (findResult[0] != -1) {
                    talkTarget = findResult[0];
                    savedTalkerState = actors[talkTarget].state;
                    if (actors[talkTarget].width == 32 && actors[talkTarget].height == 32) {
                        actors[talkTarget].state = findResult[1];
                    }

                    dialogPage = 0;
                    // Example: a 25-character text gives 25 / 11 = 2, the index of its last line
                    // (characters 22 to 24). A 22-character text also gives 2, and because it fits
                    // exactly the count drops to 1.
                    dialogPageCount = dialogues[actors[talkTarget].info[2]].length() / 11;

                    if (dialogues[actors[talkTarget].info[2]].length() % 11 == 0) {
                        dialogPageCount--;
                    }
                }
            } else if (dialogPage + 1 < dialogPageCount) {
                dialogPage += 2;
            } else {
                if (actors[talkTarget].width == 32 && actors[talkTarget].height == 32) {
                    actors[talkTarget].state = (byte) savedTalkerState;
                }

                // A non-zero info[4] opens the shop after the talk; the loop leaves shopIndex at
                // the last shop row.
                if (actors[talkTarget].info[4] != 0) {
                    for (int shopStockIndex = 0; shopStockIndex < shopStock.length; shopStockIndex++) {
                        shopIndex = shopStockIndex;
                        nextScene = 5;
                    }
                }

                if (actors[talkTarget].info[3] != 0) {
                    // info[3] advances the story. At chapters 2 and 3, people are respawned for
                    // the new chapter and the matching boss fight starts at once.
                    // actors[enemyActor] is made live so battle state 6 pays the rewards. At
                    // chapter 4 the final fight starts, and its victory goes to the win scene
                    // instead.
                    chapter += actors[talkTarget].info[3];
                    if (chapter == 2) {
                        clearPeople();
                        spawnActors();
                        for (byte actorStatsIndex = 0; actorStatsIndex < actorStats.length; actorStatsIndex++) {
                            if (actorStats[actorStatsIndex][0] == -101) {
                                enemyIndex = actorStatsIndex;
                                actors[enemyActor].state = 1;
                                nextScene = 4;
                            }
                        }
                    } else if (chapter == 3) {
                        clearPeople();
                        spawnActors();
                        for (byte actorStatsIndex = 0; actorStatsIndex < actorStats.length; actorStatsIndex++) {
                            if (actorStats[actorStatsIndex][0] == -102) {
                                enemyIndex = actorStatsIndex;
                                actors[enemyActor].state = 1;
                                nextScene = 4;
                            }
                        }
                    } else if (chapter == 4) {
                        clearPeople();
                        spawnActors();
                        for (byte actorStatsIndex = 0; actorStatsIndex < actorStats.length; actorStatsIndex++) {
                            if (actorStats[actorStatsIndex][0] == -103) {
                                enemyIndex = actorStatsIndex;
                                nextScene = 4;
                            }
                        }
                    }
                }

                // Clears the conversation so the hero can move and the next press starts a new
                // talk.
                savedTalkerState = -1;
                talkTarget = -1;
                dialogPage = 0;
                dialogPageCount = 0;
            }
        } else if (keyState[0] == KEY_LEFT_SOFT && talkTarget == -1 && savedTalkerState == -1) {
            nextScene = 3;
        }
    }

    /**
     * Keeps the hero's cell at a fixed screen spot. For even positions the tile formulas put the
     * hero's cell at (96, 144), wherever it is on the map.
     */
    public void updateCamera() {
        camX = actors[0].posX - 24;
        camY = actors[0].posY - 12;
    }

    // turns the actor and steps it one cell; returns 1 when it only turned to a new direction
    public int stepActor(int actorIndex, int keyCode) {
        // Key to direction: 1 moves x - 1 with frames 0 and 1, 3 moves y - 1 with 4 and 5, 7 moves
        // y + 1 with 2 and 3, and 9 moves x + 1 with 6 and 7. Each step alternates the pair of
        // frames. An actor facing another way is turned to the first frame of the pair and not
        // moved.
        switch (keyCode) {
            case KEY_NUM1:
                if (actors[actorIndex].state == 0) {
                    actors[actorIndex].state = 1;
                } else if (actors[actorIndex].state == 1) {
                    actors[actorIndex].state = 0;
                } else {
                    actors[actorIndex].state = 0;
                    return 1;
                }

                // canMoveTo returns true when blocked, so the step happens only onto a free spot.
                // The check can also start a battle when an enemy walks into the hero.
                if (!canMoveTo(actorIndex, actors[actorIndex].posX - 1, actors[actorIndex].posY)) {
                    actors[actorIndex].move(-1, 0);
                }
                break;
            case KEY_NUM3:
                if (actors[actorIndex].state == 4) {
                    actors[actorIndex].state = 5;
                } else if (actors[actorIndex].state == 5) {
                    actors[actorIndex].state = 4;
                } else {
                    actors[actorIndex].state = 4;
                    return 1;
                }

                if (!canMoveTo(actorIndex, actors[actorIndex].posX, actors[actorIndex].posY - 1)) {
                    actors[actorIndex].move(0, -1);
                }
                break;
            case KEY_NUM7:
                if (actors[actorIndex].state == 2) {
                    actors[actorIndex].state = 3;
                } else if (actors[actorIndex].state == 3) {
                    actors[actorIndex].state = 2;
                } else {
                    actors[actorIndex].state = 2;
                    return 1;
                }

                if (!canMoveTo(actorIndex, actors[actorIndex].posX, actors[actorIndex].posY + 1)) {
                    actors[actorIndex].move(0, 1);
                }
                break;
            case KEY_NUM9:
                if (actors[actorIndex].state == 6) {
                    actors[actorIndex].state = 7;
                } else if (actors[actorIndex].state == 7) {
                    actors[actorIndex].state = 6;
                } else {
                    actors[actorIndex].state = 6;
                    return 1;
                }

                if (!canMoveTo(actorIndex, actors[actorIndex].posX + 1, actors[actorIndex].posY)) {
                    actors[actorIndex].move(1, 0);
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Random walk for one actor, called once per world tick. On even ticks up to 10 it keeps
     * walking the way it faces, and an actor that only turned jumps its timer to 10. At 10 or more
     * it picks a different random direction, steps, and restarts the timer. Trace: steps at ticks
     * 0, 2, 4, 6, 8 and 10, plus the new-direction step at 10, and then the cycle repeats.
     */
    public void updateWander(int actorIndex) {
        int prevMoveKey = -1;
        int moveKey = -100;
        int turnedOnly = -100;
        int newDirection = -1;

        if (actors[actorIndex].wanderTimer % 2 == 0 && actors[actorIndex].wanderTimer <= 10) {
            if (actors[actorIndex].state != 4 && actors[actorIndex].state != 5) {
                if (actors[actorIndex].state != 2 && actors[actorIndex].state != 3) {
                    if (actors[actorIndex].state != 0 && actors[actorIndex].state != 1) {
                        if (actors[actorIndex].state == 6 || actors[actorIndex].state == 7) {
                            moveKey = KEY_NUM9;
                        }
                    } else {
                        moveKey = KEY_NUM1;
                    }
                } else {
                    moveKey = KEY_NUM7;
                }
            } else {
                moveKey = KEY_NUM3;
            }
            turnedOnly = stepActor(actorIndex, moveKey);
            if (turnedOnly != 0) {
                actors[actorIndex].wanderTimer = 10;
            }
        }

        if (actors[actorIndex].wanderTimer >= 10) {
            prevMoveKey = moveKey;
            // Redraws until the key differs from the one just used, so every redirect changes
            // direction.
            while (moveKey == prevMoveKey) {
                newDirection = (rng.nextInt() >>> 1) % 4;
                if (newDirection == 0) {
                    moveKey = KEY_NUM3;
                } else if (newDirection == 1) {
                    moveKey = KEY_NUM7;
                } else if (newDirection == 2) {
                    moveKey = KEY_NUM1;
                } else {
                    moveKey = KEY_NUM9;
                }
            }

            stepActor(actorIndex, moveKey);
            actors[actorIndex].wanderTimer = 0;
        }

        actors[actorIndex].wanderTimer++;
    }

    /**
     * Hero movement from the held key; number keys and arrows map to the same directions. If the
     * hero already faces that way, the frame advances and the position moves one unit. Otherwise
     * the hero only turns to the first frame of the new direction.
     */
    public void moveHero(int direction) {
        int[] pos = new int[3];
        pos[0] = actors[0].state;
        pos[1] = actors[0].posX;
        pos[2] = actors[0].posY;

        if (direction == KEY_NUM3 || direction == KEY_UP) {
            // Walking cycles through the frames after the first, which is the standing pose. With
            // three frames per side the up states go 6, 7, 8, 7, 8. Reaching the last index of the
            // range without a match means the hero faced elsewhere, so it turns instead.
            for (int i = tilesPerSide * 2; i < tilesPerSide * 3; i++) {
                if (pos[0] == i) {
                    pos[0]++;
                    if (pos[0] == tilesPerSide * 3) {
                        pos[0] = tilesPerSide * 2 + 1;
                    }
                    pos[2]--;
                    break;
                } else if (i == tilesPerSide * 3 - 1) {
                    pos[0] = tilesPerSide * 2;
                }
            }
        } else if (direction == KEY_NUM7 || direction == KEY_DOWN) {
            for (int i = tilesPerSide; i < tilesPerSide * 2; i++) {
                if (pos[0] == i) {
                    pos[0]++;
                    if (pos[0] == tilesPerSide * 2) {
                        pos[0] = tilesPerSide + 1;
                    }
                    pos[2]++;
                    break;
                } else if (i == tilesPerSide * 2 - 1) {
                    pos[0] = tilesPerSide;
                }
            }
        } else if (direction == KEY_NUM1 || direction == KEY_LEFT) {
            for (int i = 0; i < tilesPerSide; i++) {
                if (pos[0] == i) {
                    pos[0]++;
                    if (pos[0] == tilesPerSide) {
                        pos[0] = 1;
                    }
                    pos[1]--;
                    break;
                } else if (i == tilesPerSide - 1) {
                    pos[0] = 0;
                }
            }
        } else if (direction == KEY_NUM9 || direction == KEY_RIGHT) {
            for (int i = tilesPerSide * 3; i < tilesPerSide * 4; i++) {
                if (pos[0] == i) {
                    pos[0]++;
                    if (pos[0] == tilesPerSide * 4) {
                        pos[0] = tilesPerSide * 3 + 1;
                    }
                    pos[1]++;
                    break;
                } else if (i == tilesPerSide * 4 - 1) {
                    pos[0] = tilesPerSide * 3;
                }
            }
        } else if (direction == 0) {
            if (pos[0] < tilesPerSide) {
                pos[0] = 0;
            } else if (pos[0] < tilesPerSide * 2) {
                pos[0] = tilesPerSide;
            } else if (pos[0] < tilesPerSide * 3) {
                pos[0] = tilesPerSide * 2;
            } else if (pos[0] < tilesPerSide * 4) {
                pos[0] = tilesPerSide * 3;
            }
        }

        // The new frame is kept even when the move is blocked, so the hero can turn in place.
        actors[0].state = (byte) pos[0];
        if (!canMoveTo(0, pos[1], pos[2])) {
            actors[0].setPosition(pos[1], pos[2]);
        }
    }

    /**
     * Clears to black, then draws the running scene, or the pause screen while paused.
     */
    public void paint(Graphics g) {
        g.setFont(defaultFont);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (running) {
            switch (currentScene) {
                case 1:
                    drawLogo(g);
                    break;
                case 2:
                    drawMainMenu(g);
                    break;
                case 3:
                    drawGameMenu(g);
                    break;
                case 4:
                    drawBattle(g);
                    break;
                case 5:
                    drawShop(g);
                    break;
                case 6:
                    drawWinScreen(g);
                    break;
                case 7:
                    drawGameScene(g);
                    break;
                default:
                    break;
            }
        } else {
            drawPaused(g);
        }
    }

    /**
     * Draws text with a one-pixel outline: four copies in bgColor shifted left, right, up and
     * down, then one in color on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int color, int bgColor, int x, int y, int anchor, Font font) {
        g.setFont(font);
        g.setColor(bgColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Returns the first live actor, other than actorIndex, whose footprint overlaps (x, y). Lower
     * slots win, so the hero is found before anyone else.
     */
    public int findActorAt(int actorIndex, int x, int y) {
        for (int i = 0; i < actors.length; i++) {
            if (actorIndex != i && actors[i].state != -1 && collides(x, y, actors[i].posX, actors[i].posY)) {
                return i;
            }
        }
        return -1;
    }

    // true when the position is blocked; touching an enemy starts a battle, touching an exit queues a map change
    public boolean canMoveTo(int actorIndex, int x, int y) {
        // Actor positions count half-cells, so the footprint covers grid columns x / 2 to (x + 1)
        // / 2 and rows y / 2 to (y + 1) / 2. Example: x = 4 touches column 2 only, while x = 5
        // touches columns 2 and 3.
        byte[] corners = new byte[4];
        byte[] gridCoords = new byte[4];
        gridCoords[0] = (byte) (x / 2);
        gridCoords[1] = (byte) (y / 2);
        gridCoords[2] = (byte) ((x + 2 - 1) / 2);
        gridCoords[3] = (byte) ((y + 2 - 1) / 2);

        // Positions off the map are blocked.
        if (x < 0 || y < 0 || gridCoords[2] >= mapGrid[0].length || gridCoords[3] >= mapGrid.length) {
            return true;
        }

        int collidedActorIndex = findActorAt(actorIndex, x, y);

        // Contact with any actor blocks. A battle starts either when the hero walks into an enemy
        // or when an enemy walks into the hero; the enemy's slot and actorStats row are recorded
        // for the battle.
        if (collidedActorIndex != -1) {
            if (actorIndex == 0) {
                if (actors[collidedActorIndex].info[0] == 2) {
                    enemyActor = collidedActorIndex;
                    enemyIndex = actors[collidedActorIndex].info[2];
                    nextScene = 4;
                }
            } else if (actorIndex > 0 && actors[actorIndex].info[0] == 2 && collidedActorIndex == 0) {
                enemyActor = actorIndex;
                enemyIndex = actors[actorIndex].info[2];
                nextScene = 4;
            }
            return true;
        }

        // Exit cells also block. Only the hero queues the target level and its cell and state
        // there, which updateWorld loads next tick; other actors are simply kept off exits.
        for (int i = 0; i < mapObjects.length; i++) {
            if (mapObjects[i][0] == mapId) {
                for (int j = 5; j < 10; j += 2) {
                    if (gridCoords[0] == mapObjects[i][j] && gridCoords[1] == mapObjects[i][j + 1]
                            || gridCoords[0] == mapObjects[i][j] && gridCoords[3] == mapObjects[i][j + 1]
                            || gridCoords[2] == mapObjects[i][j] && gridCoords[1] == mapObjects[i][j + 1]
                            || gridCoords[2] == mapObjects[i][j] && gridCoords[3] == mapObjects[i][j + 1]) {
                        if (actorIndex == 0) {
                            nextMap = mapObjects[i][1];
                            savedX = mapObjects[i][2];
                            savedY = mapObjects[i][3];
                            savedDir = mapObjects[i][4];
                        }
                        return true;
                    }
                }
            }
        }

        // Tile codes under the four footprint corners. A corner blocks when its absolute code is
        // listed, so mirrored tiles block like their unmirrored form.
        corners[0] = mapGrid[gridCoords[1]][gridCoords[0]];
        corners[1] = mapGrid[gridCoords[1]][gridCoords[2]];
        corners[2] = mapGrid[gridCoords[3]][gridCoords[0]];
        corners[3] = mapGrid[gridCoords[3]][gridCoords[2]];

        for (int i = 0; i < corners.length; i++) {
            for (int j = 0; j < blockedTiles.length; j++) {
                if (Math.abs(corners[i]) == blockedTiles[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Portraits with HP and MP bars for both sides. charSide chooses which portrait gets the
     * highlight colour: 1 the hero's (foe attacking), 2 the foe's (hero attacking), 0 neither. The
     * group starts at x = (240 - 128) / 2 = 56.
     */
    public void drawBattleHud(Graphics g, int charSide) {
        int barX = (screenWidth - 128) / 2;
        if (charSide == 1) {
            g.setColor(16711680);
        } else {
            g.setColor(1736660);
        }

        g.fillRect(barX + 2, 3, 16, 15);
        drawFrame(g, barX + 3, 3, 15, 15, stats[12], iconFrameImage);

        g.setColor(0);
        g.drawRect(barX + 2, 2, 16, 15);
        drawBar(g, barX + 21, 3, stats[1], stats[2]);
        drawThinBar(g, barX + 21, 10, stats[3], stats[4]);

        if (charSide == 2) {
            g.setColor(16711680);
        } else {
            g.setColor(1736660);
        }

        g.fillRect(barX + 66, 3, 16, 15);
        drawFrame(g, barX + 67, 3, 15, 15, actorStats[enemyIndex][1], iconFrameImage);

        g.setColor(0);
        g.drawRect(barX + 66, 2, 16, 15);
        drawBar(g, barX + 85, 3, enemyHp, actorStats[enemyIndex][6]);
    }

    /**
     * Battle figures. Mode 0 draws both sides in place. Mode 1 draws the hero's attack: the foe
     * alone, 4 pixels left and 2 up, with the current attack frame and, on the last frame, the hit
     * image. Mode 2 draws the hero and, next to it, the attacking foe. Normal foes use frame 2 of
     * a 32x32 sheet; bosses -101 and -103 use a whole image; -102 uses frame 0 of a 25x35 sheet.
     * The negative offsets shift everything 30 right and 45 down.
     */
    public void drawBattleSprites(Graphics g, int mode) {
        int offsetX = -30;
        int offsetY = -45;

        if (mode == 0) {
            drawFrame(g, 108 - offsetX, 101 - offsetY, HERO_WIDTH, HERO_HEIGHT, 0, actorImages[0]);
            if (actorStats[enemyIndex][0] > -100) {
                drawSpriteFrame(g, 40 - offsetX, 70 - offsetY, ACTOR_WIDTH, ACTOR_WIDTH, 2, actorImages[actorStats[enemyIndex][12]]);
            } else if (actorStats[enemyIndex][0] == -101) {
                g.drawImage(actorImages[actorStats[enemyIndex][12]], 40 - offsetX, 70 - offsetY, Graphics.TOP | Graphics.LEFT);
            } else if (actorStats[enemyIndex][0] == -103) {
                g.drawImage(actorImages[actorStats[enemyIndex][12]], 40 - offsetX, 70 - offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                drawSpriteFrame(g, 40 - offsetX, 70 - offsetY, ENEMY_WIDTH, ENEMY_HEIGHT, 0, actorImages[actorStats[enemyIndex][12]]);
            }
        } else if (mode == 1) {
            if (actorStats[enemyIndex][0] > -100) {
                drawSpriteFrame(g, 36 - offsetX, 68 - offsetY, ACTOR_WIDTH, ACTOR_WIDTH, 2, actorImages[actorStats[enemyIndex][12]]);
            } else if (actorStats[enemyIndex][0] == -101) {
                drawImageAt(g, actorImages[actorStats[enemyIndex][12]], 36 - offsetX, 68 - offsetY);
            } else if (actorStats[enemyIndex][0] == -103) {
                drawImageAt(g, actorImages[actorStats[enemyIndex][12]], 36 - offsetX, 68 - offsetY);
            } else {
                drawSpriteFrame(g, 36 - offsetX, 68 - offsetY, ENEMY_WIDTH, ENEMY_HEIGHT, 0, actorImages[actorStats[enemyIndex][12]]);
            }

            // attackFrame is at least 1 here, because states 2 and 4 increment it before each
            // paint.
            g.drawImage(attackFrames[attackFrame - 1], 66 - offsetX, 66 - offsetY, Graphics.TOP | Graphics.LEFT);

            if (attackFrame == 3) {
                g.drawImage(attackHitImage, 40 - offsetX, 20 - offsetY, Graphics.TOP | Graphics.LEFT);
                // Reset after the third frame has been drawn, so the next attack animation starts
                // again at frame 1.
                attackFrame = 0;
            }
        } else if (mode == 2) {
            drawFrame(g, 108 - offsetX, 101 - offsetY, HERO_WIDTH, HERO_HEIGHT, 0, actorImages[0]);
            if (actorStats[enemyIndex][0] > -100) {
                drawSpriteFrame(g, 90 - offsetX, 95 - offsetY, ACTOR_WIDTH, ACTOR_WIDTH, 2, actorImages[actorStats[enemyIndex][12]]);
            } else if (actorStats[enemyIndex][0] == -101) {
                drawImageAt(g, actorImages[actorStats[enemyIndex][12]], 90 - offsetX, 95 - offsetY);
            } else if (actorStats[enemyIndex][0] == -103) {
                g.drawImage(actorImages[actorStats[enemyIndex][12]], 90 - offsetX, 95 - offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                drawSpriteFrame(g, 90 - offsetX, 95 - offsetY, ENEMY_WIDTH, ENEMY_HEIGHT, 0, actorImages[actorStats[enemyIndex][12]]);
            }
        }
    }

    /**
     * The battle's text panel, filled and outlined in the same layered way as the other panels;
     * outlineOffset widens it on both sides.
     */
    public void drawDialogPanel(Graphics g) {
        int outlineOffset = 7;

        g.setColor(5784322);
        g.fillRoundRect(57 - outlineOffset, 81, screenWidth - 113 + 2 * outlineOffset, 106, PANEL_CORNER, PANEL_CORNER);

        g.setColor(0);
        g.drawRoundRect(59 - outlineOffset, 83, screenWidth - 117 + 2 * outlineOffset, 102, PANEL_CORNER, PANEL_CORNER);
        g.setColor(10526880);
        g.drawRoundRect(58 - outlineOffset, 82, screenWidth - 115 + 2 * outlineOffset, 104, PANEL_CORNER, PANEL_CORNER);
        g.setColor(16316664);
        g.drawRoundRect(57 - outlineOffset, 81, screenWidth - 113 + 2 * outlineOffset, 106, PANEL_CORNER, PANEL_CORNER);
        g.setColor(5263440);
        g.drawRoundRect(56 - outlineOffset, 80, screenWidth - 111 + 2 * outlineOffset, 108, PANEL_CORNER, PANEL_CORNER);
    }

    /**
     * Draws the battle sub-state set by updateBattle. States 6, 7, 8 and 10 show only a message
     * panel.
     */
    public void drawBattle(Graphics g) {
        int offset = 14;

        switch (battleState) {
            case 1:
                drawBattleGround(g);
                drawBattleSprites(g, 0);
                drawCommandBar(g, true);
                drawBattleHud(g, 0);
                break;
            case 2:
                drawBattleGround(g);
                drawBattleSprites(g, 1);
                drawBattleHud(g, 2);
                break;
            case 3:
                drawBattleGround(g);
                drawBattleSprites(g, 2);
                drawBattleHud(g, 1);
                break;
            case 4:
                drawBattleGround(g);
                drawBattleSprites(g, 1);
                drawBattleHud(g, 2);
                break;
            case 5: {
                drawBattleGround(g);
                drawBattleSprites(g, 0);
                drawDialogPanel(g);
                drawCommandBar(g, false);
                drawBattleHud(g, 0);

                // Item list shown five slots per page. The page starts at cursor / 5 * 5, and the
                // highlight sits on cursor minus that. Example: cursor 7 shows slots 5 to 9 with
                // row 2 highlighted.
                byte slot = 0;
                byte line = 0;
                byte pageEnd = 5;
                byte scrolledRow = (byte) cursor;
                byte pageOffset = (byte) (cursor / pageEnd * pageEnd);

                if (scrolledRow >= pageOffset) {
                    scrolledRow -= pageOffset;
                    slot = pageOffset;
                    pageEnd += pageOffset;
                }

                g.setColor(903278);
                g.fillRoundRect(60, 85 + scrolledRow * 20, 122, 18, PANEL_CORNER, PANEL_CORNER);

                while (slot < pageEnd) {
                    if (inventory[slot] == 0) {
                        g.setColor(16777215);
                        g.drawString("-----", screenWidth / 2, 84 + line * 20, Graphics.TOP | Graphics.HCENTER);
                    } else if (inventory[slot] != 16) {
                        for (int i = 0; i < itemStats.length; i++) {
                            if (inventory[slot] == itemStats[i][0]) {
                                g.setColor(0);
                                g.drawString(itemNames[itemStats[i][3]], screenWidth / 2, 84 + line * 20, Graphics.TOP | Graphics.HCENTER);
                                g.setColor(16777215);
                                g.drawString(itemNames[itemStats[i][3]], screenWidth / 2, 85 + line * 20, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    } else {
                        g.setColor(12434877);
                        g.drawString(itemNames[itemStats[16][3]], screenWidth / 2, 85 + line * 20, Graphics.TOP | Graphics.HCENTER);
                    }
                    slot++;
                    line++;
                }
                break;
            }
            case 6:
                drawDialogPanel(g);
                g.setColor(0);
                // Victory panel: the level after the rewards, and the gold and experience taken
                // from the foe's row.
                g.drawString("\u7ea7\u522b : ".concat(String.valueOf(stats[0])), 70 - offset, 100, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u83b7\u5f97\u91d1\u94b1 : ".concat(String.valueOf(actorStats[enemyIndex][10])), 70 - offset, 135, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u83b7\u5f97\u7ecf\u9a8c : ".concat(String.valueOf(actorStats[enemyIndex][9])), 70 - offset, 155, Graphics.TOP | Graphics.LEFT);
                g.setColor(16777215);
                g.drawString("\u7ea7\u522b : ".concat(String.valueOf(stats[0])), 70 - offset, 101, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u83b7\u5f97\u91d1\u94b1 : ".concat(String.valueOf(actorStats[enemyIndex][10])), 70 - offset, 136, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u83b7\u5f97\u7ecf\u9a8c : ".concat(String.valueOf(actorStats[enemyIndex][9])), 70 - offset, 156, Graphics.TOP | Graphics.LEFT);
                break;
            case 7:
                drawDialogPanel(g);
                g.setColor(0);
                g.drawString("\u6e38\u620f\u5931\u8d25", screenWidth / 2, 105, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", screenWidth / 2, 135, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString("\u6e38\u620f\u5931\u8d25", screenWidth / 2, 106, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u6309\u4efb\u610f\u952e\u9000\u51fa", screenWidth / 2, 136, Graphics.TOP | Graphics.HCENTER);
                break;
            case 8:
                drawDialogPanel(g);
                g.setColor(0);
                g.drawString("\u9003\u8dd1\u4e0d\u6210\u529f", screenWidth / 2, 125, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString("\u9003\u8dd1\u4e0d\u6210\u529f", screenWidth / 2, 126, Graphics.TOP | Graphics.HCENTER);
                break;
            case 9:
                drawBattleGround(g);
                drawBattleSprites(g, 0);
                drawBattleHud(g, 0);
                break;
            case 10:
                drawDialogPanel(g);
                g.setColor(0);
                g.drawString("\u83b7\u5f97\u5723\u6d01\u6cc9\u6c34", screenWidth / 2, 125, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString("\u83b7\u5f97\u5723\u6d01\u6cc9\u6c34", screenWidth / 2, 126, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Command strip at the bottom with a 30-pixel slot per command. With showCursor, the
     * highlighted slot is outlined and its label printed; on the magic slot a warning appears when
     * MP is below the cost.
     */
    public void drawCommandBar(Graphics g, boolean showCursor) {
        int barX = (screenWidth - 128) / 2;
        g.drawImage(commandBarImage, barX + 4, screenHeight - 29, Graphics.TOP | Graphics.LEFT);
        g.setColor(10526880);
        g.drawRoundRect(barX + 2, screenHeight - 31, commandBarImage.getWidth() + barX + 3 - 56, 28, PANEL_CORNER, PANEL_CORNER);
        g.setColor(16316664);
        g.drawRoundRect(barX + 1, screenHeight - 32, commandBarImage.getWidth() + barX + 5 - 56, 30, PANEL_CORNER, PANEL_CORNER);
        g.setColor(15658734);
        g.drawRoundRect(barX, screenHeight - 33, commandBarImage.getWidth() + barX + 7 - 56, 32, PANEL_CORNER, PANEL_CORNER);

        if (showCursor) {
            g.setColor(16776960);
            g.drawRoundRect(barX + 4 + cursor * 30, screenHeight - 29, 29, 24, PANEL_CORNER, PANEL_CORNER);
            g.drawRoundRect(barX + 3 + cursor * 30, screenHeight - 30, 31, 26, PANEL_CORNER, PANEL_CORNER);
            if (cursor == 1 && stats[3] < stats[14]) {
                g.setColor(16777215);
                g.drawString("\u9b54\u6cd5\u4e0d\u591f", 140, 260, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(16777215);
            g.drawString(battleLabels[cursor], 58, 260, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * HP bar, 38 pixels at full value. Example: 11 of 22 fills 19 pixels.
     */
    public void drawBar(Graphics g, int x, int y, int value, int maxValue) {
        g.setColor(16777215);
        g.fillRect(x, y, 40, 6);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, 38, 4);
        g.setColor(16252928);
        g.fillRect(x + 1, y + 1, value * 38 / maxValue, 4);
    }

    /**
     * Same as drawBar but thinner, used for MP.
     */
    public void drawThinBar(Graphics g, int x, int y, int value, int maxValue) {
        g.setColor(16777215);
        g.fillRect(x, y, 40, 4);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, 38, 2);
        g.setColor(4079356);
        g.fillRect(x + 1, y + 1, value * 38 / maxValue, 2);
    }

    /**
     * Draws the 5x5 battle floor as isometric diamonds, centred on the screen. Cell (x, y) lands
     * at ((x - y) * 16 + 104, (x + y) * 8 + 116).
     */
    public void drawBattleGround(Graphics g) {
        g.setColor(3232206);
        g.fillRect(0, 0, screenWidth, screenHeight);


        // a + b >> 1 parses as (a + b) >> 1. For the 5x5 grounds that is 5, giving a width of 160
        // and a height of 75.
        int mapWidthInPixels = (battleGrounds[battleGround].length + battleGrounds[battleGround][0].length >> 1) * ACTOR_WIDTH;
        int mapHeightInPixels = (battleGrounds[battleGround].length + battleGrounds[battleGround][0].length >> 1) * ROW_HEIGHT;

        for (int tileY = 0; tileY < battleGrounds[battleGround].length; tileY++) {
            for (int tileX = 0; tileX < battleGrounds[battleGround][tileY].length; tileX++) {
                int renderX = (tileX - tileY) * HALF_TILE + 30;
                int renderY = (tileX + tileY) * 8 + 20;

                if (battleGrounds[battleGround][tileY][tileX] > 0 && battleGrounds[battleGround][tileY][tileX] < 61) {
                    g.drawImage(tileImages[battleGrounds[battleGround][tileY][tileX] - 1], renderX - 6 + (mapWidthInPixels >> 1), renderY - 6 + (screenHeight - mapHeightInPixels >> 1) -
                            20, Graphics.TOP | Graphics.LEFT);
                } else if (battleGrounds[battleGround][tileY][tileX] > 60) {
                    // Tall tiles are lifted by their height minus 15, so their base rests on the
                    // cell.
                    g.drawImage(tallTileImages[battleGrounds[battleGround][tileY][tileX] - 61], renderX - 6 + (mapWidthInPixels >> 1), renderY - 6 + (screenHeight - mapHeightInPixels >> 1)
                            - 20 - tallTileImages[battleGrounds[battleGround][tileY][tileX] - 61].getHeight() + 15, Graphics.TOP | Graphics.LEFT);
                } else if (battleGrounds[battleGround][tileY][tileX] < 0) {
                    drawImageAt(g, tileImages[Math.abs(battleGrounds[battleGround][tileY][tileX]) - 1], renderX - 6 + (mapWidthInPixels >> 1) - 16, renderY - 6 + (screenHeight - mapHeightInPixels
                            >> 1) - 20);
                }
            }
        }
    }

    /**
     * Plain filled columns along one back edge of the map, 16 pixels wide and 180 tall, each
     * stepping 16 right and 8 down like the tile rows.
     */
    public void drawBackWall(Graphics g) {
        int tempX = -(camX - camY) * 8;
        int tempY = -(camX + camY) * 4;
        int wallHeight = 180;

        g.setColor(7364632);

        for (int i = 0; i < 16 * mapGrid[0].length; i += 16) {
            g.fillRoundRect(tempX + 16 + i, tempY + 8 - wallHeight + i / 2, 16, wallHeight, 0, 0);
        }
    }

    /**
     * Matching columns along the other edge, stepping 16 right and 8 up.
     */
    public void drawFrontWall(Graphics g) {
        int wallHeight = 180;
        int tempX = -(camX - camY) * 8;
        int tempY = -(camX + camY) * 4;

        g.setColor(6312204);

        for (int i = 0; i < 16 * (mapGrid.length - 1); i += 16) {
            g.fillRoundRect(-(16 * (mapGrid.length - 2)) + tempX + i, 8 * mapGrid.length - wallHeight + tempY - i / 2 - 8, 16, wallHeight, 0, 0);
        }
    }

    /**
     * First world pass: the wall strips along the two back edges, then every floor tile. The try
     * block catches failures such as a missing image and prints stage, the last branch that was
     * reached.
     */
    public void drawWorld(Graphics g) {
        int stage = 0;

        try {
            int tempX = 0;
            int tempY = 0;

            for (int i = 0; i < mapRowsTop.length; i++) {
                // Top strip: image i sits i widths to the right and half a width lower, following
                // the 2:1 isometric slope. Each image is lifted so its lower part lines up with
                // the first row of tiles.
                tempX = 16 - (camX - camY) * 8 + i * wallImages[mapRowsTop[i]].getWidth();
                tempY = -(wallImages[mapRowsTop[i]].getHeight() - wallImages[mapRowsTop[i]].getWidth() / 2 - 15) - (camX + camY) * 4 + i * wallImages[mapRowsTop[i]].getWidth() / 2;

                // The listed levels swap which of the two strips is drawn mirrored.
                if (mapId != 16 && mapId != 17 && mapId != 19 && mapId != 11 && mapId != 12 && mapId != 13 && mapId != 14) {
                    drawImageMaybe(g, wallImages[mapRowsTop[i]], tempX, tempY, false);
                } else {
                    drawSpriteFrame(g, tempX, tempY, wallImages[mapRowsTop[i]].getWidth(), wallImages[mapRowsTop[i]].getHeight(), 0, wallImages[mapRowsTop[i]]);
                }
            }

            for (int i = 0; i < mapRowsBottom.length; i++) {
                // The bottom strip runs the other way, with each image one width further left and
                // half a width lower.
                tempX = -(wallImages[mapRowsBottom[i]].getWidth() - 16) - (camX - camY) * 8 - i * wallImages[mapRowsBottom[i]].getWidth();
                tempY = -(wallImages[mapRowsBottom[i]].getHeight() - wallImages[mapRowsBottom[i]].getWidth() / 2 - 15) + i * wallImages[mapRowsBottom[i]].getWidth() / 2 -
                        (camX + camY) * 4;

                if (mapId != 16 && mapId != 17 && mapId != 19 && mapId != 11 && mapId != 12 && mapId != 13 && mapId != 14) {
                    drawSpriteFrame(g, tempX, tempY, wallImages[mapRowsBottom[i]].getWidth(), wallImages[mapRowsBottom[i]].getHeight(), 0, wallImages[mapRowsBottom[i]]);
                } else {
                    drawImageMaybe(g, wallImages[mapRowsBottom[i]], tempX, tempY, false);
                }
            }

            stage = 8;
            // Tile (row i, column j) is drawn at ((j - i) * 16, (j + i) * 8) relative to the
            // camera. Codes 1 to 30 and 31 to 60 both use tileImages, at code - 1 and code - 31,
            // and negative codes are drawn mirrored. Codes above 60 are left to drawGameScene.
            for (int i = 0; i < mapGrid.length; i++) {
                for (int j = 0; j < mapGrid[i].length; j++) {
                    tempX = (j - i) * HALF_TILE - (camX - camY) * 8;
                    tempY = (j + i) * 8 - (camX + camY) * 4;
                    byte tile = mapGrid[i][j];

                    if (tile > 0 && tile < 31) {
                        stage = 1;
                        drawImageMaybe(g, tileImages[tile - 1], tempX, tempY, false);
                    } else if (tile > 30 && tile < 61) {
                        stage = 2;
                        drawImageMaybe(g, tileImages[tile - 31], tempX, tempY, false);
                    } else if (tile < 0 && Math.abs(tile) < 31) {
                        stage = 3;
                        drawSpriteFrame(g, tempX, tempY, tileImages[Math.abs(tile) - 1].getWidth(), tileImages[Math.abs(tile) - 1].getHeight(), 0,
                                tileImages[Math.abs(tile) - 1]);
                    } else if (Math.abs(tile) > 30 && Math.abs(tile) < 61) {
                        stage = 4;
                        drawSpriteFrame(g, tempX, tempY, tileImages[Math.abs(tile) - 31].getWidth(), tileImages[Math.abs(tile) - 31].getHeight(), 0,
                                tileImages[Math.abs(tile) - 31]);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("ssss" + ex + stage);
        }
    }

    /**
     * Full world frame: sky fill, then drawWorld, then a second pass over the grid. That pass
     * draws tall objects, roofs, the boss and the actors cell by cell in row order, so later rows
     * cover earlier ones. The dialog box goes on top.
     */
    public void drawGameScene(Graphics g) {
        int stage = 0;

        try {
            int tempX = 0;
            int tempY = 0;
            g.setColor(3232206);
            g.fillRect(0, 0, screenWidth, screenHeight);

            drawWorld(g);

            for (int i = 0; i < mapGrid.length; i++) {
                for (int j = 0; j < mapGrid[i].length; j++) {
                    tempX = (j - i) * HALF_TILE - (camX - camY) * 8;
                    tempY = (j + i) * 8 - (camX + camY) * 4;
                    byte tile = mapGrid[i][j];

                    stage = 1;
                    // Codes 61 to 80 are tall objects from tallTileImages, lifted so their bottom
                    // 15 pixels sit on the cell and skipped when off screen.
                    if (Math.abs(tile) > 60 && Math.abs(tile) < 81) {
                        if (isOnScreen(tempX, tempY - tallTileImages[Math.abs(tile) - 61].getHeight() + 15, tallTileImages[Math.abs(tile) - 61].getWidth(),
                                tallTileImages[Math.abs(tile) - 61].getHeight())) {
                            if (tile > 0) {
                                drawImageMaybe(g, tallTileImages[tile - 61], tempX, tempY - (tallTileImages[tile - 61].getHeight() - 15), false);
                            } else {
                                drawSpriteFrame(g, tempX, tempY - (tallTileImages[Math.abs(tile) - 61].getHeight() - 15), tallTileImages[Math.abs(tile) - 61].getWidth(),
                                        tallTileImages[Math.abs(tile) - 61].getHeight(), 0, tallTileImages[Math.abs(tile) - 61]);
                            }
                        }
                    } else if (Math.abs(tile) > 80 && Math.abs(tile) < 101) {
                        stage = 2;
                        if (isOnScreen(tempX - ((roofTileImages[Math.abs(tile) - 81].getWidth() << 1) - 32 >> 1), tempY - roofTileImages[Math.abs(tile) - 81].getHeight() + 15,
                                roofTileImages[Math.abs(tile) - 81].getWidth() << 1, roofTileImages[Math.abs(tile) - 81].getHeight())) {
                            if (tile > 0) {
                                drawImageMaybe(g, roofTileImages[tile - 81], tempX + pillarDx[tile - 81], tempY - (roofTileImages[tile - 81].getHeight() - 15) +
                                        pillarDy[tile - 81], false);
                            } else {
                                drawSpriteFrame(g, tempX - pillarDxBack[Math.abs(tile) - 81], tempY - (roofTileImages[Math.abs(tile) - 81].getHeight() - 15) -
                                        pillarDyBack[Math.abs(tile) - 81], roofTileImages[Math.abs(tile) - 81].getWidth(), roofTileImages[Math.abs(tile) - 81]
                                        .getHeight(), 0, roofTileImages[Math.abs(tile) - 81]);
                            }
                        }
                    } else if (Math.abs(tile) == 101) {
                        stage = 3;
                        if (tile > 0) {
                            drawImageMaybe(g, bossImage, tempX, tempY - (bossImage.getHeight() - 15), false);
                        } else {
                            drawSpriteFrame(g, tempX, tempY - (bossImage.getHeight() - 15), bossImage.getWidth(), bossImage.getHeight(), 0, bossImage);
                        }
                    }

                    stage = 4;
                    // actors standing on this cell are drawn after it so walls in front cover them
                    for (int actorIndex = 0; actorIndex < actors.length; actorIndex++) {
                        // Each actor belongs to exactly one cell, column (posX + 1) / 2 and row
                        // (posY + 1) / 2, so it is drawn once. Example: posX 4 falls in column 2
                        // and posX 5 in column 3.
                        if (actors[actorIndex].state != -1 && actors[actorIndex].posX >= j * 2 - 1 && actors[actorIndex].posX < j * 2 + 1
                                && actors[actorIndex].posY >= i * 2 - 1 && actors[actorIndex].posY < i * 2 + 1) {
                            drawActor(g, actorIndex);
                        }
                    }
                }
            }

            if (talkTarget != -1) {
                drawDialogText(g);
            }
        } catch (Exception ex) {
            System.out.println("scene:" + ex + stage);
        }
    }

    /**
     * Experience bar, the same shape as drawThinBar.
     */
    public void drawMiniBar(Graphics g, int x, int y, int value, int maxValue) {
        g.setColor(16777215);
        g.fillRect(x, y, 40, 4);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, 38, 2);
        g.setColor(11182087);
        g.fillRect(x + 1, y + 1, value * 38 / maxValue, 2);
    }

    /**
     * In-game menu: a framed screen with a 60-pixel label column on the left and the content for
     * menuState on the right.
     */
    public void drawGameMenu(Graphics g) {
        byte slot = 0;
        byte line = 0;
        byte pageEnd = 10;

        g.setColor(5784322);
        g.fillRoundRect(1, 1, screenWidth - 3, screenHeight - 3, PANEL_CORNER, PANEL_CORNER);

        g.setColor(0);
        g.drawRoundRect(3, 3, screenWidth - 7, screenHeight - 7, PANEL_CORNER, PANEL_CORNER);
        g.drawRoundRect(3, 3, 53, screenHeight - 7, PANEL_CORNER, PANEL_CORNER);
        g.setColor(10526880);
        g.drawRoundRect(2, 2, screenWidth - 5, screenHeight - 5, PANEL_CORNER, PANEL_CORNER);
        g.drawRoundRect(2, 2, 55, screenHeight - 5, PANEL_CORNER, PANEL_CORNER);
        g.setColor(16316664);
        g.drawRoundRect(1, 1, screenWidth - 3, screenHeight - 3, PANEL_CORNER, PANEL_CORNER);
        g.drawRoundRect(1, 1, 57, screenHeight - 3, PANEL_CORNER, PANEL_CORNER);
        g.setColor(5263440);
        g.drawRoundRect(0, 0, screenWidth - 1, screenHeight - 1, PANEL_CORNER, PANEL_CORNER);
        g.drawRoundRect(0, 0, 59, screenHeight - 1, PANEL_CORNER, PANEL_CORNER);
        g.setColor(0);
        g.drawRoundRect(59, 3, screenWidth - 63, screenHeight - 7, PANEL_CORNER, PANEL_CORNER);
        g.setColor(10526880);
        g.drawRoundRect(58, 2, screenWidth - 61, screenHeight - 5, PANEL_CORNER, PANEL_CORNER);
        g.setColor(16316664);
        g.drawRoundRect(57, 1, screenWidth - 59, screenHeight - 3, PANEL_CORNER, PANEL_CORNER);

        switch (menuState) {
            case 1:
                g.setColor(903278);
                // Highlight on a row of the left column; rows are 30 pixels apart.
                g.fillRoundRect(14, 12 + cursor * 30 + 2, 42, 18, PANEL_CORNER, PANEL_CORNER);
                g.setColor(16777215);
                g.fillRect(70, 10, 16, 19);
                drawFrame(g, 70, 12, 15, 15, 0, iconFrameImage);
                drawBar(g, 95, 11, stats[1], stats[2]);
                drawThinBar(g, 95, 19, stats[3], stats[4]);
                drawMiniBar(g, 95, 25, stats[7], stats[8]);
                g.setColor(0);
                g.drawString("\u7b49\u7ea7 : " + stats[0], 71, 46, Graphics.TOP | Graphics.LEFT);
                g.setColor(16777215);
                g.drawString("\u7b49\u7ea7 : " + stats[0], 70, 45, Graphics.TOP | Graphics.LEFT);
                g.setColor(16739328);
                g.drawString("\u94b1 : ".concat(String.valueOf(stats[13])), 70, 76, Graphics.TOP | Graphics.LEFT);
                g.setColor(16777215);
                g.drawString("\u94b1 : ".concat(String.valueOf(stats[13])), 70, 75, Graphics.TOP | Graphics.LEFT);
                break;
            case 2: {
                // Pages of ten rows. With ten inventory slots this is a single page, and the page
                // end is clamped to the inventory length.
                byte scrolledRow = (byte) cursor;
                byte scrollStart = (byte) (cursor / pageEnd * pageEnd);

                if (scrolledRow >= scrollStart) {
                    scrolledRow -= scrollStart;
                    slot = scrollStart;
                    pageEnd += scrollStart;
                    if (pageEnd > inventory.length) {
                        pageEnd = (byte) inventory.length;
                    }
                }

                g.setColor(903278);
                g.fillRoundRect(95, 15 + scrolledRow * 30 + 2, 100, 18, PANEL_CORNER, PANEL_CORNER);

                while (slot < pageEnd) {
                    if (inventory[slot] != 0 && inventory[slot] != 16) {
                        for (int i = 0; i < itemStats.length; i++) {
                            if (inventory[slot] == itemStats[i][0]) {
                                g.setColor(0);
                                g.drawString(itemNames[itemStats[i][3]], 145, line * 30 + 15, Graphics.TOP | Graphics.HCENTER);
                                g.setColor(16777215);
                                g.drawString(itemNames[itemStats[i][3]], 145, line * 30 + 14, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    } else if (inventory[slot] == 16) {
                        g.setColor(12434877);
                        g.drawString(itemNames[itemStats[16][3]], 145, line * 30 + 14, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.setColor(12434877);
                        g.drawString("-----", 145, line * 30 + 12, Graphics.TOP | Graphics.HCENTER);
                    }

                    slot++;
                    line++;
                }
                break;
            }
            case 3:
                g.setColor(903278);
                g.fillRoundRect(105, 15 + cursor * 30 + 2, 80, 18, PANEL_CORNER, PANEL_CORNER);
                g.setColor(0);
                g.drawString("\u5b58\u3000\u6863", 145, 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u9000\u3000\u51fa", 145, 45, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString("\u5b58\u3000\u6863", 145, 14, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u9000\u3000\u51fa", 145, 44, Graphics.TOP | Graphics.HCENTER);
                break;
            case 4: {
                g.setColor(0);
                g.drawRect(70, 10, 16, 19);
                g.drawString("\u7ea7 \u522b : " + stats[0], 95, 12, Graphics.TOP | Graphics.LEFT);
                g.setColor(16777215);
                g.fillRect(70, 10, 16, 19);
                g.drawString("\u7ea7 \u522b : " + stats[0], 94, 11, Graphics.TOP | Graphics.LEFT);
                drawFrame(g, 70, 12, 16, 16, 0, iconFrameImage);

                // The attack and defence shown are base values plus the equipped item's bonus, the
                // same sums battle damage uses. Each stays 0 if the equipped id has no itemStats
                // row.
                int attackBonus = 0;
                for (int i = 0; i < itemStats.length; i++) {
                    if (stats[9] == itemStats[i][0]) {
                        attackBonus = stats[5] + itemStats[i][2];
                        break;
                    }
                }

                int defenseBonus = 0;
                for (int i = 0; i < itemStats.length; i++) {
                    if (stats[10] == itemStats[i][0]) {
                        defenseBonus = stats[6] + itemStats[i][2];
                        break;
                    }
                }

                g.setColor(0);
                g.drawString("\u751f \u547d : " + stats[1] + " / " + stats[2], 70, 46, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u9b54 \u6cd5 : " + stats[3] + " / " + stats[4], 70, 76, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u7ecf \u9a8c : " + stats[7] + " / " + stats[8], 70, 106, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u653b \u51fb : " + attackBonus, 70, 136, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u9632 \u5fa1 : " + defenseBonus, 70, 166, Graphics.TOP | Graphics.LEFT);

                for (int i = 0; i < itemStats.length; i++) {
                    if (stats[9] == itemStats[i][0]) {
                        g.drawString("\u6b66 \u5668 : " + itemNames[itemStats[i][3]], 70, 196, Graphics.TOP | Graphics.LEFT);
                    }
                }

                for (int i = 0; i < itemStats.length; i++) {
                    if (stats[10] == itemStats[i][0]) {
                        g.drawString("\u670d \u9970 : " + itemNames[itemStats[i][3]], 70, 226, Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.setColor(16777215);
                g.drawString("\u751f \u547d : " + stats[1] + " / " + stats[2], 69, 45, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u9b54 \u6cd5 : " + stats[3] + " / " + stats[4], 69, 75, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u7ecf \u9a8c : " + stats[7] + " / " + stats[8], 69, 105, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u653b \u51fb : " + attackBonus, 69, 135, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u9632 \u5fa1 : " + defenseBonus, 69, 165, Graphics.TOP | Graphics.LEFT);

                for (int i = 0; i < itemStats.length; i++) {
                    if (stats[9] == itemStats[i][0]) {
                        g.drawString("\u6b66 \u5668 : " + itemNames[itemStats[i][3]], 69, 195, Graphics.TOP | Graphics.LEFT);
                    }
                }

                for (int i = 0; i < itemStats.length; i++) {
                    if (stats[10] == itemStats[i][0]) {
                        g.drawString("\u670d \u9970 : " + itemNames[itemStats[i][3]], 69, 225, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            case 5: {
                String itemEffect = null;
                // Effect label by item kind. The only kind-0 items, ids 0 and 16, cannot be
                // selected, so one of these cases is taken.
                switch (itemStats[selectedSlot[1]][1]) {
                    case 1:
                        itemEffect = "\u653b\u51fb +";
                        break;
                    case 2:
                        itemEffect = "\u9632\u5fa1 +";
                        break;
                    case 3:
                        itemEffect = "\u751f\u547d +";
                        break;
                    case 4:
                        itemEffect = "\u9b54\u6cd5 +";
                        break;
                    default:
                        break;
                }

                g.setColor(903278);
                // The use and discard rows start at y = 85, 30 pixels apart.
                g.fillRoundRect(105, 86 + cursor * 30 + 3, 80, 18, PANEL_CORNER, PANEL_CORNER);

                g.setColor(0);
                g.drawString(itemNames[itemStats[selectedSlot[1]][3]], 110, 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(itemEffect.concat(String.valueOf(itemStats[selectedSlot[1]][2])), 110, 45, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u4f7f\u3000\u7528", 145, 85, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u4e22\u3000\u5f03", 145, 115, Graphics.TOP | Graphics.HCENTER);

                g.setColor(16777215);
                g.drawString(itemNames[itemStats[selectedSlot[1]][3]], 110, 16, Graphics.TOP | Graphics.LEFT);
                g.drawString(itemEffect.concat(String.valueOf(itemStats[selectedSlot[1]][2])), 110, 46, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u4f7f\u3000\u7528", 145, 86, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u4e22\u3000\u5f03", 145, 116, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 6:
                g.setColor(0);
                g.drawString("\u5b58\u6863\u6210\u529f\uff01", 145, 15, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString("\u5b58\u6863\u6210\u529f\uff01", 145, 14, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }

        // Left column labels mainMenuLabels 0 to 2, each drawn with a one-pixel shadow.
        for (int i = 0; i < 3; i++) {
            g.setColor(0);
            g.drawString(mainMenuLabels[i], 13, 12 + i * 30, Graphics.TOP | Graphics.LEFT);
            g.setColor(16316664);
            g.drawString(mainMenuLabels[i], 12, 11 + i * 30, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one actor from its sprite sheet at a position taken from its diagonal offsets,
     * skipping it when off screen. The sheet is actorImages[|info[1]|], so stationary actors with
     * negative values use the same sheets.
     */
    public void drawActor(Graphics g, int actorIndex) {

        int screenXOffset = 3 + actors[actorIndex].getDiagonalDiff() * 8;
        int screenYOffset = -18 + actors[actorIndex].getDiagonalSum() * 4 - 5;

        // frames past the walk set are drawn mirrored
        if (actors[actorIndex].state < actors[actorIndex].walkFrames.length) {
            if (isOnScreen(screenXOffset, screenYOffset, actors[actorIndex].width, actors[actorIndex].height)) {
                drawFrame(g, screenXOffset, screenYOffset, actors[actorIndex].width, actors[actorIndex].height, actors[actorIndex].state, actorImages[Math.abs(actors[actorIndex].info[1])]);
            }
        } else if (isOnScreen(screenXOffset, screenYOffset, actors[actorIndex].width, actors[actorIndex].height)) {
            // Example: the hero has six walk frames, so state 8 draws frame 2 mirrored.
            drawSpriteFrame(g, screenXOffset, screenYOffset, actors[actorIndex].width, actors[actorIndex].height, actors[actorIndex].state - actors[actorIndex].walkFrames.length,
                    actorImages[Math.abs(actors[actorIndex].info[1])]);
        }
    }

    /**
     * Small downward-pointing triangle, 7 pixels wide and 4 rows tall.
     */
    public void drawArrow(Graphics g, int x, int y) {
        g.drawLine(x, y, x + 6, y);
        g.drawLine(x + 1, y + 1, x + 5, y + 1);
        g.drawLine(x + 2, y + 2, x + 4, y + 2);
        g.drawLine(x + 3, y + 3, x + 3, y + 3);
    }

    /**
     * Bottom dialog box showing up to two 11-character lines of the partner's text, starting at
     * line dialogPage. The three branches cover: only the last line left, exactly the last two
     * lines, or two full lines with more to come, which adds the blinking arrow.
     */
    public void drawDialogText(Graphics g) {
        int charsPerLine = 11;
        g.setColor(5784322);
        g.fillRoundRect(1, 276, screenWidth - 3, 42, PANEL_CORNER, PANEL_CORNER);
        g.setColor(0);
        g.drawRoundRect(3, 278, screenWidth - 7, 38, PANEL_CORNER, PANEL_CORNER);
        g.setColor(10526880);
        g.drawRoundRect(2, 277, screenWidth - 5, 40, PANEL_CORNER, PANEL_CORNER);
        g.setColor(16316664);
        g.drawRoundRect(1, 276, screenWidth - 3, 42, PANEL_CORNER, PANEL_CORNER);
        g.setColor(5263440);
        g.drawRoundRect(0, 275, screenWidth - 1, 44, PANEL_CORNER, PANEL_CORNER);
        g.setColor(16777215);

        String text = dialogues[actors[talkTarget].info[2]];
        byte totalTextLength = (byte) text.length();
        // Past the last line index, so one final line is drawn, placed midway down the box.
        if (dialogPage + 1 > dialogPageCount) {
            g.drawString(text.substring(dialogPage * charsPerLine, totalTextLength), 10, 287, Graphics.TOP | Graphics.LEFT);
        } else if (dialogPage + 1 == dialogPageCount) {
            g.drawString(text.substring(dialogPage * charsPerLine, dialogPage * charsPerLine + charsPerLine), 10, 279, Graphics.TOP | Graphics.LEFT);
            g.drawString(text.substring((dialogPage + 1) * charsPerLine, totalTextLength), 10, 296, Graphics.TOP | Graphics.LEFT);
        } else if (dialogPage + 1 < dialogPageCount) {
            g.drawString(text.substring(dialogPage * charsPerLine, dialogPage * charsPerLine + charsPerLine), 10, 279, Graphics.TOP | Graphics.LEFT);
            g.drawString(text.substring((dialogPage + 1) * charsPerLine, (dialogPage + 1) * charsPerLine + charsPerLine), 10, 296, Graphics.TOP | Graphics.LEFT);
            // blinking "more" arrow
            if (blinkFrame == 0) {
                drawArrow(g, screenWidth / 2 - 5, screenHeight - 7);
            }
            if (blinkFrame != 5) {
                blinkFrame++;
            } else {
                blinkFrame = 0;
            }
        }
    }

    /**
     * Entering logo state 2 swaps in the second logo image.
     */
    public void onTitleStateEnter(int state) {
        switch (state) {
            case 2:
                loadImages(1);
                break;
            default:
                break;
        }
    }

    /**
     * Shop input. The buy and sell lists share the cursor. An item's price is column 4 times 10,
     * and selling pays half. Example: id 4 costs 60 and sells for 30.
     */
    public void updateShop() {
        switch (shopSubState) {
            case 0:
                if (keyState[0] == KEY_UP) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_DOWN) {
                    moveCursorDown(1);
                } else if (keyState[0] == KEY_LEFT_SOFT || keyState[0] == KEY_NUM5 || keyState[0] == KEY_SELECT) {
                    if (cursor == 0) {
                        shopSubState = 1;
                        cursor = 0;
                    } else if (cursor == 1) {
                        shopSubState = 2;
                        cursor = 0;
                    }
                } else if (keyState[0] == KEY_RIGHT_SOFT) {
                    // Leaving the shop resumes the world without re-entering it, so the map and
                    // actors stay as they were.
                    nextScene = -previousScene;
                }
                break;
            case 1:
                if (keyState[0] == KEY_UP) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_DOWN) {
                    // Entries start at index 3 of the stock row, so the last cursor value is
                    // length - 4.
                    moveCursorDown(shopStock[shopIndex].length - 4);
                } else if (keyState[0] == KEY_LEFT_SOFT || keyState[0] == KEY_NUM5 || keyState[0] == KEY_SELECT) {
                    for (int i = 0; i < itemStats.length; i++) {
                        // Buys only when the gold covers the price. A full bag switches to the
                        // message state instead of charging.
                        if (shopStock[shopIndex][cursor + 3] == itemStats[i][0] && stats[13] >= itemStats[i][4] * 10) {
                            if (addItem(itemStats[i][0])) {
                                spendGold(itemStats[i][4] * 10);
                            } else {
                                shopSubState = 3;
                            }
                        }
                    }
                } else if (keyState[0] == KEY_RIGHT_SOFT) {
                    cursor = 0;
                    shopSubState = 0;
                }
                break;
            case 2:
                if (keyState[0] == KEY_UP) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_DOWN) {
                    moveCursorDown(inventory.length - 1);
                } else if (keyState[0] == KEY_LEFT_SOFT || keyState[0] == KEY_NUM5 || keyState[0] == KEY_SELECT) {
                    if (inventory[cursor] != 0) {
                        for (int i = 0; i < itemStats.length; i++) {
                            if (inventory[cursor] == itemStats[i][0]) {
                                // Selling pays half the buying price, rounded down by the shift,
                                // and empties the slot.
                                addGold(itemStats[i][4] * 10 >> 1);
                                clearSlot(cursor);
                            }
                        }
                    }
                } else if (keyState[0] == KEY_RIGHT_SOFT) {
                    cursor = 0;
                    shopSubState = 0;
                }
                break;
            case 3:
                // Any key returns from the bag-full message to the buy list.
                if (keyState[0] != 0) {
                    shopSubState = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shop screen: the main panel, a small gold panel below it, and the content for shopSubState.
     */
    public void drawShop(Graphics g) {
        byte slot = 0;
        byte line = 0;
        byte pageEnd = 5;
        int inset = 10;

        g.setColor(5784322);
        g.fillRoundRect(50 - inset, 81, screenWidth - 113 + 14 + 2 * inset, 106, PANEL_CORNER, PANEL_CORNER);
        g.setColor(0);
        g.drawRoundRect(52 - inset, 83, screenWidth - 117 + 14 + 2 * inset, 102, PANEL_CORNER, PANEL_CORNER);
        g.setColor(10526880);
        g.drawRoundRect(51 - inset, 82, screenWidth - 115 + 14 + 2 * inset, 104, PANEL_CORNER, PANEL_CORNER);
        g.setColor(16316664);
        g.drawRoundRect(50 - inset, 81, screenWidth - 113 + 14 + 2 * inset, 106, PANEL_CORNER, PANEL_CORNER);
        g.setColor(5263440);
        g.drawRoundRect(49 - inset, 80, screenWidth - 111 + 14 + 2 * inset, 108, PANEL_CORNER, PANEL_CORNER);
        g.setColor(5784322);
        g.fillRoundRect(91, 194 + inset, screenWidth - 123, 20, PANEL_CORNER, PANEL_CORNER);
        g.setColor(0);
        g.drawRoundRect(93, 196 + inset, screenWidth - 127, 16, PANEL_CORNER, PANEL_CORNER);
        g.setColor(10526880);
        g.drawRoundRect(92, 195 + inset, screenWidth - 125, 18, PANEL_CORNER, PANEL_CORNER);
        g.setColor(16316664);
        g.drawRoundRect(91, 194 + inset, screenWidth - 123, 20, PANEL_CORNER, PANEL_CORNER);
        g.setColor(5263440);
        g.drawRoundRect(90, 193 + inset, screenWidth - 121, 22, PANEL_CORNER, PANEL_CORNER);
        g.setColor(0);
        g.drawString("\u94b1\uff1a".concat(String.valueOf(stats[13])), 96, 192 + inset, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString("\u94b1\uff1a".concat(String.valueOf(stats[13])), 96, 193 + inset, Graphics.TOP | Graphics.LEFT);

        switch (shopSubState) {
            case 0:
                g.setColor(903278);
                // The cursor can arrive from another screen with a larger value, so anything past
                // the two rows is reset here.
                if (cursor < 2) {
                    g.fillRoundRect(77, 130 + cursor * 30 + 3, 85, 18, PANEL_CORNER, PANEL_CORNER);
                } else {
                    cursor = 0;
                }
                g.setColor(0);
                g.drawString(dialogues[shopStock[shopIndex][2]], screenWidth / 2, 93, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u8d2d \u4e70", screenWidth / 2, 129, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u51fa \u552e", screenWidth / 2, 159, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString(dialogues[shopStock[shopIndex][2]], screenWidth / 2, 94, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u8d2d \u4e70", screenWidth / 2, 130, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u51fa \u552e", screenWidth / 2, 160, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1: {
                byte scrolledRow = (byte) cursor;
                // Five entries per page, with the page end clamped to the number of items on sale
                // (length - 3). Example: cursor 12 shows entries 10 to 13 with row 2 highlighted.
                byte scrollStart = (byte) (cursor / pageEnd * pageEnd);

                if (scrolledRow >= scrollStart) {
                    scrolledRow -= scrollStart;
                    slot = scrollStart;
                    pageEnd += scrollStart;
                    if (pageEnd > shopStock[shopIndex].length - 3) {
                        pageEnd = (byte) (shopStock[shopIndex].length - 3);
                    }
                }

                g.setColor(903278);
                g.fillRoundRect(50, 85 + scrolledRow * 20 + 3, 140, 18, PANEL_CORNER, PANEL_CORNER);

                while (slot < pageEnd) {
                    for (int shopItemIndex = 0; shopItemIndex < itemStats.length; shopItemIndex++) {
                        if (shopStock[shopIndex][slot + 3] == itemStats[shopItemIndex][0]) {
                            // items the player cannot afford are greyed out
                            if (stats[13] >= itemStats[shopItemIndex][4] * 10) {
                                g.setColor(16777215);
                            } else {
                                g.setColor(12434877);
                            }

                            g.drawString(itemNames[itemStats[shopItemIndex][3]] + "$".concat(String.valueOf(itemStats[shopItemIndex][4] * 10)), 52, 85 + line * 20,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    slot++;
                    line++;
                }
                break;
            }
            case 2: {
                byte scrolledRow = (byte) cursor;
                // Sell list, paged like the buy list with five slots per page and clamped to the
                // ten inventory slots. The price column shows the sale value.
                byte scrollStart = (byte) (cursor / pageEnd * pageEnd);

                if (scrolledRow >= scrollStart) {
                    scrolledRow -= scrollStart;
                    slot = scrollStart;
                    pageEnd += scrollStart;
                    if (pageEnd > inventory.length) {
                        pageEnd = (byte) inventory.length;
                    }
                }

                g.setColor(903278);
                g.fillRoundRect(50, 85 + scrolledRow * 20 + 3, 140, 18, PANEL_CORNER, PANEL_CORNER);

                while (slot < pageEnd) {
                    if (inventory[slot] != 0) {
                        for (int shopItemIndex = 0; shopItemIndex < itemStats.length; shopItemIndex++) {
                            if (inventory[slot] == itemStats[shopItemIndex][0]) {
                                g.setColor(0);
                                g.drawString(itemNames[itemStats[shopItemIndex][3]], 52, 84 + line * 20, Graphics.TOP | Graphics.LEFT);
                                g.drawString("$".concat(String.valueOf(itemStats[shopItemIndex][4] * 10 >> 1)), 155, 84 + line * 20, Graphics.TOP | Graphics.LEFT);
                                g.setColor(16777215);
                                g.drawString(itemNames[itemStats[shopItemIndex][3]], 52, 85 + line * 20, Graphics.TOP | Graphics.LEFT);
                                g.drawString("$".concat(String.valueOf(itemStats[shopItemIndex][4] * 10 >> 1)), 155, 85 + line * 20, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        g.setColor(16777215);
                        g.drawString("-----", screenWidth / 2, 84 + line * 20, Graphics.TOP | Graphics.HCENTER);
                    }
                    slot++;
                    line++;
                }
                break;
            }
            case 3:
                g.setColor(0);
                g.drawString("\u5305\u6ee1\u4e86", screenWidth / 2, 130, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString("\u5305\u6ee1\u4e86", screenWidth / 2, 130, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Logo sequence: state 1 runs until timer reaches 15, then state 2 runs until it reaches 30,
     * then the title scene starts. The timer is not reset between the two states, so each lasts
     * about 15 ticks. It is reset before the title scene, whose splash reuses it.
     */
    public void updateTitle() {
        if (titleScreen != titleState) {
            titleState = titleScreen;
            onTitleStateEnter(titleState);
        }

        if (titleState == 1) {
            if (timer < 15) {
                timer++;
            } else {
                titleScreen = 2;
            }
        } else if (titleState == 2) {
            if (timer < 30) {
                timer++;
            } else {
                timer = 0;
                nextScene = 2;
            }
        }
    }

    /**
     * White background with the current logo image; in state 1 the image is centred on the screen.
     */
    public void drawLogo(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (titleState == 1) {
            g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, screenHeight - titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        } else if (titleState == 2) {
            g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, screenWidth - titleImage.getHeight() >> 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets the cursor when the title scene changes state. Returning from about (3) highlights
     * entry 2 and from help (4) entry 3, so the highlight stays on the entry that was opened.
     * Leaving the story (11) resets its scroll position.
     */
    public void onMainMenuEnter(int menuState) {
        switch (prevTitleState) {
            case 1:
                cursor = 0;
                break;
            case 3:
                cursor = 2;
                break;
            case 4:
                cursor = 3;
                break;
            case 6:
                cursor = 0;
                break;
            case 11:
                textScroll = 193;
                break;
            default:
                break;
        }
    }

    /**
     * Title scene sub-states: 1 menu, 2 loading, 3 about, 4 help pages, 5 exit, 6 splash, 11 intro
     * story.
     */
    public void updateMainMenu() {
        if (nextTitleState != currentTitleState) {
            prevTitleState = currentTitleState;
            currentTitleState = nextTitleState;
            onMainMenuEnter(currentTitleState);
        }
        switch (currentTitleState) {
            case 1:
                if (keyState[0] == KEY_LEFT) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_RIGHT) {
                    moveCursorDown(4);
                } else if (keyState[0] == KEY_LEFT_SOFT || keyState[0] == KEY_NUM5 || keyState[0] == KEY_SELECT) {
                    // New game: mapId 0 differs from nextMap 15, so the world loads level 15 on
                    // its first tick. The hero starts at cell (5, 3) in state 3, with one item of
                    // id 2 and 50 gold.
                    if (cursor == 0) {
                        mapId = 0;
                        setStats(1, 22, 22, 15, 15, 15, 11, 0, 14, 17, 1, 0, 0, 50, 5);
                        for (int i = 0; i < inventory.length; i++) {
                            inventory[i] = 0;
                        }
                        addItem(2);
                        nextMap = 15;
                        savedX = 5;
                        savedY = 3;
                        savedDir = 3;
                        chapter = 1;
                        nextTitleState = 11;
                    } else if (cursor == 1) {
                        // Continue goes ahead only when a save was read; otherwise the menu stays.
                        if (loadSave()) {
                            nextTitleState = 2;
                        }
                    } else if (cursor == 2) {
                        nextTitleState = 3;
                    } else if (cursor == 3) {
                        nextTitleState = 4;
                    } else if (cursor == 4) {
                        nextTitleState = 5;
                    }
                }
                break;
            case 2:
                // The loading text is painted for one tick before the world scene starts.
                nextScene = 7;
                break;
            case 3:
                if (keyState[0] == KEY_UP) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_DOWN) {
                    moveCursorDown(1);
                } else if (keyState[0] == KEY_RIGHT_SOFT) {
                    nextTitleState = 1;
                }
                break;
            case 4:
                if (keyState[0] == KEY_UP) {
                    moveCursorUp(0);
                } else if (keyState[0] == KEY_DOWN) {
                    moveCursorDown(2);
                } else if (keyState[0] == KEY_RIGHT_SOFT) {
                    nextTitleState = 1;
                }
                break;
            case 5:
                // Stops repainting before the exit call.
                renderEnabled = false;
                Angel.getInstance().exitGame();
                break;
            case 6:
                // Splash shown for 15 ticks before the menu.
                if (timer < 15) {
                    timer++;
                } else {
                    timer = 0;
                    nextTitleState = 1;
                }
                break;
            case 11:
                // intro story scrolls up until it has left the screen
                if (textScroll < -(defaultFont.getHeight() * storyLines.length - 10)) {
                    // The scroll ends once textScroll falls below -(story height - 10). Example
                    // with a 15-pixel font: the limit is -260, reached from the starting 305 after
                    // 81 ticks.
                    nextTitleState = 2;
                } else {
                    textScroll -= 7;
                }
                // Any key skips the rest of the story and goes straight to the world.
                if (keyState[0] != 0) {
                    nextScene = 7;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the title scene's current sub-state.
     */
    public void drawMainMenu(Graphics g) {
        switch (currentTitleState) {
            case 1: {
                g.setFont(defaultFont);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(menuBgImage, screenWidth / 2, screenHeight - 67, Graphics.TOP | Graphics.HCENTER);

                int menuColor = 423669;
                // Cursor 1 shows label 6, the continue entry.
                if (cursor + 5 == 6) {
                    // "continue" is shown in red when there is no save
                    try {
                        // Opening with create set to false throws when the store does not exist.
                        // This check runs on every paint while that entry is shown.
                        RecordStore.openRecordStore("is.dat", false).closeRecordStore();
                    } catch (RecordStoreException ex) {
                        menuColor = 16711680;
                    }
                }
                g.setColor(0);
                g.drawString(mainMenuLabels[cursor + 5], screenWidth / 2, screenHeight - 64, Graphics.TOP | Graphics.HCENTER);
                g.setColor(menuColor);
                g.drawString(mainMenuLabels[cursor + 5], screenWidth / 2, screenHeight - 63, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 2:
                // Resets the shop to its first screen for the coming session.
                shopSubState = 0;
                g.setColor(5784322);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawString("[Player01\u5206\u4eab]\u52a0\u8f7d\u4e2d", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString("[Player01\u5206\u4eab]\u52a0\u8f7d\u4e2d", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawRect(0, 0, screenWidth - 2, screenHeight - 2);
                g.setColor(15728640);
                break;
            // About page: a heading followed by credit and contact lines, each outlined and 18
            // pixels apart.
            case 3: {
                g.setColor(10159866);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16578818);
                g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                g.setColor(16777215);
                int x = 25;
                int lineHeight = 18;
                int y = 10;
                int anchor = Graphics.TOP | Graphics.LEFT;
                drawOutlinedText(g, "\u5173\u3000\u3000\u3000\u4e8e", 16777215, 22776, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "\u6e38\u620f\u540d\u79f0\uff1a\u5929\u4e0b\u65e0\u6781", 16777215, 22776, x, y, anchor, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "\u53d1\u884c\uff1a", 16777215, 22776, x, y, anchor, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "\u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c", 16777215, 22776, x, y, anchor, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "\u53d1\u884c\u5546\u7f51\u7ad9\uff1a", 16777215, 22776, x, y, anchor, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "http://mbox.example", 16777215, 22776, x, y, anchor, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "\u5236\u4f5c\uff1a\u6837\u4f8b\u8f6f\u4ef6", 16777215, 22776, x, y, anchor, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "\u5ba2\u670d\u7535\u8bdd\uff1a", 16777215, 22776, x, y, anchor, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "010-00000000", 16777215, 22776, x, y, anchor, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "\u76d1\u5236\uff1a\u5f20\u3000\u4e09", 16777215, 22776, x, y, anchor, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "\u7f8e\u5de5\uff1a\u674e\u56db", 16777215, 22776, x, y, anchor, defaultFont);
                y += lineHeight;
                drawOutlinedText(g, "\u68c0\u6d4b\uff1a\u738b\u4e94", 16777215, 22776, x, y, anchor, defaultFont);
                break;
            }
            // Help text in three pages chosen by the cursor (0 to 2). The first two pages show the
            // blinking arrow to signal more.
            case 4: {
                int lineHeight = 20;
                int y = 10;
                g.setColor(10159866);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16578818);
                g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                g.setColor(16777215);
                int x = 10;
                int anchor = Graphics.TOP | Graphics.LEFT;
                if (cursor == 0) {
                    drawOutlinedText(g, "\u5e2e\u3000\u3000\u3000\u52a9", 16777215, 22776, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u8840\u96e8\u6492\u4e16\uff0c\u52ab\u96be\u5c06\u6210\uff0c\u5343", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5e74\u52ab\u96be\u5373\u5c06\u964d\u4e34\u5927\u9646\uff0c\u8c01", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u662f\u6bc1\u706d\u5927\u9646\u7684\u9b54\u738b\uff1f\u8c01\u53c8", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5c06\u662f\u62ef\u6551\u5927\u9646\u7684\u6551\u4e16\u4e3b\uff1f", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u4e00\u4e2a\u52c7\u6562\u7684\u5c11\u5e74\uff0c\u5728\u5371\u6025", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5173\u5934\u4ed6\u4f1a\u805a\u96c6\u6240\u6709\u7684\u80fd\u91cf", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5e76\u5c06\u5176\u91ca\u653e\u3002\u5f53\u90aa\u6076\u7684\u9996", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u9886\u5f97\u77e5\u4e9a\u6770\u62e5\u6709\u8fd9\u80a1\u795e\u5947", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u7684\u529b\u91cf\u65f6\u4fbf\u5411\u4ed6\u7684\u5973\u53cb\u4f38", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u51fa\u4e86\u90aa\u6076\u4e4b\u624b\uff0c\u7ed1\u67b6\u4e86\u4ed6", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u9752\u6885\u7af9\u9a6c\u7684\u5973\u53cb\u6765\u8981\u631f\u4ed6", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\uff0c\u5c06\u548c\u5e73\u3001\u7f8e\u597d\u7684\u5927\u9646\u6bc1", 16777215, 22776, x, y, anchor, defaultFont);

                    if (blinkFrame == 0) {
                        drawArrow(g, screenWidth / 2 - 4, screenHeight - 8);
                    }
                    if (blinkFrame != 5) {
                        blinkFrame++;
                    } else {
                        blinkFrame = 0;
                    }
                    break;
                }
                if (cursor == 1) {
                    drawOutlinedText(g, "\u706d\u3002\u83b1\u96c5\u7684\u5931\u8e2a\u8ba9\u4ed6\u7684\u751f", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u6d3b\u53d8\u5f97\u53ea\u6709\u6000\u5ff5\u548c\u5185\u759a\u3002", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u8eab\u6000\u7edd\u6280\u7684\u4e9a\u6770\u7ec8\u4e8e\u8e0f\u4e0a", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u4e86\u62ef\u6551\u5927\u9646\u3001\u4e0e\u90aa\u6076\u9996\u9886", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u6297\u8861\u7684\u9053\u8def\u3002", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u6e38\u620f\u89c4\u5219\uff1a\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u6e38\u620f\u4e2d\u901a\u8fc7\u6253\u602a\u5347\u7ea7\uff0c\u5173", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5e95\u5fc5\u987b\u548c\u5927\u602a\u5bf9\u8bdd\uff0c\u6253\u6b7b", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5927\u602a\u624d\u80fd\u8fc7\u5173\u3002\u5728\u57ce\u5e02\u91cc", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5e26\u6709\u6807\u5fd7\u7684\u623f\u5b50\u91cc\u53ef\u4ee5\u4e70", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5230\u6b66\u5668\u548c\u836f\u54c1\u3002\u3000", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u6e38\u620f\u64cd\u4f5c\u65b9\u6cd5:", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\uff11\uff0c\uff13\uff0c\uff17\uff0c\uff19\u952e\u63a7\u5236\u4eba", 16777215, 22776, x, y, anchor, defaultFont);

                    if (blinkFrame == 0) {
                        drawArrow(g, screenWidth / 2 - 4, screenHeight - 8);
                    }
                    if (blinkFrame != 5) {
                        blinkFrame++;
                    } else {
                        blinkFrame = 0;
                    }
                    break;
                }
                if (cursor == 2) {
                    drawOutlinedText(g, "\u7269\uff0c\uff15\u952e\u4e3a\u5bf9\u8bdd\u3001\u4e70\u4e1c\u897f", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u548c\u653b\u51fb\u654c\u4eba\u3002\u67e5\u770b\u83dc\u5355\u5185", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5bb9\u65f6\u5de6\u8f6f\u952e\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u8fd4\u56de\u3002\u6e38\u620f\u8fc7\u7a0b\u4e2d\u5de6\u8f6f\u952e", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u4e3a\u5f39\u51fa\u83dc\u5355\u952e\u548c\u786e\u5b9a\u952e\u3002", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5ba2\u670d\u7535\u8bdd\uff1a", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "010-00000000", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "\u5ba2\u670dEMAIL\uff1a", 16777215, 22776, x, y, anchor, defaultFont);
                    y += lineHeight;
                    drawOutlinedText(g, "support@mbox.example", 16777215, 22776, x, y, anchor, defaultFont);
                }
                break;
            }
            case 6:
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 11:
                g.setColor(10159866);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16578818);
                g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                // The clip keeps the scrolling story inside the frame. Lines are anchored at their
                // bottom edge, one font height apart.
                g.setClip(0, 10, screenWidth, screenHeight - 25);
                g.setColor(16777215);
                for (int i = 0; i < storyLines.length; i++) {
                    drawOutlinedText(g, storyLines[i], 16777215, 22776, screenWidth / 2, textScroll + i * defaultFont.getHeight(), Graphics.BOTTOM | Graphics.HCENTER, defaultFont);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the image; with clipToScreen set, it is skipped when it lies wholly off screen.
     */
    public void drawImageMaybe(Graphics g, Image image, int x, int y, boolean clipToScreen) {
        int width = image.getWidth();
        int height = image.getHeight();
        boolean visible = true;
        if (clipToScreen && !isOnScreen(x, y, width, height)) {
            visible = false;
        }
        if (visible) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // draws one cell of a sprite sheet laid out in rows of equally sized frames
    public void drawFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, int frame, Image image) {
        // Frames are laid out left to right in rows. Example: a 96-pixel-wide sheet of 32-pixel
        // frames has 3 columns, so frame 4 is column 1, row 1, and the sheet is drawn 32 pixels
        // left and up under a one-frame clip. The clip is then reset to the full screen, which
        // drops any earlier clip.
        int columns = image.getWidth() / frameWidth;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // like drawFrame, but mirrored horizontally
    public void drawSpriteFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, int frame, Image image) {
        // Sprite.setImage needs the image size to be a whole multiple of the frame size. The
        // mirror transform is set on every call because the Sprite is shared.
        sprite.setImage(image, frameWidth, frameHeight);
        sprite.setFrame(frame);
        sprite.setPosition(x, y);
        sprite.setTransform(Sprite.TRANS_MIRROR);
        sprite.paint(g);
    }

    public void drawImageAt(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * True when the rectangle overlaps the screen, edges included.
     */
    public boolean isOnScreen(int x, int y, int width, int height) {
        if (x + width >= 0 && x <= screenWidth && y + height >= 0 && y <= screenHeight) {
            return true;
        }
        return false;
    }

    // two 2x2 footprints overlap
    public boolean collides(int x1, int y1, int x2, int y2) {
        // Two footprints collide when |x1 - x2| < 2 and |y1 - y2| < 2. Example: (4, 4) and (5, 6)
        // give an x span of 4 to 7, which is 3, but a y span of 4 to 8, which is 4, so they only
        // touch.
        int minX;
        int maxX;
        if (x1 < x2) {
            minX = x1;
            maxX = x2 + 2;
        } else {
            minX = x2;
            maxX = x1 + 2;
        }
        int minY;
        int maxY;
        if (y1 < y2) {
            minY = y1;
            maxY = y2 + 2;
        } else {
            minY = y2;
            maxY = y1 + 2;
        }
        if (maxX - minX < 4 && maxY - minY < 4) {
            return true;
        }
        return false;
    }

    /**
     * Clears player data and progress for a new session. Setting mapId to 0 forces the next world
     * tick to load a level.
     */
    public void resetState() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = 0;
        }
        savedX = 0;
        savedY = 0;
        savedDir = 0;
        previousScene = 0;
        nextMap = 0;
        chapter = 0;
        mapId = 0;
    }

    /**
     * Reads record 1 of the save store in the order saveGame writes it: 15 int stats, 10 inventory
     * bytes, the hero's cell x and y as ints, then facing state, previousScene, nextMap and
     * chapter as bytes. A missing store throws on open, and the method returns false. loadLevel
     * doubles the cell values again.
     */
    public boolean loadSave() {
        try {
            saveStore = RecordStore.openRecordStore("is.dat", false);
            if (saveStore == null) {
                return false;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(saveStore.getRecord(1));
            DataInputStream dataStream = new DataInputStream(byteStream);
            for (int i = 0; i < stats.length; i++) {
                stats[i] = dataStream.readInt();
            }
            for (int i = 0; i < inventory.length; i++) {
                inventory[i] = dataStream.readByte();
            }
            savedX = dataStream.readInt();
            savedY = dataStream.readInt();
            savedDir = dataStream.readByte();
            previousScene = dataStream.readByte();
            nextMap = dataStream.readByte();
            chapter = dataStream.readByte();
            byteStream.close();
            dataStream.close();
            saveStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.err.println("E: " + ex);
            return false;
        }
    }

    /**
     * Writes the state in the order loadSave reads it. The hero's position is halved to a cell,
     * and its state is stored as the facing for the next loadLevel. nextMap equals the current
     * level here because updateWorld has already caught up with it. The first save adds the
     * record, which gets id 1 in a new store; later saves overwrite record 1.
     */
    public boolean saveGame() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < stats.length; i++) {
                dataStream.writeInt(stats[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dataStream.writeByte(inventory[i]);
            }
            dataStream.writeInt(actors[0].posX / 2);
            dataStream.writeInt(actors[0].posY / 2);
            dataStream.writeByte(actors[0].state);
            dataStream.writeByte(previousScene);
            dataStream.writeByte(nextMap);
            dataStream.writeByte(chapter);
            byte[] data = byteStream.toByteArray();
            byteStream.close();
            dataStream.close();
            saveStore = RecordStore.openRecordStore("is.dat", true);
            if (saveStore.getNumRecords() == 0) {
                saveStore.addRecord(data, 0, data.length);
            } else {
                saveStore.setRecord(1, data, 0, data.length);
            }
            saveStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.err.println("E: " + ex);
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {
                System.err.println("E: " + e);
            }
            return false;
        }
    }

    /**
     * Pause screen, with a prompt at the bottom right for the resume key.
     */
    public void drawPaused(Graphics g) {
        g.setColor(936561);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        g.setColor(16777215);
        g.drawString("\u6e38\u620f\u6682\u505c\u4e2d", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u7ee7\u7eed", screenWidth - 40, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Game loop: poll input, update, paint synchronously through serviceRepaints, then wait 67 ms
     * on this canvas's monitor, giving at most about 15 ticks a second. Any exception ends the
     * loop and hands over to the same exit call the title menu's quit entry uses.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        try {
            while (thread == loopThread) {
                pollKeys();
                updateFrame();
                if (renderEnabled) {
                    repaint();
                    serviceRepaints();
                }
                try {
                    synchronized (this) {
                        wait(67L);
                    }
                } catch (InterruptedException ex) {
                    System.err.println("RunErr: " + ex);
                }
            }
        } catch (Exception ex) {
            System.err.println(ex);
            Angel.getInstance().exitGame();
        }
    }
}
