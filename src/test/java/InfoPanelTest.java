/*
 * Serves a title, tips and a banner and checks how they are parsed. Next come an info panel and a
 * popup, each with two buttons; soft keys pick a button and the test checks the line sent. Finally
 * an empty <note> clears the map tips.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The info panel and its buttons, popups, the banner, the caption and the map tips. */
public class InfoPanelTest extends PhoneTest {
    @Test
    public void serverTextsShowAndTheButtonsSendTheirCommands() throws Exception {
        phone = Phone.loggedIn();
        ChatScreen chat = MainCanvas.sceneController;
        phone.serve("<title>城镇0xFF0000", "<note>小心怪物\u001d记得存档", "<smg>欢迎光临");
        phone.waitFor("the banner", () -> chat.currentMessage != null && "欢迎光临".equals(chat.currentMessage.source));
        assertEquals("城镇", chat.title);
        assertEquals(0xFF0000, Phone.field(chat, "titleColor"));
        assertEquals("记得存档", MainCanvas.instance.mapTips.elementAt(1));

        // (x:ask ) is the prefix, and the chosen button's bracketed value follows it: the right
        // soft key picks the second button, so "ask no" is sent.
        phone.serve("<pmg(c:[yes]{ok}好|[no]{del}不)(x:ask )>商人\u001d要买吗？");
        phone.waitFor("the info panel", () -> phone.topPanel() instanceof MenuView && ((MenuView) phone.topPanel()).mode == 2);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals("ask no", phone.sent("ask "));
        // Sending the choice also closes the panel.
        assertEquals(null, phone.topPanel());

        phone.serve("<qmsg(c:[ok]好|[\u001b<note>]关)(x:q )>有新消息");
        phone.waitFor("the popup", () -> phone.topPanel() instanceof MenuView && ((MenuView) phone.topPanel()).mode == 7);
        phone.key(Phone.LEFT_SOFT);
        assertEquals("q ok", phone.sent("q "));
        // A <note> with no text empties the tips.
        phone.serve("<note>");
        phone.waitFor("the tips cleared", () -> MainCanvas.instance.mapTips.isEmpty());
    }
}
