import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Heart extends MIDlet {
  private GameScreen game;
  private static Display display = null;

  public Heart() {
    display = Display.getDisplay(this);
  }

  public void destroyApp(boolean unconditional) {
    GameScreen.stopped = true;
    GameScreen.updateThread = null;
  }

  protected void pauseApp() {
  }

  protected void startApp() {
    if (this.game == null)
      this.game = new GameScreen(this, display);

    display.setCurrent(GameScreen.currentDisplayable);
  }
}
