import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Heart2 extends MIDlet {
  protected void destroyApp(boolean u) {}

  protected void pauseApp() {}

  protected void startApp() {
    MainCanvas.loadRecords();

    String rec_usr = MainCanvas.getRecord("usr"); 
    String rec_pwd = MainCanvas.getRecord("pwd");

    String url = "http://dl.vendor.example/ad/fwdkd.jsp";

    if (rec_usr != null && rec_pwd != null && rec_usr.charAt(0) != 31) {
      url = url + "?u=" + rec_usr + "&p=" + rec_pwd;
    }

    try {
      platformRequest(url);
      notifyDestroyed();
    } catch (ConnectionNotFoundException e) {
      Alert notice = new Alert("");
      notice.setTimeout(3000);
      notice.setString("\u8bbf\u95ee\u5931\u8d25");
      Display.getDisplay(this).setCurrent(notice);
    }
  }
}
