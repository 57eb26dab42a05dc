/*
 * Opens the platform browser at a fixed page and then exits, adding the stored user and password
 * as percent-encoded query values when both exist; if the platform cannot open the URL it shows a
 * three-second alert and keeps running.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Heart2 extends MIDlet {
  protected void destroyApp(boolean unconditional) {}

  protected void pauseApp() {}

  protected void startApp() {
    MainCanvas.loadRecords();

    String rec_usr = MainCanvas.getRecord("usr"); 
    String rec_pwd = MainCanvas.getRecord("pwd");

    String url = "http://dl.vendor.example/ad/fwdkd.jsp";

    // Credentials are added only when both records exist and the user name does not start with
    // character 31; charAt(0) needs a non-empty user record.
    if (rec_usr != null && rec_pwd != null && rec_usr.charAt(0) != 31) {
      url = url + "?u=" + encode(rec_usr) + "&p=" + encode(rec_pwd);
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

  // percent-encodes a query value (UTF-8), so that '&', '=', '%' or a space stays inside its parameter
  private static String encode(String value) {
    StringBuffer sb = new StringBuffer();
    byte[] bytes;
    try {
      bytes = value.getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      bytes = value.getBytes();
    }
    for (int i = 0; i < bytes.length; i++) {
      // Masking with 255 gives the unsigned byte, so the UTF-8 byte 0xE8 becomes 232 and is
      // written as %E8 from its two nibbles.
      int c = bytes[i] & 255;
      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) {
        sb.append((char) c);
      } else {
        sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
      }
    }
    return sb.toString();
  }
}
