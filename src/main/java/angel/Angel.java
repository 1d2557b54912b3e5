/*
 * MIDlet entry point that registers itself as a static singleton when constructed and shows a
 * single GameCanvas. On exit it nulls the canvas's loop thread before notifying destruction.
 */
package angel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Angel extends MIDlet {
  private GameCanvas canvas;
  private static Angel instance;

  public Angel() {
    Angel.instance = this;
  }

  public void startApp() {
    // A resume after pauseApp keeps the existing canvas rather than building a second one.
    if (this.canvas == null) {
      this.canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(this.canvas);
    } 
  }

  public static Angel getInstance() {
    return Angel.instance;
  }

  public void exitGame() {
    this.canvas.loopThread = null;
    destroyApp(true);
  }

  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
