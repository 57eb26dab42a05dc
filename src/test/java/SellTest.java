/*
 * Walks the sell dialog twice: a typed count of 2 for item 3, then the sell-all option for item 7.
 * It checks that the line sent on selling is the x: prefix followed by id:count pairs, and that
 * the dialog is cleared afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The sell dialog: a count typed for one item, all of another, then sellsure sends the choice. */
public class SellTest extends PhoneTest {
    @Test
    public void chosenItemsAndCountsAreSentOnSellsure() throws Exception {
        phone = Phone.loggedIn();
        phone.serve("<sell(tou:5)(x:sell )>出售物品|[3]药水,5|[7]宝剑,1");
        phone.waitFor("the goods panel", () -> phone.topPanel() instanceof MenuView);
        MenuView goods = (MenuView) phone.topPanel();

        // FIRE opens the item's menu; DOWN and FIRE pick its second option, the count form.
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);            // 药水: 输入数量
        phone.waitFor("the count form", () -> Phone.current() instanceof Form);
        ((TextField) ((Form) Phone.current()).get(0)).setString("2");
        phone.command("确定");
        phone.waitFor("the confirmation", () -> phone.topPanel() instanceof MenuView && phone.topPanel() != goods);
        // RIGHT_SOFT on the confirmation returns to the goods panel so that another item can be
        // added.
        phone.key(Phone.RIGHT_SOFT);                               // 继续
        phone.waitFor("the goods panel again", () -> phone.topPanel() == MainCanvas.sceneController.sellDialog.goodsPanel);

        // DOWN moves to item 7, the first FIRE opens its menu, and the second picks the first
        // option, selling all of it.
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);            // 宝剑: 全部卖出
        phone.waitFor("the confirmation", () -> phone.topPanel() instanceof MenuView && phone.topPanel() != MainCanvas.sceneController.sellDialog.goodsPanel);
        phone.key(Phone.LEFT_SOFT);                                // 出售
        // Each chosen item adds id:count and a comma. 3:2 is the typed count, and 7:1 is the whole
        // stock of 1 from the served list.
        assertEquals("sell 3:2,7:1,", phone.sent("sell"));
        // Once the sale is sent, the scene controller no longer holds a sell dialog.
        assertTrue(MainCanvas.sceneController.sellDialog == null);
    }
}
