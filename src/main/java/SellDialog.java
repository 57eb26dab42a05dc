/*
 * Parses sell markup into parallel arrays of bag slots, item names, owned counts and chosen
 * counts. It builds a goods menu and the reply text from them, then pushes the menu. sell and
 * sellAll update the chosen counts, rebuild both, and queue a confirmation dialog as a pending
 * event instead of showing it directly. touPrefix is inserted as-is into both the menu and the
 * confirmation markup.
 */
import java.util.Vector;

/**
 * 出售对话框。
 *
 * 格式：<sell(tou:N)(x:CMD)>标题|[bag]物品名,数量|[bag]物品名,数量…
 *   bag 为背包位置（整数），数量为拥有的个数；(x:CMD) 必须有，CMD 不含 ')' 和 '>'。
 * 物品面板是一个 <menu>，每项带子菜单（全部卖出/输入数量/不卖/全部都卖），
 * 选项发本地命令 \u001bsells bag a|n|x|o，返回键发 \u001bsells ?。
 * 每次选择后弹出确认框：[\u001bsellsure]出售 | [\u001bsellback]继续。
 * 出售时发送 sellText = CMD + "bag:个数," …（只含个数大于 0 的物品）。
 */
public final class SellDialog {
    String touPrefix;
    ChatHandler goodsPanel;
    String sellText;
    private String command = "";
    private String title;
    private int[] bags;
    private int[] counts;
    private int[] chosen;
    private String[] names;

    final void parse(String body) {
        int end = body.indexOf('>');
        // Starts just after "<sell" and jumps past each ')' until the '>' is passed or no ')'
        // remains. For "<sell(tou:3)(x:S )>..." the command is "S ".
        for (int pos = 5; pos > 0 && pos < end; pos = body.indexOf(')', pos) + 1)
            if (body.startsWith("(x:", pos))
                command = body.substring(pos + 3, body.indexOf(')', pos));

        int start = body.indexOf("|[", end);
        title = body.substring(end + 1, start);

        Vector tokens = new Vector();
        MainCanvas.instance.setInput(body, start + 1, "|[");
        for (String token; (token = MainCanvas.instance.readToken()) != null; )
            tokens.addElement(token);

        bags = new int[tokens.size()];
        counts = new int[tokens.size()];
        chosen = new int[tokens.size()];
        names = new String[tokens.size()];
        for (int i = 0; i < names.length; i++) {
            String token = (String) tokens.elementAt(i);
            int bracket = token.indexOf(']');
            // The count is taken after the last comma, so "[4]Herb,Red,12" gives bag 4, name
            // "Herb,Red" and count 12.
            int comma = token.lastIndexOf(',');
            bags[i] = Integer.parseInt(token.substring(1, bracket));
            names[i] = token.substring(bracket + 1, comma);
            counts[i] = Integer.parseInt(token.substring(comma + 1));
        }

        build();
        MainCanvas.sceneController.screenStack.addElement(goodsPanel);
    }

    /** count: -1 全部，0 不卖，n 卖 n 个。 */
    final void sell(int bagIndex, int count) {
        for (int i = 0; i < bags.length; i++)
            if (bags[i] == bagIndex)
                chosen[i] = count < 0 ? counts[i] : count;
        confirm();
    }

    final void sellAll() {
        for (int i = 0; i < bags.length; i++)
            chosen[i] = counts[i];
        confirm();
    }

    /** 按当前选择重建物品面板和 sellText。 */
    private void build() {
        StringBuffer menu = new StringBuffer("<menu");
        menu.append(touPrefix);
        menu.append("(x:\u001bsells )(c:[ a]全部卖出|[ n]输入数量|[ x]不卖|[ o]全部物品都卖)>");
        menu.append(title);
        StringBuffer text = new StringBuffer(command);
        for (int i = 0; i < bags.length; i++) {
            // Each row reads "name×count", with " 卖N" added once N is chosen, then the hidden
            // submenu marker.
            menu.append("|[").append(bags[i]).append(']').append(names[i]).append('\u00d7').append(counts[i]);
            if (chosen[i] > 0) {
                menu.append(" 卖").append(chosen[i]);
                // With command "S " and 3 chosen from bag 4, sellText becomes "S 4:3,", keeping
                // the trailing comma.
                text.append(bags[i]).append(':').append(chosen[i]).append(',');
            }
            menu.append("\u0018z");
        }
        goodsPanel = MainCanvas.sceneController.parseListPanel(menu.toString(), false);
        sellText = text.toString();
    }

    private void confirm() {
        build();
        StringBuffer pmg = new StringBuffer("<pmg");
        pmg.append(touPrefix);
        pmg.append("(c:[\u001bsellsure]{ok}出售|[\u001bsellback]{del}继续)>出售以下物品？");
        for (int i = 0; i < bags.length; i++)
            if (chosen[i] > 0)
                pmg.append('\u001a').append(names[i]).append('\u00d7').append(chosen[i]);
        // The dialog is queued as event markup, so it opens when pending events are next
        // processed.
        MainCanvas.pendingEvents.addElement(pmg.toString());
    }
}
