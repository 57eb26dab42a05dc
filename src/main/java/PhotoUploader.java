/*
 * Takes a camera snapshot, asks for a photo name and then a network choice, and uploads the result
 * on a background thread. commandAction drives the flow by command label: a snapshot opens the
 * name form (state 1), and a valid name opens the network form (state 2). Send builds a payload
 * with the credentials in front and starts run(), which POSTs it to the URL in the photo record.
 * Results reach the game through MainCanvas.loadingTicks, pendingEvents and setDisplayable. player
 * and videoControl must be set before a snapshot is requested.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoUploader implements Runnable, CommandListener {

  private TextField nameField;

  private ChoiceGroup networkChoice;

  Form form;

  Player player;

  VideoControl videoControl = null;

  private byte[] photoData;

  private String photoName;

  private int networkIndex;

  /**
   * Holds 1 while the name form is showing and 2 while the network form is showing; the back
   * command uses it to pick where to return.
   */
  byte state;

  /**
   * Built on the first send and then kept, so a retry from the failure form posts the same bytes.
   */
  private byte[] payload;

  public final void commandAction(Command cmd, Displayable disp) {
    // Commands from any displayable other than the current form are ignored.
    if (disp != form) {
      return;
    }
    String label = cmd.getLabel();
    if ("\u8fd4\u56de".equals(label)) {
      // Back from the network form returns to the name form with the entered name; from anywhere
      // else it returns to the game canvas and sets loadingTicks to -1.
      if (state == 2) {
        showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", photoName);
      } else {
        MainCanvas.setDisplayable(MainCanvas.instance);
        MainCanvas.loadingTicks = -1;
      }
    }
    else if ("\u62cd\u7167".equals(label)) {
      try {
        // Requests a 160 by 120 PNG; on MediaException the player is closed and an error event is
        // queued instead of showing the name form.
        photoData = videoControl.getSnapshot("encoding=png&width=160&height=120");
        showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)", photoName);
      } catch (MediaException ex) {
        player.close();
        MainCanvas.setDisplayable(MainCanvas.instance);
        MainCanvas.pendingEvents.addElement("<pmg>\u5bf9\u4e0d\u8d77\uff0c\u62cd\u7167\u5931\u8d25");
      }
    }
    else if ("\u786e\u5b9a".equals(label)) {
      photoName = nameField.getString();
      // Names shorter than four characters bring the form back with the same text; the limit of 16
      // comes from the text field's maximum size.
      if (photoName.length() < 4) {
        showNameForm("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed\u4e86(4~16\u5b57)\uff01\uff01\uff01", photoName);
      } else {
        showNetworkForm("\u8bf7\u9009\u62e9\u7f51\u7edc\u8fde\u63a5", 0, false);
      }
    }
    else if ("\u53d1\u9001".equals(label)) {
      networkIndex = networkChoice.getSelectedIndex();
      player.close();
      if (payload == null) {
        payload = buildPhotoPayload();
      }
      // buildPhotoPayload returns null when a credential record is missing or writing fails, so no
      // upload thread is started then.
      if (payload != null) {
        MainCanvas.loadingTicks = 60;
        new Thread(this).start();
      } else {
        MainCanvas.loadingTicks = -1;
        MainCanvas.pendingEvents.addElement("<pmg>\u51c6\u5907\u6570\u636e\u51fa\u73b0\u9519\u8bef");
      }
      MainCanvas.setDisplayable(MainCanvas.instance);
    }
    else if ("\u653e\u5f03".equals(label)) {
      MainCanvas.loadingTicks = -1;
      MainCanvas.setDisplayable(MainCanvas.instance);
    }
  }

  private byte[] buildPhotoPayload() {
    String usr = MainCanvas.getRecord("usr");
    String pwd = MainCanvas.getRecord("pwd");
    if (usr == null || pwd == null) {
      return null;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // user 0x1D password 0x1A name 0x00, 16-bit little-endian photo length, photo bytes
      out.write(usr.getBytes("UTF-8"));
      out.write(29);
      out.write(pwd.getBytes("UTF-8"));
      out.write(26);
      out.write(photoName.getBytes("UTF-8"));
      out.write(0);
      // Only the low 16 bits of the length are written, low byte first: a 1000-byte photo gives
      // 0xE8 then 0x03.
      out.write(photoData.length & 0xff);
      out.write(photoData.length >> 8 & 0xff);
      out.write(photoData);
      byte[] data = out.toByteArray();
      MainCanvas.xorEncodeChain(data);
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  private void showNameForm(String title, String defaultName) {
    form = new Form("");
    nameField = new TextField(title, "", 16, TextField.ANY);
    if (defaultName != null) {
      nameField.setString(defaultName);
    }
    form.append(nameField);
    form.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
    form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
    form.setCommandListener(this);
    MainCanvas.setDisplayable(form);
    state = 1;
  }

  private void showNetworkForm(String title, int selected, boolean showCancel) {
    form = new Form("");
    String[] options = new String[] { "\u7f51\u7edcA", "\u7f51\u7edcB" };
    networkChoice = new ChoiceGroup(title, Choice.EXCLUSIVE, options, null);
    networkChoice.setSelectedIndex(0, selected == 0);
    networkChoice.setSelectedIndex(1, selected == 1);
    form.append(networkChoice);
    form.addCommand(new Command("\u53d1\u9001", Command.OK, 1));
    // showCancel is true only for the retry form after a failed upload, which offers cancel in
    // place of back.
    if (showCancel) {
      form.addCommand(new Command("\u653e\u5f03", Command.BACK, 1));
    } else {
      form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
    }
    form.setCommandListener(this);
    MainCanvas.setDisplayable(form);
    state = 2;
  }

  public final void run() {
    String photoUrl = MainCanvas.getRecord("photo");
    String host = null;
    int slash = photoUrl.indexOf("/", 8);
    if (slash > 0) {
      host = photoUrl.substring(7, slash);
    } else {
      host = photoUrl.substring(7);
    }

    // route through the WAP gateway; the real host goes in X-Online-Host
    String target = "http://10.0.0.172:80/" + (slash > 0 ? photoUrl.substring(slash + 1) : "");

    HttpConnection conn = null;
    OutputStream os = null;
    try {
      MainCanvas.loadingTicks = 60;
      // Network option 0 goes through the gateway address with the real host in a header; option 1
      // opens the photo URL directly.
      if (networkIndex == 0) {
        conn = (HttpConnection) Connector.open(target, Connector.READ_WRITE, true);
        conn.setRequestProperty("X-Online-Host", host);
      } else {
        conn = (HttpConnection) Connector.open(photoUrl, Connector.READ_WRITE, true);
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Connection", "close");
      conn.setRequestProperty("Pragma", "no-cache");
      conn.setRequestProperty("Content-Type", "application/octet-stream");
      conn.setRequestProperty("accept", "text/plain");
      conn.setRequestProperty("Content-Length", "" + payload.length);
      os = conn.openOutputStream();
      os.write(payload);
      os.close();

      int code = conn.getResponseCode();
      // Any 2xx response counts as success; any other code or any exception shows the network form
      // again with the last choice and a cancel command.
      if (code >= 200 && code < 300) {
        MainCanvas.setDisplayable(MainCanvas.instance);
        MainCanvas.loadingTicks = -1;
        MainCanvas.pendingEvents.addElement("<pmg>\u7167\u7247\u53d1\u9001\u6210\u529f");
      } else {
        showNetworkForm("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", networkIndex, true);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      showNetworkForm("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", networkIndex, true);
    } finally {
      // Cleanup ignores errors, since the stream is normally already closed after the write.
      try {
        if (os != null)
          os.close();
      } catch (Exception e) {
      }
      try {
        if (conn != null)
          conn.close();
      } catch (Exception e) {
      }
    }
  }
}
