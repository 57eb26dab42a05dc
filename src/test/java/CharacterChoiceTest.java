import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Issue 5, job 3: the figure choice and the name prompt create a character; the character list chooses it. */
public class CharacterChoiceTest extends PhoneTest {
    @Test
    public void aNewCharacterIsCreatedThenChosen() throws Exception {
        phone = Phone.enteredAsNew();
        phone.serve("<r>create");
        phone.waitFor("the figure choice", () -> ConnectionMenu.screenMode == 60);
        phone.keys(Phone.RIGHT, Phone.FIRE);
        phone.waitFor("the name prompt", () -> Phone.current() instanceof Form);
        phone.type("Ann");
        phone.command("\u786e\u5b9a");
        assertEquals("<create>53:Ann", phone.sent("<create>"));
        phone.serve("<r>charset|[1]53:Ann");
        phone.waitFor("the character list", () -> ConnectionMenu.screenMode == 80);
        phone.key(Phone.FIRE);
        phone.waitFor("the confirm menu", () -> phone.topPanel() instanceof MenuView);
        phone.key(Phone.FIRE);
        assertEquals("sel  1", phone.sent("sel"));
    }
}
