/**
 * Sends the texts of an &lt;sms(...)&gt; command off the UI thread.
 */
final class SmsSender extends Thread {

    private final String cmd;
    SmsSender(ChatScreen owner, String cmd) {
        this.cmd = cmd;
    }

    public final void run() {
        ChatScreen.sendSms(cmd);
    }
}
