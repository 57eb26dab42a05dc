/*
 * MIDlet entry point: the first start builds the single MainCanvas, every start shows
 * MainCanvas.currentDisplayable, and destroy sets MainCanvas.stopped and clears
 * MainCanvas.serverLink.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Heart extends MIDlet {
  private MainCanvas game;
  private static Display display = null;

  public Heart() {
    display = Display.getDisplay(this);
  }

  public void destroyApp(boolean unconditional) {
    MainCanvas.stopped = true;
    MainCanvas.serverLink = null;
  }

  protected void pauseApp() {
  }

  protected void startApp() {
    if (this.game == null)
      this.game = new MainCanvas(this, display);

    display.setCurrent(MainCanvas.currentDisplayable);
  }
}
