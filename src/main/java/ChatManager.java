/*
 * Keeps one chat session per sender, stores each session as one record in the "imkdjl01" record
 * store, and runs the private-chat windows from text commands. handleCommand sends "<im..."
 * commands down one of three paths: to parseMessage for incoming messages, to openNextChat to
 * rebuild the session list, or to the reply and delete actions. parseMessage passes its fields to
 * addRecord, which appends a row and updates the unread counters and time bounds; saveRecord then
 * writes the changed session. buildMenuText and buildReplyText produce the markup that
 * sceneController turns into windows. The state field records which window is active, and
 * parseMessage and handleCommand branch on it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * 短信管理类
 */
public final class ChatManager implements ChatHandler {

    /**
     * When a new sender makes the list reach this size, the session at index 0 is evicted, so an
     * add from a new sender leaves at most 21 sessions.
     */
    private int maxEntries=22;	//保存最多记录数
    /**
     * Holds SaveData sessions with the oldest-created at index 0, which is the one evicted first.
     */
    private Vector entries;

    long maxTime;		//最新聊天的时间
    /**
     * Starts at 0 and goes down by one for each local reply, so reply rows get distinct negative
     * times. addRecord also lowers it when a negative time arrives.
     */
    private long minTime;		//最旧聊天的时间
    int unreadTotal;	//待阅读总数

    private MenuView chatWindow;
    private MenuView msgWindow;
    /**
     * buildReplyText sets this. The reply path appends rows to it, and parseMessage compares its
     * senderId while state is 2.
     */
    private SaveData currentSession;	//当前回复对象

    byte state;
    //state=0: 没有新消息
    //state=1: 有阅读未读消息状态
    //state=2: 聊天状态
    //state=3: 回复状态
    String lastUnreadId;
    boolean idleMode;	//为true时，关闭阅读窗口后直接回到状态0

    public ChatManager(){
        loadRecords();
    }

    /** 对指令的处理 */
    public final byte handleCommand(String cmd) {
         int sep;
        //特殊消息
        if(cmd.startsWith("<imshow")){
            MainCanvas.sceneController.mode=2;
            if(!openNextChat()){
                MainCanvas.sceneController.mode=0;
            }
			MainCanvas.loadingTicks = -1;
            return 1;
        }else if(cmd.startsWith("<imold")){
            return parseMessage(cmd, false);
        }else if(cmd.startsWith("<imAcc ")){
            // Expected form is "<imAcc <id> <action>". For "<imAcc 123 look", sep is 10, the id is
            // substring(7,10)="123" and the action starts at index 11. With no second space, the
            // chat closes.
            if((sep=cmd.indexOf(" ", 7))<0){
                state=0;
                MainCanvas.sceneController.mode=0;
                return 1;
            }
            if(cmd.startsWith("look", sep+1)){
                System.out.println("look message :"+cmd);
                // Opens the message window with nothing selected. buildReplyText fills it and also
                // marks that sender's rows as read.
                msgWindow=new MenuView(7);
                msgWindow.selectedIndex=-1;
                state=2;
                String id = cmd.substring(7, sep);
                String replyText = buildReplyText(id);;
                MainCanvas.sceneController.parseMenu(msgWindow, replyText, true);
            }else if(cmd.startsWith("info", sep+1)){
                // Forwards the command without its leading '<', behind a fixed prefix.
                MainCanvas.sendMessage("~\u0016xx"+cmd.substring(1));
            }else if(cmd.startsWith("photo", sep+1)){
                MainCanvas.sendMessage("~\u0016xx"+cmd.substring(1));
            }else if(cmd.startsWith("fnd", sep+1)){
                MainCanvas.sendMessage("~\u0016xx"+cmd.substring(1));
            }else if(cmd.startsWith("dsel", sep+1)){
                // The id runs up to the last space. Only the first session with that id is
                // removed, its unread count is subtracted, and the list is rebuilt (openNextChat
                // closes it if it is now empty).
                String id=cmd.substring(7, cmd.lastIndexOf(' '));
                for(int i=0; i<entries.size(); i++){
                    SaveData session=(SaveData)entries.elementAt(i);
                    if(id.equals(session.senderId)){
                        unreadTotal-=session.unreadCount;
                        deleteRecord(session);
                        entries.removeElement(session);
                        openNextChat();
                        break;
                    }
                }
            }else if(cmd.startsWith("dall", sep+1)){
                // Deletes nothing yet. It queues a confirmation dialog whose answer comes back as
                // "<imSure" with a digit at index 7.
                MainCanvas.pendingEvents.addElement(
                        "<pmg(x:\u001b<imSure)(g:X)(c:[1]{ok}确定|[0]{del}取消)>"
                        +"你确实要删除\u001b1全部\u001ba的信息吗？");
            }else if(cmd.startsWith("flist",sep+1)){
                //好友列表
                state = 0;
                MainCanvas.sendMessage("\u001cxy_flist");
            }
            return 1;
        }else if(cmd.startsWith("<imSure")){
            // '1' wipes the whole store and the list. Any other digit goes back to the list.
            if(cmd.charAt(7)=='1'){
                deleteRecord(null);
                entries.removeAllElements();
                MainCanvas.sceneController.mode=0;
                state=0;
                unreadTotal=0;
            }else{
                openNextChat();
            }
            return 1;
        }else if(cmd.startsWith("<imMsg ")){
            // The last character is the reply-dialog choice. '0' means back: in idleMode the chat
            // goes straight to state 0, otherwise the list reopens.
            if(cmd.charAt(cmd.length()-1)=='0'){
                if(idleMode){
                    state=0;
                }else{
                    openNextChat();
                }
            }else{
                // For "<imMsg 1231" the id is "123". The input prompt returns its text as "<im 123
                // say <text>>".
                String id=cmd.substring(7, cmd.length()-1);
                String prompt="<input(@)(64)(x:\u001b<im "+id+" say )>"
                        +"你要说什么？(空输入返回)";
                MainCanvas.pendingEvents.addElement(prompt);
                state=3;
            }
            return 1;
        }else if(cmd.startsWith("<im ")){
            if((sep=cmd.indexOf(" say "))>0){
                // True only when text follows " say " (5 chars). Empty input instead brings back
                // msgWindow, or returns without changing state when there is none.
                if(sep<cmd.length()-5){
                    MainCanvas.sendMessage("\u0016xx"+cmd.substring(1));
                    // The reply row uses the next lower negative time: the first reply gets -1.
                    // Its read flag is "0", so it never adds to the unread count.
                    minTime--;
                    String[] row=new String[3];
                    row[0]=""+minTime;
                    row[1]="你回复道："+cmd.substring(sep+5);
                    row[2]="0";
                    currentSession.rows.addElement(row);
                    saveRecord(currentSession);
                    MainCanvas.sceneController.parseMenu(msgWindow,
                            "<qmsg>"+row[1], true);
                }else if(msgWindow!=null){
                    if(!MainCanvas.sceneController.screenStack.contains(msgWindow)){
                        MainCanvas.sceneController.screenStack.addElement(msgWindow);
                    }
                }else{
                    return 1;
                }
                state=2;
            }
            return 1;
        }else{
            return 0;
        }
    }

    /** 根据情况选择打开下一个阅读消息。如果没有消息可读，则顺便关闭窗口
     * @return 返回是否可用。 */
    public final boolean openNextChat(){
        String menuText;
        // The message window is always dropped, so the list is the only chat window left
        // afterwards.
        if(msgWindow!=null){
            MainCanvas.sceneController.screenStack.removeElement(msgWindow);
            msgWindow=null;
        }
        // buildMenuText returns null only when there are no sessions. It also recomputes
        // unreadTotal and clears currentSession.
        if((menuText=buildMenuText())!=null){
            state=1;
            if(chatWindow!=null){
                MainCanvas.sceneController.screenStack.removeElement(chatWindow);
            }
            chatWindow=MainCanvas.sceneController.parseListPanel(menuText,true);
            // The list is inset 5px on the left and top, and 25px above the screen bottom.
            chatWindow.originX=5;
            chatWindow.viewTop=5;
            chatWindow.width=MainCanvas.screenWidth-10;
            chatWindow.viewBottom=MainCanvas.screenHeight-25;
            chatWindow.titleStyle=2;
            return true;
        }else{
            MainCanvas.sceneController.mode=0;
            state=0;
            MainCanvas.pendingEvents.addElement("<smg>{warn}目前没有私聊消息。");
            return false;
        }
    }

    /** 关闭所有显示窗口。 */
    public final void closeChatWindows(){
        // The references stay set. openNextChat removes them again before it rebuilds.
        if(chatWindow!=null){
            MainCanvas.sceneController.screenStack.removeElement(chatWindow);
        }
        if(msgWindow!=null){
            MainCanvas.sceneController.screenStack.removeElement(msgWindow);
        }
        state=0;
    }

    /** 接收并解析一条消息。
     * @param markRead 为true时将消息标记为已读，且不直接显示。
     * @return 始终返回1。 */
    public final byte parseMessage(String message, boolean markRead){
        // Indices 1–6 follow the layout addRecord expects: time, sender id, name, note, content,
        // unread flag.
        String[] args=new String[7];
        int startIndex, endIndex;
        //先解析成多个参数
        startIndex=message.indexOf("(im:");
        endIndex=message.indexOf("\u001d", startIndex);
        args[1]=message.substring(startIndex+4, endIndex);
        startIndex=endIndex+1;
        endIndex=message.indexOf("\u001d", startIndex);
        args[2]=message.substring(startIndex, endIndex);
        startIndex=endIndex+1;
        endIndex=message.indexOf("\u001d", startIndex);
        args[3]=message.substring(startIndex, endIndex);
        startIndex=endIndex+1;
        endIndex=message.indexOf(")", startIndex);
        args[4]=message.substring(startIndex, endIndex);
        startIndex=message.indexOf(">", endIndex+1);
        args[5]=message.substring(startIndex+1);
        //如果信件用户为当前信件对象，则直接显示
        boolean inCurrentChat=state==2 && args[2].equals(currentSession.senderId);
        args[6]=(inCurrentChat) ?"0" :"1";
        if(markRead){
            inCurrentChat=false;
            args[6]="0";
        }
        SaveData session=addRecord(args);
        // addRecord returns null for a duplicate (same sender and same time), so nothing is
        // written.
        if(session!=null){
            saveRecord(session);
        }
        // While the list is shown, it is rebuilt so new senders and counts appear.
        if(state==1){	//待阅读状态下，收到新消息时优先显示新消息
            openNextChat();
        }else if(inCurrentChat){
            //一旦新收到该人新消息，就强行更改阅读窗口
            MainCanvas.sceneController.parseMenu(msgWindow,
                    "<qmsg>"+args[5], true);
        }
        return 1;
    }

    /** 将信息添加到管理器里。
     * @param args 应包含有：时间、发送者id、名称、附加信息、消息内容、是否标记为未读。
     * @return 被修改的记录；若是重复消息则返回null。 */
    private SaveData addRecord(String[] args){
        if(entries==null){
            entries=new Vector();
        }
        long time;
        // maxTime only grows. Only negative times can lower minTime, which keeps local reply times
        // below any that have been seen.
        if((time=Long.parseLong(args[1]))>maxTime){
            maxTime=time;
        }
        if(time<0&&minTime>time){
            minTime=time;
        }
        //判断是否有重复记录
        SaveData session=null;
        boolean found=false;
        // Senders are searched linearly, and the search stops at the first match. Inside a match,
        // a row with exactly the same time string marks the message as a duplicate, which leaves
        // session null.
        for(int i=0; i<entries.size(); i++){
            SaveData entry=(SaveData)entries.elementAt(i);
            boolean exist=false;
            if(found=args[2].equals(entry.senderId)){
                for(int j=0; j<entry.rows.size(); j++){
                    String[] row=(String[])entry.rows.elementAt(j);
                    if(exist=args[1].equals(row[0])){
                        break;
                    }
                }
            }
            if(!found){
                continue;
            }else if(!exist){
                session=entry;
                String[] row=new String[3];
                row[0]=args[1];
                row[1]=args[5];
                row[2]=args[6];
                entry.rows.addElement(row);
                if("1".equals(args[6])){
                    session.unreadCount++;
                    unreadTotal++;
                }
            }
            break;
        }
        // A new sender is appended at the end, and index 0 is evicted once the size reaches
        // maxEntries. With 21 sessions, the new one makes 22, the oldest is removed, and 21
        // remain. The evicted session's unread count leaves unreadTotal before the new count is
        // added.
        if(!found){
            session=new SaveData();
            session.senderId=args[2];
            session.rows=new Vector();
            session.senderName=args[3];
            session.note=args[4];
            String[] row=new String[3];
            row[0]=args[1];
            row[1]=args[5];
            row[2]=args[6];
            session.rows.addElement(row);
            entries.addElement(session);
            if(entries.size()>=maxEntries){
                SaveData oldest=(SaveData)entries.elementAt(0);
                unreadTotal-=oldest.unreadCount;
                deleteRecord(oldest);
                entries.removeElementAt(0);
            }
            if("1".equals(args[6])){
                session.unreadCount=1;
                unreadTotal++;
            }
        }
        return session;
    }

    /** 生成保存菜单文本。 */
    public final String buildMenuText(){
        if(entries.size()==0){
            return null;
        }
        // unreadTotal is rebuilt from scratch as the sum of the session counts. lastUnreadId ends
        // up as the last session in list order that still has unread messages.
        currentSession=null;
        unreadTotal=0;
        StringBuffer SB=new StringBuffer(
                "<menu(x:\u001b<imAcc )(g:X)"
                +"(c:[ look]查看消息|[ info]交友信息|"
                +"[ photo]\u001b3交友相册|"
                +"[ fnd]加为好友|[ dsel]删除消息)>"
                +"{p}私聊记录|[ flist]好友列表|[ dall]全部删除");

        for(int i=0; i<entries.size(); i++){
            SaveData session=(SaveData)entries.elementAt(i);
            unreadTotal+=session.unreadCount;
            // Each item is "|[<id>]{nb} name[note](rowCount)", with {nb} for unread and {b}
            // otherwise. Item ids are sender ids and the submenu ids start with a space, which
            // matches the "<imAcc <id> <action>" form that handleCommand parses.
            SB.append("|[").append(session.senderId);
            SB.append("]");
            if(session.unreadCount>0){
                SB.append("{nb} ");
                lastUnreadId=(session.senderId);
            }else{
                SB.append("{b} ");
            }
            SB.append(session.senderName).append("[")
                    .append(session.note).append("](")
                    .append(session.rows.size()).append(")");
            SB.append((char)24).append('z');
        }
        System.out.println(SB.toString());
        return SB.toString();
    }

    /** 根据菜单的id生成回复消息的文本。 */
    private String buildReplyText(String id){
        SaveData session;
        StringBuffer SB=new StringBuffer(
                "<qmsg(x:\u001b<imMsg "+id+")(c:[1]回复|[0]返回)>");
        // Row texts are joined with char 26. Every row is marked read in memory, but the session
        // is saved only if its count was above zero.
        for(int i=0; i<entries.size(); i++){
            SaveData entry=(SaveData)entries.elementAt(i);
            if(id.equals(entry.senderId)){
                session=entry;
                for(int j=0; j<session.rows.size(); j++){
                    String[] row=(String[])session.rows.elementAt(j);
                    SB.append(row[1]).append((char)26);
                    if("1".equals(row[2])){ 	//在客户端标记为已读
                        row[2]="0";
                    }
                }
                unreadTotal-=session.unreadCount;
                if(session.unreadCount>0){
                    session.unreadCount=0;
                    saveRecord(session);
                }
                // If no session has this id, currentSession keeps its previous value.
                currentSession=session;
                break;
            }
        }
        return SB.toString();
    }


    // 下面是短信的保存和读取
    private void loadRecords(){
        RecordStore store=null;
        RecordEnumeration records=null;
        // Any exception is logged, and entries keeps whatever sessions loaded before it.
        entries=new Vector();
        try{
            store=RecordStore.openRecordStore("imkdjl01", true);
            records=store.enumerateRecords(null, null, false);
            while(records.hasNextElement()){
                int id=records.nextRecordId();
                byte[] data=store.getRecord(id);
                SaveData session=new SaveData();
                session.parse(data, id);
                if(maxTime<session.maxTime){
                    maxTime=session.maxTime;
                }
                if(minTime>session.minTime){
                    minTime=session.minTime;
                }
                //按记录号(即创建先后)排列，entries第0个始终是最旧的会话
                int at=entries.size();
                while(at>0 && ((SaveData)entries.elementAt(at-1)).recordId>id){
                    at--;
                }
                entries.insertElementAt(session, at);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(store!=null){
                    store.closeRecordStore();
                }
            }catch(Exception ex){
            }
            try{
                if(records!=null){
                    records.destroy();
                }
            }catch(Exception ex){
            }
        }
    } // end of loadRecords

    /** 保存数据到RecordStore里，返回是否成功。
     * @param session 为null的话，代表重写全部记录。 */
    private boolean saveRecord(SaveData session){
        RecordStore store=null;
        try{
            if(session!=null){
                store=RecordStore.openRecordStore("imkdjl01", true);
                // Below 2048 free bytes it only warns and still writes the record.
                if(store.getSizeAvailable()<2048){
                    MainCanvas.pendingEvents.addElement(
                            "<pmg(g:X)>您的存储空间太小，请马上删"
                            +"除无用信息，否则将丢失最新发送给您的信息");
                }
                byte[] data=session.toBytes();
                // A session that was never stored gets a new record, and its id is kept for later
                // setRecord calls.
                if(session.loaded){
                    store.setRecord(session.recordId, data, 0, data.length);
                }else{
                    session.recordId=store.addRecord(data, 0, data.length);
                }
                session.loaded=true;
            }else{
                // With a null session the store is rebuilt: it is deleted, every entry is
                // re-added, and each entry gets a fresh record id.
                RecordStore.deleteRecordStore("imkdjl01");
                store=RecordStore.openRecordStore("imkdjl01", true);
                for(int i=0; i<entries.size(); i++){
                    SaveData entry=(SaveData)entries.elementAt(i);
                    byte[] data=entry.toBytes();
                    entry.recordId=store.addRecord(data, 0, data.length);
                }
            }
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            // Any failure returns false. Only a full store also queues a message for the user.
            if(ex instanceof RecordStoreFullException){
                MainCanvas.pendingEvents.addElement(
                        "<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
            }
            return false;
        }finally{
            try{
                if(store!=null){
                    store.closeRecordStore();
                }
            }catch(Exception ex){
            }
        }
    }

    /** 删除指定id的数据。
     * @param session 为null的话，代表删除全部记录。 */
    private static boolean deleteRecord(SaveData session){
        RecordStore store=null;
        try{
            // A session that was never stored has no record, so nothing is deleted and the method
            // returns true.
            if(session==null){
                RecordStore.deleteRecordStore("imkdjl01");
            }else if(session.loaded){
                store=RecordStore.openRecordStore("imkdjl01", true);
                store.deleteRecord(session.recordId);
                store.closeRecordStore();
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally{
            try{
                if(store!=null){
                    store.closeRecordStore();
                }
            }catch(Exception ex){
            }
        }
        return true;
    } // end of deleteRecord()


    public final void paint(Graphics g){
    }
    public final int handleKey(int mode) {
        return 0;
    }
    public final int[] handlePointer(int[] values) {
        return null;
    }
    /**
     * Returning 0 passes this frame's keys, taps and other events to the next layer.
     */
    public final byte handleEvents(Vector list) {
        return 0;
    }
}
