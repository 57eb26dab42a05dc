import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The figure choice and the name prompt create a character; the character list chooses it. */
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
        phone.serve("<r>create");                                     // again: a tap selects a card, a second tap chooses it
        phone.waitFor("the figure choice", () -> MainCanvas.loadingTicks < 0);
        phone.tap(116, 92);                                           // the second card: x 176/3*2-20, y 208/2-208*3/10, 40x100
        phone.tap(116, 92);
        phone.waitFor("the name prompt", () -> Phone.current() instanceof Form);
        phone.type("Bea");
        phone.command("\u786e\u5b9a");
        assertEquals("<create>53:Bea", phone.sent("<create>"));
        phone.serve("<r>charset|[1]53:Ann");
        phone.waitFor("the character list", () -> ConnectionMenu.screenMode == 80);
        phone.key(Phone.FIRE);
        phone.waitFor("the confirm menu", () -> phone.topPanel() instanceof MenuView);
        phone.key(Phone.FIRE);
        assertEquals("sel  1", phone.sent("sel"));
    }
}
