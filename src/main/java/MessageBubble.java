/*
 * Holds the text of one bubble, wraps it into MenuItem lines that fit its width, and draws them
 * with a selection fill plus an underline or a box. setText must run before draw for any line to
 * show, and it sets height from the wrapped lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * 保存每一条气泡数据类
 */
public final class MessageBubble {
    public char align;
    public boolean emojiAllowed;
    public int index;
    public int maxLength = 32;
    public int width, height;
    public int constraints;

    public String text;	//原来的文本
    private MenuItem[] lines;

    public MessageBubble(){
        width = MainCanvas.screenWidth;
        height = MainCanvas.fontHeight - 2;
        text = "";
        constraints = TextField.ANY;
    }

    public final void setText(String source){
        text = source;
        // Texts of 200 or more characters are cut to 196 plus "...", so at most 199 are laid out.
        // The field text keeps the full original.
        if(source.length()>=200){
            source = source.substring(0, 196)+"...";
        }


        int startIndex=0;
        height=0;
        MenuItem line;
        Vector items=new Vector();
        while(startIndex<source.length()){
            // Each layout call returns where the next line starts. Heights add up, empty text
            // falls back to one font height, and 2 is then taken off, as in the constructor.
            startIndex=(line=new MenuItem()).layout(source, startIndex,
                    width-2, '9', '9');
            height+=line.height;
            items.addElement(line);
        }
        if(height==0){
            height=MainCanvas.fontHeight;
        }
        height-=2;
        lines=new MenuItem[items.size()];
        items.copyInto(lines);
    }

    public final void draw(Graphics g, int x, int y,
            int selectIndex, boolean lineStyle){
        if(index==selectIndex){
            g.setClip(x, y, width, height);
            g.setColor(0x30D0FF);
            g.fillRect(x, y, width, height);
        }
        if(lines!=null) {
            int lineY = y;
            for(int i=0; i<lines.length; i++){
                lines[i].draw(g, 0xFFFFFF, x+2, lineY, false);
                lineY += lines[i].height;
            }
        }
        // The clip is reset so the border covers the whole bubble, even when it was not selected.
        g.setClip(x, y, width, height);
        g.setColor(0xFFFFFF);
        if(lineStyle){
            g.drawLine(x, y+height-1, x+width, y+height-1);
        }else{
            g.drawRect(x, y, width-1, height-1);
        }
    }

    public final String toString() {
        StringBuffer sb=new StringBuffer("\u001d");
        if(text!=null){
            sb.append(text);
        }
        // The loop starts at 1 so the leading 0x1D stays. After a deletion i goes back one to
        // recheck the character that shifted into place.
        for(int i=1; i<sb.length(); i++){
            if(sb.charAt(i)<' '){
                sb.deleteCharAt(i);
                i--;
            }
        }
        return sb.toString();
    }
}
