package angel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// The real MIDlet in MicroEmulator's headless mode, its canvas driven one frame at a time as its own loop does
public class Phone {
    /**
     * TALK is the character code of '5', the keypad's 5 key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, TALK = 53;
    static final int WHITE = 0xFFFFFF;
    static final int MENU_BAR = 0xE6C878;

    final Angel midlet;
    final GameCanvas game;
    final Image screen;

    Phone() throws Exception {
        // a 240 x 320 screen and an in-memory record store.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory", "angel.Angel"});
        midlet = Angel.getInstance();
        Object current = null;
        // waits up to 100 x 20 ms for the GameCanvas to become current.
        for (int i = 0; i < 100 && !(current instanceof GameCanvas); i++) {
            Thread.sleep(20);
            current = Display.getDisplay(midlet).getCurrent();
        }
        game = (GameCanvas) current;
        screen = Image.createImage(240, 320);
        // frame() must be the only driver, so loopThread is cleared and 150 ms pass before any
        // test frame.
        game.loopThread = null;
        Thread.sleep(150);
    }

    /**
     * one pass in order: keys polled, state moved on, then painted into screen, which rgb and
     * shows read.
     */
    void frame() {
        game.pollKeys();
        game.updateFrame();
        game.paint(screen.getGraphics());
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /**
     * the key stays down for n frames; the extra frame after release lets the poll see it up.
     */
    void hold(int key, int n) {
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
        frame();
    }

    void press(int key) {
        hold(key, 1);
    }

    int rgb(int x, int y) {
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        // drops the alpha byte so colours compare as 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }

    // the text stands there in that colour: drawing it again over the screen changes no pixel much
    boolean shows(String text, int x, int y, int anchor, int color) {
        // on a background of the opposite colour the text must change more than 20 pixels;
        // otherwise the font cannot draw it and the second check would pass on an empty drawing.
        assertTrue("the font draws " + text, changes(null, text, x, y, anchor, color) > 20);
        // zero changed pixels means the same text already stands there in that colour.
        return changes(screen, text, x, y, anchor, color) == 0;
    }

    private int changes(Image under, String text, int x, int y, int anchor, int color) {
        Image copy = Image.createImage(240, 320);
        Graphics g = copy.getGraphics();
        if (under == null) {
            // for example, white text goes on black, so every glyph pixel differs by 255 in each
            // channel.
            g.setColor(color ^ WHITE);
            g.fillRect(0, 0, 240, 320);
        } else {
            g.drawImage(under, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int[] before = new int[240 * 320];
        int[] after = new int[240 * 320];
        copy.getRGB(before, 0, 240, 0, 0, 240, 320);
        // the game's own font, so the glyphs land on the same pixels.
        g.setFont(GameCanvas.defaultFont);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        copy.getRGB(after, 0, 240, 0, 0, 240, 320);
        int changed = 0;
        for (int i = 0; i < before.length; i++) {
            for (int shift = 0; shift < 24; shift += 8) {
                // a pixel counts once when any channel moves more than 96; smaller shifts are
                // ignored.
                if (Math.abs((before[i] >> shift & 255) - (after[i] >> shift & 255)) > 96) {
                    changed++;
                    break;
                }
            }
        }
        return changed;
    }

    boolean showsCentred(String text, int y) {
        return shows(text, 120, y, Graphics.TOP | Graphics.HCENTER, WHITE);
    }

    // from the logos to the main menu, the first screen with the menu bar at its foot
    void toMenu() {
        // gives up after 80 frames even if the bar never appears.
        for (int i = 0; i < 80 && rgb(120, 270) != MENU_BAR; i++) {
            frame();
        }
    }

    // 开始, then a key skips the story: the hero stands at home
    void newGame() {
        toMenu();
        press(SELECT);
        press(SELECT);
        frame();
    }

    int scene() {
        return (Integer) get("currentScene");
    }

    Object get(String name) {
        try {
            return field(name).get(game);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    private Field field(String name) throws ReflectiveOperationException {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Actor actor(int index) {
        return ((Actor[]) get("actors"))[index];
    }

    // the first one on the map whose info[item] holds this value
    Actor find(int item, int value) {
        // slot 0 is the hero, and state -1 marks an empty slot.
        for (int i = 1; i < 15; i++) {
            if (actor(i).state != -1 && actor(i).info[item] == value) {
                return actor(i);
            }
        }
        return null;
    }

    // put someone on the cell the hero faces (up, or else down) and keep them there this frame
    Actor placeInFront(Actor someone) {
        Actor hero = actor(0);
        // two position units make one cell: the saved cell (5, 3) is position (10, 6).
        int dy = hero.state == 6 ? -2 : 2;
        someone.setPosition(hero.posX, hero.posY + dy);
        someone.wanderTimer = 1;
        return someone;
    }

    // a save in the game's record layout: stats, bag, cell, facing, scene, map, chapter
    static byte[] record(int[] stats, byte[] bag, int x, int y, int dir, int map, int chapter) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // the order and widths must match what the game reads: 15 ints, the bag bytes, two ints
        // and four bytes, which with a 10-byte bag is 82 bytes. Scene 7 makes the continue land on
        // the map.
        for (int i = 0; i < 15; i++) {
            out.writeInt(stats[i]);
        }
        out.write(bag);
        out.writeInt(x);
        out.writeInt(y);
        out.writeByte(dir);
        out.writeByte(7);
        out.writeByte(map);
        out.writeByte(chapter);
        return bytes.toByteArray();
    }

    /**
     * the stats a new game starts with, as MenuTest checks.
     */
    static final int[] NEW_HERO = {1, 22, 22, 15, 15, 15, 11, 0, 14, 17, 1, 0, 0, 50, 5};

    // 进度 from a save that puts the hero on this map and cell; where the enemies spawn and walk is seeded
    void continueAt(int map, int x, int y, int dir, int chapter) throws Exception {
        // the bag holds one item 2 in slot 0.
        store(record(NEW_HERO, new byte[]{2, 0, 0, 0, 0, 0, 0, 0, 0, 0}, x, y, dir, map, chapter));
        toMenu();
        press(RIGHT);
        try {
            // the seed goes in after the menu shows and before the select that loads the save.
            field("rng").set(game, new java.util.Random(map));
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        press(SELECT);
        frame();
    }

    static void store(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("is.dat", true);
        // in an empty store this becomes record 1, the one save() reads.
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    // what the game writes to is.dat: stats[0..14], bag[15..24], x, y, facing, scene, map, chapter
    int[] save() throws Exception {
        // saveGame must report success before record 1 is read back.
        assertTrue(game.saveGame());
        RecordStore store = RecordStore.openRecordStore("is.dat", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // 15 + 10 + 2 + 4 = 31 values.
        int[] state = new int[31];
        for (int i = 0; i < 15; i++) {
            state[i] = in.readInt();
        }
        for (int i = 15; i < 25; i++) {
            // read as signed bytes, so values above 127 come back negative.
            state[i] = in.readByte();
        }
        state[25] = in.readInt();
        state[26] = in.readInt();
        for (int i = 27; i < 31; i++) {
            state[i] = in.readByte();
        }
        return state;
    }
}
