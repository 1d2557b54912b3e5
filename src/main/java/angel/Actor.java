/*
 * Holds one map actor's position, size, wander countdown, state, walk-frame bytes and a five-byte
 * info record. Its diagonal getters measure against GameCanvas's shared camX and camY, so they
 * change when the camera moves even if the actor does not.
 */
package angel;

public class Actor {
  public int posX;
  
  public int posY;
  
  public int width;
  
  public int height;
  
  public byte wanderTimer;
  
  public byte state = -1;
  
  public byte[] walkFrames;
  
  /**
   * Slots set by setData: 0 kind, 1 image, 2 index, 3 chapterStep, 4 shop, each cast down to a
   * byte.
   */
  public byte[] info = new byte[5];
  
  public void setup(int x, int y, int w, int h, int state, byte[] walkFrames) {
    this.posX = x;
    this.posY = y;
    this.width = w;
    this.height = h;
    // Every setup restarts the wander countdown at 20, whatever it held before.
    this.wanderTimer = 20;
    this.state = (byte)state;
    this.walkFrames = walkFrames;
  }
  
  public void setData(int kind, int image, int index, int chapterStep, int shop) {
    this.info[0] = (byte)kind;
    this.info[1] = (byte)image;
    this.info[2] = (byte)index;
    this.info[3] = (byte)chapterStep;
    this.info[4] = (byte)shop;
  }
  
  public void move(int x, int y) {
    this.posX += x;
    this.posY += y;
  }
  
  public void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  }
  
  // Difference of the coordinates, relative to the camera
  public int getDiagonalDiff() {
    // Example: posX 10, posY 4, camX 2, camY 1 gives 6 minus 1, so 5.
    return this.posX - this.posY - (GameCanvas.camX - GameCanvas.camY);
  }
  
  // Sum of the coordinates, relative to the camera
  public int getDiagonalSum() {
    return this.posX + this.posY - (GameCanvas.camX + GameCanvas.camY);
  }
}
