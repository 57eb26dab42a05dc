import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VideoControl;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ChatScreen implements ChatHandler
{
    private boolean barVisible;

    private static final int COLOR_TITLE_DEFAULT = 0xFFFFFF;

    boolean waiting;
    boolean connected;
    Object activeItem;

    byte mode;

    String title;

    private MenuView channelPanel;

    private MenuView hintPanel;

    private MenuView popupPanel;

    ChatManager imState;

    SellDialog sellDialog;

    private int barTimer;

    Vector screenStack;

    Vector messageQueue;

    MenuItem currentMessage;

    int messageX;

    int messageY;

    int messagePhase;

    boolean loggedIn;

    private int titleColor;

    MapPage mapPage;

    String menuName;

    String[] channelNames;

    private String[] channelKeys;

    MenuItem notice                         = new MenuItem();

    String[] autoConnParams                 = null;

    static char channelChar;

    int[] channelUnread;

    int[] channelCounts;

    int[] channelPrices;

    Vector[] channelLists;

    Vector[] channelQueues;

    int pageCount;

    int[] channelTimes;

    boolean hasId;

    Hashtable pageCache                     = new Hashtable();

    String userId;

    String userName;

    private int countdownSeconds            = -1;

    boolean hintsOn;

    public ChatScreen()
    {
        channelChar = '0';
        screenStack = new Vector();
        channelPanel = new MenuView(5);
        channelPanel.frameStyle = -3;
        hintPanel = new MenuView(6);
        hintPanel.frameStyle = -3;
        popupPanel = new MenuView(7);
        messageQueue = new Vector();

        imState = new ChatManager();
        imState.buildMenuText();
        titleColor = COLOR_TITLE_DEFAULT;
    }

    public final int handleKey(int i)
    {
        if( mode == 1 && i - 48 == 7 )
        {
            hintsOn = !hintsOn;
            return -1000;
        }
        if( i == 42 )
        {
            if( mapPage != null )
            {
                mapPage.subMenu = !mapPage.subMenu;
                return -1000;
            }
            if( !(MainCanvas.currentScene instanceof BattleScreen) )
            {
                i = 2;
                String s = MainCanvas.getRecord("setStarKey");
                if( s != null )
                    i = Integer.parseInt(s);

                if( i == 2 )
                {
                    if( MainCanvas.nameMode > 0 )
                        MainCanvas.nameMode = 0;
                    else
                        MainCanvas.nameMode = 2;
                }
                else
                {
                    MainCanvas.nameMode++;
                    if( MainCanvas.nameMode >= i )
                        MainCanvas.nameMode = 0;
                }
                return -1000;
            }
        }
        else
        {
            if( i == 35 )
            {
				if( !MainCanvas.scriptRunning )
				{
					if( imState.unreadTotal <= 0 || !loggedIn || mode != 0 || imState.state != 0 )
					{
						if( imState.state != 2 )
						{
							ChatScreen _controller = this;
							if( _controller.loggedIn )
							{
								_controller.mode++;
								if( _controller.mode > 2 )
									_controller.mode = 0;
								if( _controller.mode != 1 )
									_controller.screenStack.removeElement(_controller.channelPanel);
								if( _controller.mode != 2 )
									_controller.imState.closeChatWindows();
								if( _controller.mode == 1 )
								{
									if( _controller.channelPanel.items.size() > 0 )
									{
										_controller.channelPanel.topIndex = _controller.channelPanel.items.size() - (MainCanvas.screenHeight / MainCanvas.fontHeight) - 3;
										if( _controller.channelPanel.topIndex < 0 )
											_controller.channelPanel.topIndex = 0;
										_controller.channelPanel.viewBottom = MainCanvas.screenHeight;
										_controller.channelPanel.scrollY = MainCanvas.fontHeight + 2;
										_controller.channelPanel.width = MainCanvas.screenWidth;
										_controller.screenStack.addElement(_controller.channelPanel);
										_controller.channelPanel.originX = 0;
										MainCanvas.sceneController.notice.maxWidth = MainCanvas.screenWidth;
										_controller.notice.layout("<" + MainCanvas.sceneController.channelNames[channelChar - 48] + ">按左右翻页,按0换频道", 0, 1000, '1', '1');
										_controller.hintPanel.items.removeAllElements();
									}
									else
										_controller.mode = 0;	//无频道，切回到主情况
								}
								if( _controller.mode == 2 )
									_controller.imState.openNextChat();
							}
							imState.idleMode = false;
						}
						else
						{
							mode = 0;
							imState.state = 0;
							imState.closeChatWindows();
							imState.idleMode = false;
						}
						return -1000;
					}
					if( loggedIn && mode == 0 && imState.state == 0 )
					{
						imState.idleMode = true;
						imState.buildMenuText();
						MainCanvas.pendingEvents.addElement("<imAcc " + imState.lastUnreadName + " look");
						return -1000;
					}
				}
				return -1000;
            }
            ChatHandler _screen;
            if( screenStack.size() > 0 && (i = (_screen = (ChatHandler)screenStack.lastElement()).handleKey(i)) == -1000 )
                return -1000;
        }
        return i;
    }

    public final int[] handlePointer(int ai[])
    {
        if( ai != null && mode == 1 )
            if( MainCanvas.isInRect(ai,0, MainCanvas.screenHeight + 30, 40, 30) )
                handleKey(55);
        if( screenStack.size() > 0 )
        {
            ((ChatHandler)screenStack.lastElement()).handlePointer(ai);
            return null;
        }
        else
            return ai;
    }

    public final void paint(Graphics g)
    {
    	if( notice != null && mode == 1 )
        {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			MainCanvas.instance.drawTiledBackground(g, "tou5", 0, 0, MainCanvas.screenWidth, MainCanvas.fontHeight);
			notice.draw(g, 0x31, 0, 0, notice.width > MainCanvas.screenWidth);
        }
        if( barVisible && mode == 0 && hintPanel.items.size() > 0 )
        {
            if( barTimer == 30 || barTimer > 39 )
            {
                if( barTimer > 39 )
                    barTimer = 31;
                hintPanel.items.removeElementAt(0);
                hintPanel.scrollY = 0;
                for( int j = 0; j < (hintPanel.items.size() > 6 ? 6 : hintPanel.items.size()); j++ )
                    hintPanel.scrollY += ((MenuItem)hintPanel.items.elementAt(j)).height;

                hintPanel.scrollY = MainCanvas.screenHeight - hintPanel.scrollY;
            }
            if( hintPanel.items.size() == 0 )
            {
                barTimer = 0;
                hintPanel.totalHeight = 0;
                barVisible = false;
            }
            else
            {
                hintPanel.paint(g);
            }
            barTimer++;
        }
        if( screenStack.size() > 0 )
        {
            for( int j = 0; j < screenStack.size(); j++ )
                if( j >= screenStack.size() - 2 )
                {
                    ChatHandler screen;
                    (screen = (ChatHandler)screenStack.elementAt(j)).paint(g);
                }
        }
        if( messageQueue.size() > 0 && currentMessage == null )
        {
            currentMessage = (MenuItem)messageQueue.elementAt(0);
            messageQueue.removeElementAt(0);
            messagePhase = 0;
            messageY = -currentMessage.height;
            messageX = 0;
        }
        if( currentMessage != null )
        {
            if( messageY < 0 )
                messageY += 2;
            else if( messagePhase >= 0 )
            {
                messagePhase++;
                if( messagePhase > 12 )
                    messagePhase = -1;
            }
            if( messagePhase == -1 )
            {
                if( messageX + currentMessage.width > MainCanvas.screenWidth )
                    messageX -= 8;
                else
                    messagePhase = -20;
            }
            MainCanvas.instance.drawTiledBackground(g, "tou5", 0, messageY, MainCanvas.screenWidth, currentMessage.height);
            currentMessage.draw(g, 16777215, messageX, messageY, false);
            if( messagePhase <= -10 )
            {
                messagePhase--;
                if( messagePhase < -20 )
                    currentMessage = null;
            }
            else
            if( messagePhase < 0 )
                if( messageX + currentMessage.width <= MainCanvas.screenWidth )
                    messagePhase = -10;
        }
        if( screenStack.size() == 0 )
        {
            int i = currentMessage == null ? 0 : currentMessage.height;
            if( title != null )
            {
                MainCanvas.drawText(g, 1, i + 1, title, 0, 20);
                MainCanvas.drawText(g, 0, i, title, titleColor, 20);
            }
            if( imState.unreadTotal > 0 && loggedIn )
            {
                if( MainCanvas.frameCounter % 8 > 3 )
                    MainCanvas.instance.drawIcon(g, MainCanvas.screenWidth - 20, i, 23);
                else
                    MainCanvas.instance.drawIcon(g, MainCanvas.screenWidth - 20, i, 42);
            }
        }
        // 倒计时动画，绘制在其他内容之上
        if( countdownSeconds >= 0 )
        {
            int x = MainCanvas.frameCounter % 60 - 30 <= 0 ? MainCanvas.screenWidth - 64 - 60 + (MainCanvas.frameCounter % 60 << 1) : MainCanvas.screenWidth - 64 - ((MainCanvas.frameCounter % 60 - 30) << 1);
            int y = MainCanvas.frameCounter % 6 - 3;
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(MainCanvas.loadImage("deplugin"), x, y + 30, 20);
            int m;
            int s;
            if((m = (s = countdownSeconds / 10) / 60) > 0)
            	MainCanvas.instance.drawNumber(g, x - 1, y + 70, (new StringBuffer()).append("").append(m).toString(), 2, 2);
            MainCanvas.instance.drawNumber(g, x + 31, y + 70, (new StringBuffer()).append("").append(s % 60).toString(), 2, 2);
            countdownSeconds--;
        }
    }
    
	public final byte handleEvents(Vector vector)
    {
        int i = 0;
        Object obj = null;
        do
        {
            if( i >= vector.size() )
                break;
            Object obj1 = vector.elementAt(i);
            byte byte0 = 0;
            if( !obj1.getClass().isArray() )
                byte0 = handleCommand((String)obj1);
            if( byte0 != 0 )
            {
                if( vector.size() > i )
                    vector.removeElementAt(i);
                if( byte0 < 0 )
                    return byte0;
                continue;
            }
            i++;
        } while( true );
        return 0;
    }

	/**
     * 命令处理器，按协议格式拆分并执行服务端发来的命令。
     *
     * @param s  服务端发送的数据
     * @return   0 未处理，1 已处理，&lt;0 已处理并停止处理后续命令
     */
    public final byte handleCommand(String s)
    {
        byte result = 1;
        // 聊天频道开关
        if( s.startsWith("chl") )
        {
        	int channelIndex = s.charAt(3) - 48;
        	int channelOperation = s.charAt(4) - 48;
        	if( channelOperation == 1 )
        	{
        		// 开启频道
        		MainCanvas.channelOpen[channelIndex] = true;
        	}
        	else
        	{
        		if( channelOperation == 2 )
        		{
        			//关闭频道
        			MainCanvas.channelOpen[channelIndex] = false;
        		}
        	}
        	MainCanvas.putSecondaryRecord("channelSet", MainCanvas.dumpChannelStates());
        	MainCanvas.sendMessage("\u001cchannelSet");
        	MainCanvas.saveChannelStates();
        	return 1;
        }
        if( s.startsWith("<r>") )
            return 0;
        if( s.startsWith("<a>") )
            return 0;
		
		// 地图命令处理
        if( s.startsWith("map ") )
        {
        	if(mapPage == null)
        	{
        		return 1;
        	}
        	return mapPage.handleMapCommand(s);
        }
        if( s.startsWith("<msg") )
            result = handleMessage(s);
        else
        if( s.startsWith("<cnt>") )
        {
            MainCanvas.loadingTicks = -1;
            MainCanvas.paused = false;
        }
        else if( s.startsWith("<pmg") )
        {
            if( MainCanvas.scriptRunning || MapScreen.countdown > 0 )
                return 0;
            MainCanvas.loadingTicks = -1;
            MainCanvas.paused = false;
            result = parseInfoPanel(s);
        }
        else if( s.startsWith("<qmsg") )
        {
            MainCanvas.loadingTicks = -1;
            parseMenu(popupPanel, s, true);
        }
        else if( s.startsWith("<lucky") )
        {
            MainCanvas.loadingTicks = -1;
            String s1 = s;

            ChatScreen _controller = this;
            LuckyPanel _comp = new LuckyPanel();

            int _end = ChatScreen.findTagEnd(s1);

            for( int _pos = 6; _pos > 0 && _pos < _end; _pos = s1.indexOf(")", _pos) + 1 )
                if( s1.startsWith("(tou:", _pos) )
                {
                    _comp.touName = s1.substring(_pos + 5, s1.indexOf(")", _pos));
                    if( "3".equals(_comp.touName) || "5".equals(_comp.touName) || "7".equals(_comp.touName) )
                        _comp.touName = "tou" + _comp.touName;
                    else
                        _comp.touName = null;
                }

            // 标题行结束
            int i;
            if( (i = s1.indexOf(29)) == -1 )
                i = _end + 1;

            _comp.titleLine = new MenuItem();
            _comp.titleLine.layout(s1.substring(_end + 1, i), 0, 1000, '0', '0');

            MainCanvas.instance.setInput(s1, i + 1, "|");

            MenuItem _line;
            for( String _t; (_t = MainCanvas.instance.readToken()) != null;  )
            {
                _line = new MenuItem();
                _line.layout(_t, 0, 1000, '0', '0');
                if( _line.height < 30 )
                    _line.height = 30;
                _comp.items.addElement(_line);
            }

            _controller.screenStack.addElement(_comp);
        }
        else if( s.startsWith("<menu") )
        {
            MainCanvas.loadingTicks = -1;
            MainCanvas.paused = false;
            parseListPanel(s, true);
        }
        else if( s.startsWith("<addp") )
        {
            parseDialog(s);
        }
        else if( s.startsWith("<sell") )
        {
            sellDialog = new SellDialog();

            {
                sellDialog.touPrefix = s.startsWith("(tou:", 5) ? s.substring(5, s.indexOf(")", 5) + 1) : "";
                sellDialog.parse(s);
            }
        }
        else if( s.startsWith("<pop") )
        {
            MenuView.popCommand(null, s.charAt(5));
        }
        else if( s.startsWith("<input") )
        {
            MainCanvas.loadingTicks = -1;
            new TextInputCanvas().buildScreen(s);
        }
        else if( s.startsWith("<smg") )
        {
            addBubble(s, '1');
        }
        else if( s.startsWith("<pilot>") )
        {
            if( s.startsWith("delete", 7) )
            {
                screenStack.removeElement(mapPage);
                mapPage = null;
            }
            else if( s.startsWith("menu:", 7) )
                menuName = s.substring(12);
        }
        else if( s.startsWith("<title") )
        {
            title = s.substring(s.indexOf(">") + 1);
            int i;
            if( (i = title.indexOf("0x")) > 0 )
            {
                titleColor = Integer.parseInt(title.substring(i + 2), 16);
                title = title.substring(0, i);
            }
            else
            {
                titleColor = COLOR_TITLE_DEFAULT;
            }
        }
        else if( s.startsWith("<table(cells:") )
        {
            OptionGrid grid = new OptionGrid();
            if( grid.parse(s) )
                screenStack.addElement(grid);
            result = 1;
        }
        else if( s.startsWith("<note>") )
        {
            if( s.length() < 8 )
            {
                MainCanvas.instance.mapTips.removeAllElements();
            }
            else
            {
                MainCanvas.instance.setInput(s, 6, "\u001d");
                for( String _t; (_t = MainCanvas.instance.readToken()) != null;  )
                    MainCanvas.instance.mapTips.addElement(_t);
                MainCanvas.instance.mapTips.trimToSize();
            }
        }
        else if( s.startsWith("<cid") )
        {
            MainCanvas.clientId = s.substring(5);
            MainCanvas.lengthMask = 0;
            for( int j = 0; j < MainCanvas.clientId.length(); j++ )
                MainCanvas.lengthMask += MainCanvas.clientId.charAt(j);
        }
        else if( s.startsWith("<login") )
        {
            String s2 = null;
            int _start = s.indexOf('>') + 1;
            int _end;
            if( (_end = s.indexOf('|', _start)) > 0 )
            {
                s2 = s.substring(_end + 1);
                MainCanvas.gatewayAddress = s.substring(_start, _end);
            }
            else
            {
                MainCanvas.gatewayAddress = s.substring(_start);
            }
            if( screenStack.size() > 0 )
                screenStack.removeAllElements();
            waiting = false;
            mode = 0;
            imState.state = 0;
            MainCanvas.sessionReady = false;
            MainCanvas.lastLoginId = s2;
            MainCanvas.countdown = 133;
            MainCanvas.startLogin();
            result = -1;
        }
        else if( s.startsWith("<cover") )
        {
            MainCanvas.serverLink = null;
            MainCanvas.loadingTicks = -1;
            title = null;
            System.gc();
            MainCanvas.currentScene = new ConnectionMenu();
        }
        else if( s.startsWith("<quitgame") )
        {
            MainCanvas.stopped = true;
        }
        else if( s.startsWith("<ua>finish") )
        {
            MainCanvas.pendingEvents.addElement("<r>finish_getua");
            if( !loggedIn )
            {
                screenStack.removeAllElements();
                waiting = false;
                MainCanvas.loadingTicks = -1;
            }
            if( s.endsWith("_0") )
            {
                MainCanvas.pendingEvents.addElement("<pmg>联网测试成功");
                MainCanvas.putRecord("ua_finish", "yes");
            }
            result = -1;
        }
        else if( s.startsWith("<jump>timeout") )
        {
            result =1;
        }
        else if( s.startsWith("<photo") )
        {
            MainCanvas.loadingTicks = -1;
            PhotoUploader photoupload = new PhotoUploader();
            try
            {
                photoupload.player = Manager.createPlayer("capture://video");
                photoupload.player.realize();
                photoupload.videoControl = (VideoControl)photoupload.player.getControl("VideoControl");
                if( photoupload.videoControl != null )
                {
                    photoupload.form = new Form("\u62CD\u7167");
                    Item item = (Item)photoupload.videoControl.initDisplayMode(0, null);
                    item.setLayout(3);
                    photoupload.form.append(item);
                    photoupload.form.addCommand(new Command("\u62CD\u7167", 4, 1));
                    photoupload.form.addCommand(new Command("\u8FD4\u56DE", 2, 1));
                    photoupload.form.setCommandListener(photoupload);
                    MainCanvas.setDisplayable(photoupload.form);
                    photoupload.player.start();
                    photoupload.videoControl.setVisible(true);
                }
                else
                    throw new javax.microedition.media.MediaException("no VideoControl");
            }
            catch( Exception _exception )
            {
                if( photoupload.player != null )
                    photoupload.player.close();
                MainCanvas.setDisplayable(MainCanvas.instance);
                MainCanvas.pendingEvents.addElement("<pmg>调用照像功能失败");
            }
            photoupload.state = 0;
        }
        else if( s.startsWith("<clrp") )
        {
            MainCanvas.imageCache.remove(s.substring(6));
        }
        else if( s.startsWith("<clr") )
        {
            imState.state = 0;
            this.mode = 0;
        }
        else if( s.startsWith("<cach") )
        {
            int _mid;

            if( (_mid = s.indexOf(':', 7)) > 0 )
            {
                String key = s.substring(7, _mid);
                String value = s.substring(_mid + 1);
                if( 'e' == s.charAt(5) )
                    MainCanvas.putRecord(key, value);
                else
                    MainCanvas.putSecondaryRecord(key, value);
            }
            else
            {
                MainCanvas.sendMessage("\u001c" + s.substring(7));
            }
        }
        else if( s.startsWith("<log_suc") )
        {
            loggedIn = true;
            if( !(MainCanvas.currentScene instanceof MapScreen) )
                MainCanvas.currentScene = new MapScreen();
            System.gc();
            result = -1;
        }
        else if( s.startsWith("<newproxy") )
        {
            MainCanvas.putRecord("newproxy", s);
        }
        else if( s.startsWith("<newacc") )
        {
            int _mid;
            String user = s.substring(8, _mid = s.indexOf(":"));
            String pass = s.substring(_mid + 1);
            MainCanvas.putRecord("usr", user);
            MainCanvas.putRecord("pwd", pass);
            MainCanvas.saveRecords();
        }
        else if( s.startsWith("<setv>") )
        {
            if( s.length() > "<setv>".length() )
            {
                String _ver = s.substring("<setv>".length());
                MainCanvas.putRecord("ver", _ver);
            }
            MainCanvas.saveRecords();
        }
        else if( s.startsWith("<down>") )
        {
            MainCanvas.serverLink = null;
            try
            {
                MainCanvas.midlet.platformRequest(s.substring("<down>".length()));
                MainCanvas.stopped = true;
            }
            catch( ConnectionNotFoundException connectionnotfoundexception )
            {
            	ConnectionNotFoundException connectionnotfoundexception1 = connectionnotfoundexception;
                connectionnotfoundexception.printStackTrace();
                MainCanvas.pendingEvents.addElement("<pmg(c:[\u001b<quitgame]确定|)>访问失败，退出程序。");
            }
        }
        else if( s.startsWith("<netstop") )
        {
            MainCanvas.serverLink = null;
            MainCanvas.loadingTicks = -1;
        }
        else if( s.startsWith("<sms(") )
        {
            (new SmsSender(this, s)).start();
        }
        else if( s.startsWith("<echo>") )
        {
            MainCanvas.sendMessage(s.substring("<echo>".length()));
        }
        else if( s.startsWith("<rule") )
        {
            if( s.charAt("<rule".length()) == '0' )
            {
                MainCanvas.serverLink = null;
                MainCanvas.loadingTicks = -1;
                title = null;
                System.gc();
                MainCanvas.currentScene = new ConnectionMenu();
            }
            else
            {
                MainCanvas.currentScene = new ConnectionMenu();
            }
            result = 1;
        }
        else if( s.startsWith("<setting") )
        {
            int _no = s.charAt("<setting".length());
            if( _no >= 48 && _no < 53 )
            {
                _no -= 48;
                String _chn[] = {"网络A", "网络B", "高速1", "高速2", "设置说明"};
                if( _no == 4 )
                {
                    MainCanvas.pendingEvents.addElement("<pmg>高速1：最常用最快的网络连接方式，推荐所有手机用户使用。\u001a高速2：仅nokia6020类的机型可以选用\u001a网络A：较为适合北京地区使用的慢速网络\u001a网络B：较为适合广东江浙等地用户使用的慢速网络\u001a推荐尝试顺序 高速1>网络A>网络B>高速2，模拟器用户建议选用网络B连接。");
                }
                else
                {
                    MainCanvas.networkSetting = _no;
                    MainCanvas.pendingEvents.addElement("<pmg(x:\u001b)>你选择了" + _chn[MainCanvas.networkSetting] + "，如果此连接无法进入游戏，请再尝试其他连接方式。");
                }
                MainCanvas.putRecord("setting", "" + MainCanvas.networkSetting);
                MainCanvas.saveRecords();
            }
        }
        else if( s.startsWith("<im") )
        {
            result = imState.handleCommand(s);
        }
        else if( s.startsWith("sell") )
        {
            SellDialog sellDialog = this.sellDialog;
            String s3 = s;

            if( s3.startsWith("sellsure") )
            {
                MainCanvas.sendMessage(sellDialog.sellText);
                MainCanvas.sceneController.sellDialog = null;
            }
            else if( s3.startsWith("sellback") )
            {
                if( !MainCanvas.sceneController.screenStack.contains(sellDialog.sellItem) )
                    MainCanvas.sceneController.screenStack.addElement(sellDialog.sellItem);
            }
            else if( s3.startsWith("sells ") )
            {
                if( s3.equals("sells ?") )
                {
                    MainCanvas.sceneController.screenStack.removeElement(sellDialog.sellItem);
                    MainCanvas.sceneController.sellDialog = null;
                }
                else
                {
                    char _flag = s3.charAt(s3.length() - 1);
                    int _bagIndex = Integer.parseInt(s3.substring("sells ".length(), s3.lastIndexOf(' ')));
                    if( _flag == 97 )
                        sellDialog.sell(_bagIndex, -1);
                    else if( _flag == 110 )
                        MainCanvas.pendingEvents.addElement("<input(num)(x:\u001bselln " + _bagIndex + " )>请输入数量：");
                    else if( _flag == 120 )
                        sellDialog.sell(_bagIndex, 0);
                    else if( _flag == 111 )
                        sellDialog.sellAll();
                }
            }
            else if( s3.startsWith("selln ") )
            {
                int _nos;
                int _bagIndex = Integer.parseInt(s3.substring("sells ".length(), _nos = s3.lastIndexOf(' ')));
                int _cnt = _nos + 1 < s3.length() ? Integer.parseInt(s3.substring(_nos + 1)) : 0;
                sellDialog.sell(_bagIndex, _cnt);
            }
            else if( s3.startsWith("sell") )
            {
                // nothing to do
            }
            else
            {
                result = 0;// not consume
            }

        }
        else if( s.startsWith("<setStarKey>") )
        {
            MainCanvas.putRecord("setStarKey", s.substring("<setStarKey>".length()));
            MainCanvas.saveRecords();
        }
        else if( s.startsWith("<getua>") )
        {
            String _clientUA = null;
            if( s.length() > "<getua>".length() + 3 )
                _clientUA = s.substring("<getua>".length() + 2);
            ChatScreen.openUaPage(s.charAt("<getua>".length()) - '0', _clientUA);
        }
        else if( s.startsWith("<wapcz>") )
        {
            Vector _a = new Vector();
            MainCanvas.instance.setInput(s, "<wapcz>".length(), "|");
            boolean first = true;
            for( String _text; (_text = MainCanvas.instance.readToken()) != null;  )
            {
                if( first )
                {
                    _text = _text + "&tdusrname=" + MainCanvas.getRecord("usr");
                    first = false;
                }
                _a.addElement(_text);
            }
            MainCanvas.loadingTicks = 60;
            new HttpTask(_a, "cz", 0, 0L);
        }
        else if( s.startsWith("<mp>") )
        {
            String _text = s.substring("<mp>".length());

            MapPage _mapView = new MapPage();
            _mapView.parse(_text);
            mapPage = _mapView;

            result = 1;
        }
        else if( s.startsWith("<wg>") )
        {
            if( s.length() > "<wg>".length() )
            {
                String _txt = s.substring("<wg>".length());
                countdownSeconds = Integer.parseInt(_txt) * 10;
            }
            else
            {
                countdownSeconds = -1;
            }
        }
        // 定义聊天的频道
        else if( s.startsWith("<channel>") )
        {
            Vector _a;
            String _welcomeTxt = s.substring("<channel>".length());
            _a = new Vector();
            int start = 0;
            int i;
            for(i = 0; i < _welcomeTxt.length(); i++)
            {
                if (_welcomeTxt.charAt(i) == '|')
                {  
					// 发现一个频道字符串结束
                    // 取出频道的内容
                    _a.addElement(_welcomeTxt.substring(start, i));
                    // 修改字符串检索开始位置
                    start = i + 1;
                }
            }
            // 加入最后一个频道字符串
            _a.addElement(_welcomeTxt.substring(start));
            
            channelNames = new String[_a.size()];
            channelKeys = new String[_a.size()];
            _a.copyInto(channelNames);
            
            // 逗号前为频道名称，逗号后为频道标识
            for(i = 0; i < channelNames.length; i++)
            {
                channelKeys[i] = channelNames[i].substring(channelNames[i].indexOf(',') + 1);
                channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(','));
            }
            
            if( MainCanvas.channelOpen == null )
            {
                MainCanvas.channelOpen = new boolean[channelNames.length];
                channelCounts = new int[channelNames.length];
                channelTimes = new int[channelNames.length];
                channelPrices = new int[channelNames.length];
                channelLists = new Vector[channelNames.length - 1];
                for( int _i = 0; _i < channelLists.length; _i++ )
                    channelLists[_i] = new Vector();
                channelQueues = new Vector[channelNames.length];
                for( int _i = 0; _i < channelQueues.length; _i++ )
                    channelQueues[_i] = new Vector();
                channelUnread = new int[channelNames.length];
            }
            MainCanvas.loadChannelStates();
            MainCanvas.putSecondaryRecord("channelSet", MainCanvas.dumpChannelStates());
        }
        else if( s.startsWith("<autoConn>") )
        {
            if( s.length() < "<autoConn>".length() + 2 )
            {
                autoConnParams = null;
            }
            else
            {
                autoConnParams = new String[3];
                MainCanvas.instance.setInput(s, "<autoConn>".length(), ",");
                for( int _i = 0; _i < 3; _i++ )
                    autoConnParams[_i] = MainCanvas.instance.readToken();
            }
        }
        else if( s.startsWith("<page") )
        {
            DialogController _page = new DialogController(MainCanvas.display);
            _page.parse(s);
            screenStack.addElement(_page);
        }
        else if( s.startsWith("<id4login>") )
        {
            MainCanvas.lastLoginId = s.substring("<id4login>".length());
        }
        return result;
    }


    public static void openUaPage(int _index, String _clientUA)
    {
        Vector _a = new Vector();
        if( _clientUA != null )
            _a.addElement(_clientUA);
        else
        {
            String pageUrl = "http://wap.portal.example/td/idxkd.jsp", _uaPageParams;
            if( (_uaPageParams = MainCanvas.buildVersionString(null)).length() < 30 )
                pageUrl = pageUrl + "?ver=" + _uaPageParams;
            else
                pageUrl = pageUrl + "?ver=0";
            _a.addElement(pageUrl);
        }
        new HttpTask(_a, "CLIENTUA", _index, 40000L);
    }

    public final byte handleMessage(String s)
    {
        String _msgText = s.substring(ChatScreen.findTagEnd(s) + 1);

        int _start;
        if( (_start = s.indexOf("(im:")) > 0 && _start < s.indexOf(">") )
            imState.parseMessage(s, true);
        else if( imState.state > 0 && this.mode > 0 )
            addBubble(s, '9');

        char _chnl = getChannelChar(s);

        if( channelKeys != null )
        {
            hasId = false;
            userId = null;
            if( s.indexOf("(id:") != -1 )
            {
                hasId = true;
                int index = s.indexOf("id:");
                userId = s.substring(index + 3, s.indexOf(")", index));
            }

            userName = null;
            if( s.indexOf("(name:") != -1 )
            {
                int index = s.indexOf("name:");
                userName =
                    s.substring(index + 5, s.indexOf(")", index));
                hasId = true;
            }

            if( MainCanvas.channelOpen != null && MainCanvas.channelOpen[_chnl - 48] )
            {
                hintPanel.appendItems(_msgText, '9', MainCanvas.screenWidth, _chnl);
                if( !barVisible )
                {
                    hintPanel.scrollY = MainCanvas.screenHeight;
                    hintPanel.viewBottom = MainCanvas.screenHeight;
                    hintPanel.width = MainCanvas.screenWidth;
                    hintPanel.originX = 0;
                    barVisible = true;
                }
            }
        }
        channelPanel.totalHeight += channelPanel.appendItems(_msgText, '9', MainCanvas.screenWidth, _chnl);
        hintPanel.scrollY = 0;
        for( int j = 0; j < (hintPanel.items.size() > 6 ? 6 : hintPanel.items.size()); j++ )
            hintPanel.scrollY += ((MenuItem)hintPanel.items.elementAt(j)).height;

        hintPanel.scrollY = MainCanvas.screenHeight - hintPanel.scrollY;

        return 1;
    }

    private byte parseDialog(String s)
    {
        MenuView dialog = new MenuView(8);
        
        int _end = ChatScreen.findTagEnd(s);

        for( int _pos = 5; _pos > 0 && _pos < _end; _pos = s.indexOf(")", _pos) + 1 )
            if( !s.startsWith("(c:", _pos) )
            {
                if( s.startsWith("(x:", _pos) )
                    dialog.prefix = s.substring(_pos + 3, s.indexOf(')', _pos));
                else if( s.startsWith("(b:", _pos) )
                    dialog.pointsLabel = s.substring(_pos + 3, s.indexOf(')', _pos));
                else if( s.startsWith("(g:", _pos) )
                    dialog.shortcut = s.charAt(_pos + 3);
                else if( s.startsWith("(t:", _pos) )
                    dialog.alignChar = s.charAt(_pos + 3);
                else if( s.startsWith("(p:", _pos) )
                    dialog.points = Integer.parseInt(s.substring(_pos + 3, s.indexOf(')', _pos)));
                else if( s.startsWith("(tou:", _pos) )
                {
                    dialog.touName = s.substring(_pos + 5, s.indexOf(")", _pos));
                    if( "3".equals(dialog.touName) || "5".equals(dialog.touName) || "7".equals(dialog.touName) )
                        dialog.touName = "tou" + dialog.touName;
                    else
                        dialog.touName = null;
                }
            }

        if( dialog.shortcut == 0 )
            MainCanvas.commandStack.removeAllElements();
        else if( dialog.shortcut == 88 )
            dialog.shortcut = 0;
        else
            MainCanvas.updateCommandStack(s, dialog.shortcut);

        dialog.originX = 10;
        dialog.width = MainCanvas.screenWidth - (dialog.originX << 1);
        
        int _mei;

        if( (_mei = s.indexOf(29, _end)) > -1 )
        {
            dialog.headerItem = new MenuItem();
            dialog.headerItem.layout(s.substring(_end + 1, _mei), 0, 10000, '0', '0');
            dialog.lineHeight = dialog.headerItem.height + 5;
            dialog.totalHeight += dialog.lineHeight;
            _end = _mei;
        }
        else
        {
            dialog.titleStyle = 1;
        }

        if( (_mei = s.indexOf("\u001e")) >= 0 )
        {
            String s1 = s.substring(_end + 1, _mei);
            char _chnl = getChannelChar(s);
            dialog.totalHeight += dialog.appendItems(s1, '0', dialog.width, _chnl);
        }
        else
        {
            _mei = _end;
        }
        MainCanvas.instance.setInput(s, _mei + 2, "|[");
        System.out.println(s.substring(_mei));
        dialog.fixedCount = dialog.items.size();
        dialog.topIndex = dialog.fixedCount;

        MenuItem line;
        String s2;
        for( ; (s2 = MainCanvas.instance.readToken()) != null; dialog.items.addElement(line) )
        {
            System.out.println(s2);
            line = new MenuItem();
            _end = s2.indexOf("]");
            line.text = s2.substring(1, _end);
            String s3;
            s3 = s2.substring(_end + 1);
            if (s3.charAt(s3.length() - 1) == 0x1f) {
                s3 = s3.substring(0, s3.length() - 1);
                line.hasCounter = false;
            } else {
                line.hasCounter = true;
            }
			line.count = 0;

            if( (_mei = s3.indexOf("$")) != -1 )
            {
                String s5 = s3.substring(_mei + 1);
                s3 = s3.substring(0, _mei);
                line.layout = new MenuView(40);
                line.layout.width = MainCanvas.screenWidth - (7 << 1);
                line.layout.totalHeight += line.layout.appendItems(s5, '0', line.layout.width, '0');
                line.layout.frameStyle = 0;
                line.layout.originX = 7;
            }
            else
            {
                line.layout = null;
            }
            line.layout(s3, 0, 1000, '0', '0');
            if( line.height < 20 )
                line.height = 20;
            dialog.totalHeight += line.height;
        }

        dialog.selectedIndex = 0;
        dialog.scrollY = dialog.originX;
        dialog.viewBottom = dialog.scrollY + dialog.totalHeight;
        if( dialog.viewBottom < 60 )
            dialog.viewBottom = 60;
        if( dialog.viewBottom > MainCanvas.screenHeight - 25 )
            dialog.viewBottom = MainCanvas.screenHeight - 25;
        dialog.parts = splitButtons("[]{ok}确定",  "[cl]{del}返回");
        screenStack.addElement(dialog);

        return 1;
    }
    
    /**
	 * 弹出菜单
	 * @param _panel
	 * @param s
	 * @param _fullUpdate
	 */
	public final void parseMenu(MenuView _panel, String s, boolean _fullUpdate)
	{
        int _end = ChatScreen.findTagEnd(s);

		char _chnl;
		for( int _pos = 5; _pos > 0 && _pos < _end; _pos = s.indexOf(41, _pos) + 1 )
			if( s.startsWith("(c:", _pos) )
			{
				String t = s.substring(_pos + 3, s.indexOf(41, _pos));
				Vector _a = new Vector();
				MainCanvas.instance.setInput(t, 0, "|[");
				String s1;
				while( (s1 = MainCanvas.instance.readToken()) != null ) 
					_a.addElement(s1);
				if( _a.size() > 0 )
				{
					_panel.subNames = new String[_a.size()];
					_a.copyInto(_panel.subNames);
				}
			}
			else if( s.startsWith("(x:", _pos) )
			{
				_panel.prefix = s.substring(_pos + 3, s.indexOf(')', _pos));
			}
            else if( s.startsWith("(clr)", _pos) )
            {
                _panel.items.removeAllElements();
                _panel.totalHeight = 0;
                _panel.scrollY = 0;
                _panel.viewBottom = 0;
                _panel.subNames = null;
                _panel.parts = null;
                _panel.subMenu = null;
                _panel.topIndex = 0;
                _panel.bottomIndex = 0;
                imState.state = 0;
                mode = 0;
            }
			else if( s.startsWith("(im:", _pos) )
			{
				imState.parseMessage(s, true);
			}
		int _oldCount = _panel.items.size();

		_chnl = getChannelChar(s);
		_panel.totalHeight += _panel.appendItems(s.substring(_end + 1), '9', MainCanvas.screenWidth - (5 << 1), _chnl);

		_panel.viewBottom = MainCanvas.screenHeight - 26;
        if( _panel.subNames != null )
        {
            if( _panel.subNames.length == 2 )
            {
                _panel.parts = new String[4];
                int _p1, _p2;
                _p1 = _panel.subNames[0].indexOf(']');
                _panel.parts[0] = _panel.subNames[0].substring(1, _p1);
                _panel.parts[1] = _panel.subNames[0].substring(_p1 + 1);
                _p2 = _panel.subNames[1].indexOf(']');
                _panel.parts[2] = _panel.subNames[1].substring(1, _p2);
                _panel.parts[3]	= _panel.subNames[1].substring(_p2 + 1);
				_panel.subNames = null;
			}
			else
			{
				_panel.parts = new String[4];
                _panel.parts[0] = "";
                _panel.parts[1] = "菜单";
                _panel.parts[2] = "";
                _panel.parts[3] = "返回";
			}
		}
		_panel.originX = 5;
		_panel.width = MainCanvas.screenWidth - (_panel.originX << 1);
		if( _panel.bottomIndex > 0 && _panel.bottomIndex != _oldCount - 1 )
		{
			return;
		}
		else
		{
			_panel.bottomIndex = _panel.items.size() - 1;
			_panel.topIndex = _panel.bottomIndex;

			int _acc = _panel.viewBottom - _panel.scrollY;
			_panel.touName = "tou7";
			for( ; (_panel.topIndex > 0) && (_acc -= ((MenuItem)_panel.items.elementAt(_panel.topIndex)).height) > MainCanvas.fontHeight; _panel.topIndex--);
		}

		if( !screenStack.contains(_panel) )
			screenStack.addElement(_panel);
	}
	
	/**
	 * 信息面板
	 * @param message
	 * @return
	 */
	public final byte parseInfoPanel(String message)
	{
        if( waiting )
            return 0;

        byte result = 1;
        MenuView menu;
        int _end;

        menu = new MenuView(2);

		int waitForButton = 0; //是否等待玩家按键
        _end = ChatScreen.findTagEnd(message);

        for( int _pos = 4; _pos > 0 && _pos < _end; _pos = message.indexOf(')', _pos) + 1 )
        {
            if( message.startsWith("(c:", _pos) )
            {
                String s;
                int _mei;
                if( (_mei = (s = message.substring(_pos + 3, message.indexOf(')', _pos))).indexOf('|')) > 0 )
                {
                    if( _mei < s.length() - 1 && s.charAt(_mei + 1) != '[' )
                        _mei = s.indexOf('|', _mei + 1);
                    menu.parts = splitButtons(s.substring(0, _mei), s.substring(_mei + 1));
                }
                else
                {
                    menu.parts = splitButtons(s, "");
                }
            }
            else if( message.startsWith("(i)", _pos) )
            {
                menu.mode = 4;
                menu.frameStyle = 0;
                menu.titleStyle = 0;
            }
            else if( message.startsWith("(x:", _pos) )
                menu.prefix = message.substring(_pos + 3, message.indexOf(')', _pos));
            else if( message.startsWith("(g:", _pos) )
                menu.shortcut = message.charAt(_pos + 3);
			else if( message.startsWith("(im:", _pos) )
			{
                imState.parseMessage(message, true);
			}
			else if( message.startsWith("(_)", _pos) )
			{
				waitForButton = 1;
			}
			else if( message.startsWith("(t:", _pos) )
			{
				menu.alignChar = message.charAt(_pos + 3);
			}
			else if( message.startsWith("(a)", _pos) )
			{
				menu.keepSelection = true;
			}
			else if( message.startsWith("(w)", _pos) )
			{
				menu.scrolling = true;
				menu.scrollTick = 0;
			}
			else if( message.startsWith("(tou:", _pos) )
			{
                menu.touName = message.substring(_pos + 5, message.indexOf(")", _pos));
                if( "3".equals(menu.touName) || "5".equals(menu.touName) || "7".equals(menu.touName) )
                    menu.touName = "tou" + menu.touName;
                else
                    menu.touName = null;
			}
			else if( message.startsWith("(u)", _pos) )
				menu.showArrows = true;
			else if( message.startsWith("(l:", _pos) )
				menu.backTarget = message.substring(_pos + 3, message.indexOf(')', _pos));
			else if( message.startsWith("(r:", _pos) )
				menu.nextTarget = message.substring(_pos + 3, message.indexOf(')', _pos));
            else if( message.startsWith("(cc:", _pos) )
            {
                String s;
                s = message.substring(_pos + 4, message.indexOf(')', _pos));

                Vector _a = new Vector();
                MainCanvas.instance.setInput(s, 0, "|[");
                String s1;
                while( (s1 = MainCanvas.instance.readToken()) != null )
                    _a.addElement(s1);
                if( _a.size() > 0 )
                {
                    menu.subNames = new String[_a.size()];
                    _a.copyInto(menu.subNames);
                }
                menu.parts = splitButtons("[]{ok}操作",  "[cl]{del}返回");
            }
        }
        int _borderFlag = menu.mode == 4 ? 0x39 : 0x30;
        if( menu.shortcut == 0 )
            MainCanvas.commandStack.removeAllElements();
        else if( menu.shortcut == 88 )
            menu.shortcut = 0;
        else
            MainCanvas.updateCommandStack(message, menu.shortcut);

        menu.originX = 8;
        menu.width = MainCanvas.screenWidth - (menu.originX << 1);

        int _a;
        if( (_a = message.indexOf(29, _end)) > -1 )
        {
            menu.headerItem = new MenuItem();
            menu.headerItem.layout(message.substring(_end + 1, _a), 0, 10000, '0', '0');
			menu.lineHeight = menu.headerItem.height + 5;
            menu.totalHeight += menu.lineHeight;

            char _chnl = getChannelChar(message);
    		channelPanel.totalHeight += channelPanel.appendItems(message.substring(_end + 1, _a), '9', MainCanvas.screenWidth, _chnl);

            _end = _a;
        }
        else
        {
            menu.headerItem = null;
            menu.titleStyle = 1;
        }
        String _chnl2 = message.substring(_end + 1);
        char _chnl = getChannelChar(message);

        menu.totalHeight += menu.appendItems(_chnl2, (char) _borderFlag, menu.width, _chnl);
        channelPanel.totalHeight += channelPanel.appendItems(_chnl2, '9', MainCanvas.screenWidth, _chnl);
        menu.viewBottom = MainCanvas.screenHeight - 25;

        if( menu.mode == 4 )
        {
            menu.scrollY = menu.originX;
            if( menu.parts == null )
                menu.parts = splitButtons("[\u001B]继续",  null);
        }
        else
        {
			if( menu.totalHeight > MainCanvas.fontHeight * 3 )
                menu.scrollY = menu.viewBottom - menu.totalHeight;
            else
            {
                menu.scrollY = menu.viewBottom - (MainCanvas.fontHeight * 3);
                if( menu.headerItem != null )
                    menu.scrollY -= menu.lineHeight;
            }
            int _waste = MainCanvas.screenHeight - 30 - (menu.viewBottom - menu.scrollY);
			if( menu.parts == null )
			{
                menu.title = "按 5 键继续";
				_waste -= MainCanvas.fontHeight;
			}
			if( waitForButton == 0 && _waste > 0 )
			{
				menu.scrollY -= _waste / 2;
                menu.viewBottom -= _waste / 2;
            }
			if( waitForButton != 0 && menu.title != null && menu.viewBottom > MainCanvas.screenHeight - 2 * MainCanvas.fontHeight - 5 )
			{
				menu.scrollY -= menu.viewBottom - (MainCanvas.screenHeight - 2 * MainCanvas.fontHeight - 5);
				menu.viewBottom = MainCanvas.screenHeight - 2 * MainCanvas.fontHeight - 5;
            }
            int _rest = MainCanvas.fontHeight * 3;
            if( menu.headerItem != null )
                _rest += menu.headerItem.height;
            if( menu.parts == null )
                _rest += MainCanvas.fontHeight;
            if( menu.viewBottom - menu.scrollY < _rest )
                menu.scrollY = menu.viewBottom - _rest;
            else
                menu.scrollY = menu.viewBottom - menu.totalHeight;
			if( menu.scrollY < 10 )
				menu.scrollY = 10;
		}

		waiting = true;
		screenStack.addElement(menu);

        return result;
    }
    
    /**
	 * 从消息的 (chnl:) 标签取频道字符
	 * @param s
	 * @return
	 */
	private char getChannelChar(String s)
	{
		char _chnl = '0';
		if( s.indexOf("(chnl:") != -1 )
		{
			if( channelKeys == null )
				return '0';
			String s1 = s.substring(s.indexOf("chnl:") + 5, s.indexOf(")", s.indexOf("chnl:")));
			for( int _pos = 0; _pos < channelKeys.length; _pos++ )
			{
                if( s1.equals(channelKeys[_pos]) )
				{
					_chnl = (char)(_pos + '0');
					return _chnl;
				}
			}
			return '0';
		}
		else
		{
			_chnl = '0';
		}
		return _chnl;
	}
	
	/**
	 * 从字符串解析为一般菜单
	 * @param s
	 * @param _fullUpdate
	 * @return
	 */
	public final MenuView parseListPanel(String s, boolean _fullUpdate)
    {
        MenuView _panel = new MenuView(3);
        int _end;

        _end = ChatScreen.findTagEnd(s);

        boolean _passedLine = false;
        boolean _randomOrder = false;

        for( int _pos = 5; _pos > 0 && _pos < _end; _pos = s.indexOf(')', _pos) + 1 )
        {
            if( s.startsWith("(c:", _pos) )
            {
                String t;
                t = s.substring(_pos + 3, s.indexOf(')', _pos));
                Vector _a = new Vector();
                MainCanvas.instance.setInput(t, 0, "|[");
                String s1;
                while( (s1 = MainCanvas.instance.readToken()) != null )
                    _a.addElement(s1);
                if( _a.size() > 0 )
                {
                    _panel.subNames = new String[_a.size()];
                    _a.copyInto(_panel.subNames);
                }
            }
            else if( s.startsWith("(x:", _pos) )
            {
                _panel.prefix = s.substring(_pos + 3, s.indexOf(')', _pos));
            }
			else if( s.startsWith("(sel:", _pos) )
			{
				_panel.selectedIndex = Integer.parseInt(s.substring(_pos + 5, s.indexOf(')', _pos)));
			}
            else if( s.startsWith("(g:", _pos) )
            {
                _panel.shortcut = s.charAt(_pos + 3);
            }
            else if( s.startsWith("(s)", _pos) )
            {
                _panel.mode = 0x1f;
                _panel.width = 0;
                _panel.originX = 7;
                _panel.titleStyle = 1;
                _panel.frameStyle = 0;
            }
            else if( s.startsWith("(b)", _pos) )
            {
                _panel.hasCounter = true;
                _panel.frameStyle = 0;
            }
            else if( s.startsWith("(c)", _pos) )
            {
                _panel.locked = true;
				_panel.frameStyle = 0;
            }
            else if( s.startsWith("(nonum)", _pos) )
            {
                _passedLine = true;
                continue;
            }
            else if( s.startsWith("(ran)", _pos) )
            {
                _randomOrder = true;
                continue;
            }
            else if( s.startsWith("(bg)", _pos) )
            {
                _panel.frameStyle = -1;
                _panel.titleStyle = 0;
                continue;
            }
            else if( s.startsWith("(u)", _pos) )
            {
            	_panel.showArrows = true;
            }
			else if( s.startsWith("(t:", _pos) )
			{
				_panel.alignChar = s.charAt(_pos + 3);
			}
            else if( s.startsWith("(tou:", _pos) )
            {
                _panel.touName = s.substring(_pos + 5, s.indexOf(")", _pos));
                if( "3".equals(_panel.touName) || "5".equals(_panel.touName) || "7".equals(_panel.touName) )
                    _panel.touName = "tou" + _panel.touName;
                else
                    _panel.touName = null;
            }
            else if( s.startsWith("(l:", _pos) )
            {
                _panel.backTarget = s.substring(_pos + 3, s.indexOf(')', _pos));
            }
            else if( s.startsWith("(r:", _pos) )
            {
                _panel.nextTarget = s.substring(_pos + 3, s.indexOf(')', _pos));
            }
        }
        if( _panel.shortcut == 0 )
        {
            if( _fullUpdate )
                MainCanvas.commandStack.removeAllElements();
        }
        else
        {
            if( _panel.shortcut == 88 )
                _panel.shortcut = 0;
            else
                MainCanvas.updateCommandStack(s, _panel.shortcut);
        }
        int _borderFlag = _panel.hasCounter ? 0x39 : 0x30;
        _panel.originX = 10;

        int _tagStart = _end + 1;

        // 标签后面不是紧接 "|[" 时，前面有标题行
        if( !s.startsWith("|[", _end + 1) )
        {
            _tagStart = s.indexOf("|[", _tagStart);
            _panel.width = MainCanvas.screenWidth - (_panel.originX << 1);

        	int _titleStart;
        	
            if( (_titleStart = s.indexOf('\u001d')) == -1 )
            {
                _titleStart = _tagStart;
            }
            
            _panel.headerItem = new MenuItem();
            _panel.headerItem.layout(s.substring(_end + 1, _titleStart), 0, 1000, '0', '0');
            if( _panel.headerItem.height < 20 )
                _panel.headerItem.height = 20;
            _panel.lineHeight = _panel.headerItem.height + 5;
            _panel.totalHeight += _panel.lineHeight;
            if( _titleStart != _tagStart )
                _panel.totalHeight += _panel.appendItems(s.substring(_titleStart + 1, _tagStart), (char) _borderFlag, _panel.width, '0');
            _panel.fixedCount = _panel.items.size();
            _panel.topIndex = _panel.fixedCount;
        }
        MainCanvas.instance.setInput(s, _tagStart + 1, "|[");
        MenuItem line;
        int k;
        _panel.menuKind = 1;
        String s2;
        while( (s2 = MainCanvas.instance.readToken()) != null )
        {
        	System.out.println(_panel.menuKind + "  " + s2);
            line = new MenuItem();
            _end = s2.indexOf("]");
            line.text = s2.substring(1, _end);
            String s2a = s2.substring(_end + 1);

            // 给每行加编号，最后一行若为第10行则编号为0
            if( !_passedLine && !_randomOrder )
            {
                if( (k = MainCanvas.instance.sourceText.indexOf(MainCanvas.instance.tokenDelimiter, MainCanvas.instance.readPosition - 1)) == -1 && _panel.menuKind == 10 )
                    s2a = "0." + s2a;
                else
                    s2a = _panel.menuKind + "." + s2a;
                _panel.menuKind++;
            }
            line.layout(s2a, 0, 1000, (char) _borderFlag, (char) _borderFlag);
            if( line.height < 20 )
                line.height = 20;
            _panel.totalHeight += line.height;
            _panel.items.addElement(line);
            if( _panel.width < line.width )
                _panel.width = line.width;
        }

        if( _panel.totalHeight < 80 && _panel.mode != 31 )
            _panel.totalHeight = 80;
        if( _randomOrder )
        {
            int _i = MainCanvas.frameCounter % (_panel.items.size() - _panel.fixedCount) + _panel.fixedCount;
            Object obj = _panel.items.elementAt(_i);
            _panel.items.setElementAt(_panel.items.elementAt(_panel.fixedCount), _i);
            _panel.items.setElementAt(obj, _panel.fixedCount);
        }
        if( _panel.width > MainCanvas.screenWidth - (_panel.originX << 1) )
            _panel.width = MainCanvas.screenWidth - (_panel.originX << 1);
        _panel.scrollY = _panel.originX;
        _panel.viewBottom = _panel.scrollY + _panel.totalHeight;
        if( _panel.viewBottom < 60 )
            _panel.viewBottom = 60;
        if( _panel.viewBottom > MainCanvas.screenHeight - 25 )
            _panel.viewBottom = MainCanvas.screenHeight - 25;
        _panel.parts = splitButtons("[]{ok}确定",  "[]{del}返回");
        if( _panel.subNames != null )
            _panel.parts[1] = "操作";
        if( _panel.hasCounter )
            _panel.parts = splitButtons("[]{ok}确定",  "[\u001Bback]{del}返回");
        if( _panel.frameStyle == 0 )
            _panel.titleStyle = 1;
        if( _panel.mode == 31 )
        {
            _panel.viewBottom = MainCanvas.screenHeight - 25;
            _panel.originX = 8;
            _panel.scrollY = _panel.viewBottom - _panel.totalHeight;
        }
        if( _fullUpdate )
            screenStack.addElement(_panel);
        return _panel;
    }

    private void addBubble(String text, char _borderFlag)
    {
        MenuItem _bubble = new MenuItem();
        String _body = text.substring(text.indexOf('>') + 1);
        _bubble.layout(_body, 0, 100000, _borderFlag, _borderFlag);

        char _chnl = getChannelChar(text);
    	channelPanel.totalHeight += channelPanel.appendItems(_body, '9', MainCanvas.screenWidth, _chnl);

        _bubble.maxWidth = MainCanvas.screenWidth;
        messageQueue.addElement(_bubble);
        if( messageQueue.size() > 10 )
            messageQueue.removeElementAt(0);
    }
    
    
	/**
	 * 拆分确定、取消按钮的文字
	 * @param left 确定按钮
	 * @param right 取消按钮
	 * @return 两个按钮的动作和文字
	 */
	public static String[] splitButtons(String left, String right)
	{
        String[] result = new String[4];
		int _end;
		// 左按钮
        if( left != null && (_end = left.indexOf(']')) > 0 && _end < left.length() )
		{
			result[0] = left.substring(1, _end);
			int _end2;
            String s4;
            if( (_end2 = (s4 = left.substring(_end + 1)).indexOf('}')) > 0 )
            {
                MainCanvas.leftIconId = findIndex(s4.substring(1, _end2));
                result[1] = s4.substring(_end2 + 1);
			}
			else 
            {
                MainCanvas.leftIconId = -1;
                result[1] = s4;
            }
		}
		// 右按钮
        if( right != null && (_end = right.indexOf(']')) > 0 && _end < right.length() )
		{
			result[2] = right.substring(1, _end);
			int _end2;
            String s9;
            if( (_end2 = (s9 = right.substring(_end + 1)).indexOf('}')) > 0 )
			{
                MainCanvas.rightIconId = findIndex(s9.substring(1, _end2));
                result[3] = s9.substring(_end2 + 1);
			}
			else
			{
                MainCanvas.rightIconId = -1;
				result[3] = s9;
			}
		}

		return result;
	}

	public static String[] splitButtonPair(String s)
	{
		int _pos;
        if( (_pos = s.indexOf('|')) > 0 )
			return splitButtons(s.substring(0, _pos), s.substring(_pos + 1));
		else
			return splitButtons(s, "");
	}
	
	/**
	 * 按钮里的图标
	 * @param name
	 * @return
	 */
	private static int findIndex(String name)
	{
		for( int _pos = 0; _pos < MainCanvas.iconNames.length; _pos++ )
            if( name.equals(MainCanvas.iconNames[_pos]) )
				return _pos;

		return -1;
	}

    static void sendSms(String s)
    {
        String _cmdName = "sms10 ";
        int _numberCount = 1;
        int _rightComma = s.indexOf('>');
        for( int _pos = 4; _pos >= 0 && _pos < _rightComma; _pos = s.indexOf(')', _pos) + 1 )
        {
            if( s.startsWith("(x:", _pos) )
                _cmdName = s.substring(_pos + 3, s.indexOf(')', _pos));
            else if( s.startsWith("(", _pos) )
                _numberCount = Integer.parseInt(s.substring(_pos + 1, s.indexOf(')', _pos)));
        }
        int _separator = s.indexOf(':', _rightComma);
        String _address = s.substring(_rightComma + 1, _separator);
        String _msgText = s.substring(_separator + 1);
        int _succeeded = 0;
        for( int _pos = 0; _pos < _numberCount; _pos++ )
        {
            MessageConnection _c = null;
            TextMessage _msg = null;
            try
            {
                _msg = (TextMessage)(_c = (MessageConnection)Connector.open("sms://" + _address)).newMessage("text");
                _msg.setPayloadText(_msgText);
                _c.send(_msg);
                _c.close();
                _succeeded++;
            }
            catch(SecurityException e)
            {
                MainCanvas.pendingEvents.addElement("<pmg>请注意，您选择了不发送短信，部分手机在退出游戏之前，无法再次用短信换取金币。重新进入游戏之后可正常换取。");
            }
            catch( Exception exception )
            {
                exception.printStackTrace();
            }
            finally
            {
                if( _c != null )
                    try
                    {
                        _c.close();
                    }
                    catch( IOException ioexception1 ) { }
            }
        }

        MainCanvas.sendMessage(_cmdName + _succeeded + "/" + _numberCount);
    }

	/**
	 * 查找标签结束位置，标签内嵌套标签时取第二个 '>'
	 * @param s
	 * @return
	 */
	private static int findTagEnd(String s)
	{
		int _end = s.indexOf('>');
		int d;
		if( (d = s.indexOf('<', 1)) >= 0 && d <= _end )
		{
			int _end2;
			if( (_end2 = s.indexOf('>', _end + 1)) > _end )
				return _end2;
			return _end;
		}
		return _end;
	}
}
