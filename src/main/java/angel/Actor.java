package angel;

public class Actor {
  public int posX;
  
  public int posY;
  
  public int width;
  
  public int height;
  
  public byte wanderTimer;
  
  public byte state = -1;
  
  public byte[] walkFrames;
  
  public byte[] info = new byte[5];
  
  public void setup(int x, int y, int w, int h, int t, byte[] d) {
    this.posX = x;
    this.posY = y;
    this.width = w;
    this.height = h;
    this.wanderTimer = 20;
    this.state = (byte)t;
    this.walkFrames = d;
  }
  
  public void setData(int i, int j, int k, int l, int m) {
    this.info[0] = (byte)i;
    this.info[1] = (byte)j;
    this.info[2] = (byte)k;
    this.info[3] = (byte)l;
    this.info[4] = (byte)m;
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
    return this.posX - this.posY - (GameCanvas.camX - GameCanvas.camY);
  }
  
  // Sum of the coordinates, relative to the camera
  public int getDiagonalSum() {
    return this.posX + this.posY - (GameCanvas.camX + GameCanvas.camY);
  }
}
