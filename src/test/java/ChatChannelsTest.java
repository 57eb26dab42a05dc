/*
 * Serves a channel list and chat lines and checks that they reach both the hint bar and the
 * channel log. The log is then opened with '#', switched between channels with '0' and paged with
 * left and right. The log's notice names the current channel. The panel's topIndex and bottomIndex
 * show which lines are on the page.
 */
import org.junit.Test;

/** Chat lines in the hint bar and in their channel's log; the log opened, paged and switched. */
public class ChatChannelsTest extends PhoneTest {
    @Test
    public void chatLinesShowInTheHintBarAndTheirChannelLog() throws Exception {
        phone = Phone.loggedIn();
        ChatScreen chat = MainCanvas.sceneController;
        MenuView hintBar = (MenuView) Phone.field(chat, "hintPanel");
        MenuView log = (MenuView) Phone.field(chat, "channelPanel");
        phone.serve("<channel>全部,a|世界,w|队伍,t", "<msg(chnl:t)(id:13)(name:Ann)>Ann: team up");
        phone.waitFor("the hint bar", () -> has(hintBar, "Ann: team up"));

        // Twenty world lines, P1 to P20, each with its own id and name, give the world log enough
        // lines to need paging.
        StringBuilder world = new StringBuilder();
        for (int i = 1; i <= 20; i++) {
            world.append("<msg(chnl:w)(id:").append(i).append(")(name:P").append(i).append(")>P").append(i).append(": hi\n");
        }
        phone.serve(world.toString());
        phone.waitFor("the log", () -> has(log, "P20: hi"));

        phone.key('#');
        phone.waitFor("the log of all channels", () -> phone.topPanel() == log && "<全部>按左右翻页,按0换频道".equals(chat.notice.source));
        // '0' steps through the channels in list order: from 全部 to 世界 here, then to 队伍 below.
        phone.key('0');
        phone.waitFor("the world channel from its first line", () -> "<世界>按左右翻页,按0换频道".equals(chat.notice.source)
                && "P1: hi".equals(line(log, log.topIndex)));
        phone.key(Phone.RIGHT);
        phone.waitFor("the next page, down to the newest line", () -> "P20: hi".equals(line(log, log.bottomIndex)));
        phone.key(Phone.LEFT);
        phone.waitFor("the first page again", () -> "P1: hi".equals(line(log, log.topIndex)));
        phone.key('0');
        // The team log holds only Ann's line, so that line is also its top line.
        phone.waitFor("the team channel", () -> "<队伍>按左右翻页,按0换频道".equals(chat.notice.source)
                && "Ann: team up".equals(line(log, log.topIndex)));
    }

    private static String line(MenuView panel, int index) {
        // A log line's text is the source of its MenuItem.
        return ((MenuItem) panel.items.elementAt(index)).source;
    }

    private static boolean has(MenuView panel, String text) {
        // Scans every item and returns true on the first exact match.
        for (int i = 0; i < panel.items.size(); i++) {
            if (text.equals(line(panel, i))) {
                return true;
            }
        }
        return false;
    }
}
