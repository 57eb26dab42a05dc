import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Log in with an account (cover item 1): the account form, the server choice from borough. */
public class AccountLoginTest extends PhoneTest {
    @Test
    public void theTypedAccountLogsInOnTheChosenServer() throws Exception {
        phone = Phone.cover();
        // a server list in record borough, as a server stores it with <cache>borough:...
        MainCanvas.putRecord("borough", "<menu(b)>\u9009\u62e9\u670d\u52a1\u5668|[1east#L]\u4e1c\u533a|[1west#L]\u897f\u533a");
        phone.serve("!page <ua>finish_0");
        phone.keys(Phone.DOWN, Phone.FIRE);
        phone.confirmConnection();
        phone.waitFor("the account form", () -> Phone.current() instanceof Form);
        phone.type("hero");
        phone.pressButton(Phone.DOWN, '\0');
        phone.type("secret");
        phone.command("\u786e\u5b9a");
        phone.waitFor("the server list", () -> phone.topPanel() instanceof MenuView);
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals("hero\u001esecret", phone.sent("hero"));
        phone.sent("1.0.0.0.");
        // DOWN picked the second entry. Its command is "1west#L", and the part after the leading 1
        // becomes the gateway.
        assertEquals("west#L", MainCanvas.gatewayAddress);
        assertEquals("secret", MainCanvas.getRecord("pwd"));
    }
}
