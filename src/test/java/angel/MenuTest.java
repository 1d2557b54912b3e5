package angel;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    static final int MENU_BLUE = 423669;
    static final int RED = 0xFF0000;

    static boolean menuShows(Phone phone, String label, int color) {
        return phone.shows(label, 120, 257, Graphics.TOP | Graphics.HCENTER, color);
    }

    @Test
    public void startShowsBothLogosThenTheSplashThenTheMainMenu() throws Exception {
        Phone phone = new Phone();
        int step = 0;
        int[] colors = {0xC83C3C, 0x3C3CC8, 0x285A8C};
        int[] rows = {160, 50, 160};
        for (int i = 0; i < 80 && step < 3; i++) {
            phone.frame();
            if (phone.rgb(120, rows[step]) == colors[step]) {
                step++;
            }
        }
        assertEquals("logo 1, logo 2 and the splash, in turn", 3, step);
        phone.frames(20);
        assertEquals(0xE6C878, phone.rgb(120, 270));
        assertTrue(menuShows(phone, "\u5f00 \u59cb", MENU_BLUE));
        assertFalse(menuShows(phone, "\u8fdb \u5ea6", MENU_BLUE));
    }
}
