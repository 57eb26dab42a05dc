import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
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

    /**
     * 0 main view, 1 channel view, 2 chat windows; the pound key cycles through them.
     */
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

    int[] channelSelection;

    int[] channelCounts;

    int[] channelScroll;

    Vector[] channelLineIds;

    Vector[] channelMessageStarts;

    int selectionOffset;

    int[] channelFirstMessage;

    boolean hasSender;

    Hashtable messageSenders                     = new Hashtable();

    String userId;

    String userName;

    /**
     * -1 hides the countdown; otherwise it counts paint ticks, ten per displayed second.
     */
    private int countdownSeconds            = -1;

    boolean selectingMessage;

    public ChatScreen()
    {
        // channelChar is static, so every instance starts on channel 0.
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

    public final int handleKey(int keyCode)
    {
        // KEY_NUM0 is '0', so this matches the 7 key, which toggles message selection while in the
        // channel view.
        if( mode == 1 && keyCode - Canvas.KEY_NUM0 == 7 )
        {
            selectingMessage = !selectingMessage;
            // -1000 tells the caller the key was consumed.
            return -1000;
        }
        if( keyCode == Canvas.KEY_STAR )
        {
            if( mapPage != null )
            {
                mapPage.subMenu = !mapPage.subMenu;
                return -1000;
            }
            if( !(MainCanvas.currentScene instanceof BattleScreen) )
            {
                keyCode = 2;
                String starKey = MainCanvas.getRecord("setStarKey");
                if( starKey != null )
                    keyCode = Integer.parseInt(starKey);

                if( keyCode == 2 )
                {
                    if( MainCanvas.nameMode > 0 )
                        MainCanvas.nameMode = 0;
                    else
                        MainCanvas.nameMode = 2;
                }
                else
                {
                    MainCanvas.nameMode++;
                    if( MainCanvas.nameMode >= keyCode )
                        MainCanvas.nameMode = 0;
                }
                return -1000;
            }
        }
        else
        {
            if( keyCode == Canvas.KEY_POUND )
            {
				if( !MainCanvas.scriptRunning )
				{
					// Unread chat messages take priority only when logged in, in mode 0 and with
					// imState.state 0. In that case the pound key opens the unread chat instead of
					// switching modes.
					if( imState.unreadTotal <= 0 || !loggedIn || mode != 0 || imState.state != 0 )
					{
						if( imState.state != 2 )
						{
							ChatScreen _controller = this;
							if( _controller.loggedIn )
							{
								// mode cycles 0 → 1 → 2 → 0: main view, channel view, chat
								// windows. Leaving mode 1 unstacks the channel panel, and leaving
								// mode 2 closes the chat windows.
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
										// Scrolls so that about one screen of the newest lines is
										// shown. With 40 lines, a 208 px screen and a 16 px font,
										// topIndex = 40 - 13 - 3 = 24.
										_controller.channelPanel.topIndex = _controller.channelPanel.items.size() - (MainCanvas.screenHeight / MainCanvas.fontHeight) - 3;
										if( _controller.channelPanel.topIndex < 0 )
											_controller.channelPanel.topIndex = 0;
										_controller.channelPanel.viewBottom = MainCanvas.screenHeight;
										_controller.channelPanel.viewTop = MainCanvas.fontHeight + 2;
										_controller.channelPanel.width = MainCanvas.screenWidth;
										_controller.screenStack.addElement(_controller.channelPanel);
										_controller.channelPanel.originX = 0;
										MainCanvas.sceneController.notice.maxWidth = MainCanvas.screenWidth;
										// channelChar holds '0' + index, so subtracting 48 gives
										// the channelNames slot.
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
							// State 2 is left by resetting to the main view rather than cycling.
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
						MainCanvas.pendingEvents.addElement("<imAcc " + imState.lastUnreadId + " look");
						return -1000;
					}
				}
				return -1000;
            }
            // The topmost stacked handler gets the key. Whatever it returns replaces keyCode, and
            // -1000 means it consumed the key.
            if( screenStack.size() > 0 && (keyCode = ((ChatHandler)screenStack.lastElement()).handleKey(keyCode)) == -1000 )
                return -1000;
        }
        return keyCode;
    }

    public final int[] handlePointer(int points[])
    {
        if( points != null && mode == 1 )
            if( MainCanvas.isInRect(points,0, MainCanvas.screenHeight + 30, 40, 30) )
                handleKey(Canvas.KEY_NUM7);
        if( screenStack.size() > 0 )
        {
            ((ChatHandler)screenStack.lastElement()).handlePointer(points);
            return null;
        }
        else
            return points;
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
            // The first hint line is dropped when barTimer reaches 30. After that, every time
            // barTimer passes 39 it is reset to 31, so later lines are dropped every 9 frames
            // (32..40).
            if( barTimer == 30 || barTimer > 39 )
            {
                if( barTimer > 39 )
                    barTimer = 31;
                hintPanel.items.removeElementAt(0);
                hintPanel.viewTop = 0;
                // Keeps the bar anchored to the bottom edge, tall enough for at most the first 6
                // lines. With lines of 16, 16 and 32 the top lands at screenHeight - 64.
                for( int j = 0; j < (hintPanel.items.size() > 6 ? 6 : hintPanel.items.size()); j++ )
                    hintPanel.viewTop += ((MenuItem)hintPanel.items.elementAt(j)).height;

                hintPanel.viewTop = MainCanvas.screenHeight - hintPanel.viewTop;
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
            // Only the top two stacked handlers are painted, so a dialog can be drawn over the
            // panel directly below it.
            for( int j = 0; j < screenStack.size(); j++ )
                if( j >= screenStack.size() - 2 )
                {
                    ((ChatHandler)screenStack.elementAt(j)).paint(g);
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
            // The banner slides in 2 px per frame from -height, so a 20 px banner needs 10 frames.
            // It then holds while messagePhase counts up to 13.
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
                // A banner wider than the screen scrolls left 8 px per frame until its right edge
                // fits. A banner that already fits gets -20 here and is dropped right after this
                // frame is drawn.
                if( messageX + currentMessage.width > MainCanvas.screenWidth )
                    messageX -= 8;
                else
                    messagePhase = -20;
            }
            MainCanvas.instance.drawTiledBackground(g, "tou5", 0, messageY, MainCanvas.screenWidth, currentMessage.height);
            currentMessage.draw(g, 16777215, messageX, messageY, false);
            // Phases -10 down to -20 hold a scrolled banner at its final position for 11 frames.
            // Below -20 it is cleared, so the next queued message can start.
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
            int titleY = currentMessage == null ? 0 : currentMessage.height;
            if( title != null )
            {
                // Draws a black copy one pixel down and right first, giving the title a shadow.
                // The title moves below the banner while a banner is showing.
                MainCanvas.drawText(g, 1, titleY + 1, title, 0, 20);
                MainCanvas.drawText(g, 0, titleY, title, titleColor, 20);
            }
            if( imState.unreadTotal > 0 && loggedIn )
            {
                // Alternates between the two icons every 4 frames while unread chat messages
                // exist.
                if( MainCanvas.frameCounter % 8 > 3 )
                    MainCanvas.instance.drawIcon(g, MainCanvas.screenWidth - 20, titleY, 23);
                else
                    MainCanvas.instance.drawIcon(g, MainCanvas.screenWidth - 20, titleY, 42);
            }
        }
        // 倒计时动画，绘制在其他内容之上
        if( countdownSeconds >= 0 )
        {
            // frameCounter % 60 drives a sweep. During 0..30, x moves 2 px per frame from
            // screenWidth-124 up to screenWidth-64. During 31..59 it moves back at the same rate.
            // y jitters between -3 and 2.
            int x = MainCanvas.frameCounter % 60 - 30 <= 0 ? MainCanvas.screenWidth - 64 - 60 + (MainCanvas.frameCounter % 60 << 1) : MainCanvas.screenWidth - 64 - ((MainCanvas.frameCounter % 60 - 30) << 1);
            int y = MainCanvas.frameCounter % 6 - 3;
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(MainCanvas.loadImage("deplugin"), x, y + 30, 20);
            int minutes;
            int seconds;
            // countdownSeconds drops by one on every paint, so ten paints make one displayed
            // second. For 900 the display shows 1 and 30; the minutes digit is drawn only when it
            // is above 0.
            if((minutes = (seconds = countdownSeconds / 10) / 60) > 0)
            	MainCanvas.instance.drawNumber(g, x - 1, y + 70, (new StringBuffer()).append("").append(minutes).toString(), 2, 2);
            MainCanvas.instance.drawNumber(g, x + 31, y + 70, (new StringBuffer()).append("").append(seconds % 60).toString(), 2, 2);
            countdownSeconds--;
        }
    }
    
	public final byte handleEvents(Vector commands)
    {
        int i = 0;
        do
        {
            if( i >= commands.size() )
                break;
            Object command = commands.elementAt(i);
            byte result = 0;
            if( !command.getClass().isArray() )
                result = handleCommand((String)command);
            // Handled entries are removed without advancing i, because the next entry has shifted
            // into slot i. A negative result stops the whole batch and is passed to the caller.
            if( result != 0 )
            {
                if( commands.size() > i )
                    commands.removeElementAt(i);
                if( result < 0 )
                    return result;
                continue;
            }
            i++;
        } while( true );
        return 0;
    }

	/**
     * 命令处理器，按协议格式拆分并执行服务端发来的命令。
     *
     * @param command  服务端发送的数据
     * @return   0 未处理，1 已处理，&lt;0 已处理并停止处理后续命令
     */
    public final byte handleCommand(String command)
    {
        byte result = 1;
        // 聊天频道开关
        if( command.startsWith("chl") )
        {
        	// The channel index and the operation are single digits after "chl". "chl21" opens
        	// channel 2, "chl22" closes it. Any other operation leaves the flag unchanged but the
        	// states are still saved and sent.
        	int channelIndex = command.charAt(3) - 48;
        	int channelOperation = command.charAt(4) - 48;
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
        if( command.startsWith("<r>") )
            return 0;
        if( command.startsWith("<a>") )
            return 0;
		
		// 地图命令处理
        if( command.startsWith("map ") )
        {
        	if(mapPage == null)
        	{
        		// With no map page the command is still consumed, so it does not stay in the
        		// queue.
        		return 1;
        	}
        	return mapPage.handleMapCommand(command);
        }
        if( command.startsWith("<msg") )
            result = handleMessage(command);
        else
        if( command.startsWith("<cnt>") )
        {
            MainCanvas.loadingTicks = -1;
            MainCanvas.paused = false;
        }
        else if( command.startsWith("<pmg") )
        {
            // Info panels are deferred (0 keeps them queued) while a script runs or the map
            // countdown is active.
            if( MainCanvas.scriptRunning || MapScreen.countdown > 0 )
                return 0;
            MainCanvas.loadingTicks = -1;
            MainCanvas.paused = false;
            result = parseInfoPanel(command);
        }
        else if( command.startsWith("<qmsg") )
        {
            MainCanvas.loadingTicks = -1;
            parseMenu(popupPanel, command, true);
        }
        else if( command.startsWith("<lucky") )
        {
            MainCanvas.loadingTicks = -1;

            LuckyPanel _panel = new LuckyPanel();

            int _end = ChatScreen.findTagEnd(command);

            for( int _pos = 6; _pos > 0 && _pos < _end; _pos = command.indexOf(")", _pos) + 1 )
                if( command.startsWith("(tou:", _pos) )
                {
                    _panel.touName = command.substring(_pos + 5, command.indexOf(")", _pos));
                    // Only header tiles 3, 5 and 7 are accepted; any other value clears touName so
                    // no tile is used.
                    if( "3".equals(_panel.touName) || "5".equals(_panel.touName) || "7".equals(_panel.touName) )
                        _panel.touName = "tou" + _panel.touName;
                    else
                        _panel.touName = null;
                }

            // 标题行结束
            int _titleEnd;
            if( (_titleEnd = command.indexOf(29)) == -1 )
                _titleEnd = _end + 1;

            _panel.titleLine = new MenuItem();
            _panel.titleLine.layout(command.substring(_end + 1, _titleEnd), 0, 1000, '0', '0');

            MainCanvas.instance.setInput(command, _titleEnd + 1, "|");

            MenuItem _line;
            for( String _token; (_token = MainCanvas.instance.readToken()) != null;  )
            {
                _line = new MenuItem();
                _line.layout(_token, 0, 1000, '0', '0');
                // Rows are never shorter than 30 px.
                if( _line.height < 30 )
                    _line.height = 30;
                _panel.items.addElement(_line);
            }

            screenStack.addElement(_panel);
        }
        else if( command.startsWith("<menu") )
        {
            MainCanvas.loadingTicks = -1;
            MainCanvas.paused = false;
            parseListPanel(command, true);
        }
        else if( command.startsWith("<addp") )
        {
            parseDialog(command);
        }
        else if( command.startsWith("<sell") )
        {
            sellDialog = new SellDialog();

            {
                // The prefix keeps its closing ')'. It is empty when no "(tou:" group follows the
                // tag.
                sellDialog.touPrefix = command.startsWith("(tou:", 5) ? command.substring(5, command.indexOf(")", 5) + 1) : "";
                sellDialog.parse(command);
            }
        }
        else if( command.startsWith("<pop") )
        {
            MenuView.popCommand(null, command.charAt(5));
        }
        else if( command.startsWith("<input") )
        {
            MainCanvas.loadingTicks = -1;
            new TextInputCanvas().buildScreen(command);
        }
        else if( command.startsWith("<smg") )
        {
            addBubble(command, '1');
        }
        else if( command.startsWith("<pilot>") )
        {
            if( command.startsWith("delete", 7) )
            {
                screenStack.removeElement(mapPage);
                mapPage = null;
            }
            else if( command.startsWith("menu:", 7) )
                menuName = command.substring(12);
        }
        else if( command.startsWith("<title") )
        {
            title = command.substring(command.indexOf(">") + 1);
            int _colorPos;
            // A colour suffix counts only after at least one title character.
            // "<title>Town0xFF0000" gives the title "Town" and the colour 0xFF0000. The hex part
            // must parse, or NumberFormatException is thrown.
            if( (_colorPos = title.indexOf("0x")) > 0 )
            {
                titleColor = Integer.parseInt(title.substring(_colorPos + 2), 16);
                title = title.substring(0, _colorPos);
            }
            else
            {
                titleColor = COLOR_TITLE_DEFAULT;
            }
        }
        else if( command.startsWith("<table(cells:") )
        {
            OptionGrid grid = new OptionGrid();
            if( grid.parse(command) )
                screenStack.addElement(grid);
            // The table command is consumed even when parsing fails and nothing is stacked.
            result = 1;
        }
        else if( command.startsWith("<note>") )
        {
            // "<note>" has 6 characters, so a body of zero or one character clears the map tips.
            if( command.length() < 8 )
            {
                MainCanvas.instance.mapTips.removeAllElements();
            }
            else
            {
                MainCanvas.instance.setInput(command, 6, "\u001d");
                for( String _token; (_token = MainCanvas.instance.readToken()) != null;  )
                    MainCanvas.instance.mapTips.addElement(_token);
                MainCanvas.instance.mapTips.trimToSize();
            }
        }
        else if( command.startsWith("<cid") )
        {
            MainCanvas.clientId = command.substring(5);
            MainCanvas.lengthMask = 0;
            // The mask is the sum of the id's character codes; "ab" gives 97 + 98 = 195.
            for( int j = 0; j < MainCanvas.clientId.length(); j++ )
                MainCanvas.lengthMask += MainCanvas.clientId.charAt(j);
        }
        else if( command.startsWith("<login") )
        {
            String loginId = null;
            int _start = command.indexOf('>') + 1;
            int _end;
            // "<login>gateway|id". Without '|' the whole rest is the gateway address and loginId
            // stays null.
            if( (_end = command.indexOf('|', _start)) > 0 )
            {
                loginId = command.substring(_end + 1);
                MainCanvas.gatewayAddress = command.substring(_start, _end);
            }
            else
            {
                MainCanvas.gatewayAddress = command.substring(_start);
            }
            if( screenStack.size() > 0 )
                screenStack.removeAllElements();
            waiting = false;
            mode = 0;
            imState.state = 0;
            MainCanvas.sessionReady = false;
            MainCanvas.lastLoginId = loginId;
            MainCanvas.countdown = 133;
            MainCanvas.startLogin();
            // -1 stops handleEvents, so no queued command runs against the reset login state.
            result = -1;
        }
        else if( command.startsWith("<cover") )
        {
            MainCanvas.serverLink = null;
            MainCanvas.loadingTicks = -1;
            title = null;
            System.gc();
            MainCanvas.currentScene = new ConnectionMenu();
        }
        else if( command.startsWith("<quitgame") )
        {
            MainCanvas.stopped = true;
        }
        else if( command.startsWith("<ua>finish") )
        {
            MainCanvas.pendingEvents.addElement("<r>finish_getua");
            if( !loggedIn )
            {
                screenStack.removeAllElements();
                waiting = false;
                MainCanvas.loadingTicks = -1;
            }
            // Only a "_0" suffix reports success and stores the "ua_finish" record.
            if( command.endsWith("_0") )
            {
                MainCanvas.pendingEvents.addElement("<pmg>联网测试成功");
                MainCanvas.putRecord("ua_finish", "yes");
            }
            result = -1;
        }
        else if( command.startsWith("<jump>timeout") )
        {
            result =1;
        }
        else if( command.startsWith("<photo") )
        {
            MainCanvas.loadingTicks = -1;
            PhotoUploader uploader = new PhotoUploader();
            try
            {
                uploader.player = Manager.createPlayer("capture://video");
                uploader.player.realize();
                uploader.videoControl = (VideoControl)uploader.player.getControl("VideoControl");
                if( uploader.videoControl != null )
                {
                    uploader.form = new Form("\u62CD\u7167");
                    Item item = (Item)uploader.videoControl.initDisplayMode(0, null);
                    item.setLayout(Item.LAYOUT_CENTER);
                    uploader.form.append(item);
                    uploader.form.addCommand(new Command("\u62CD\u7167", Command.OK, 1));
                    uploader.form.addCommand(new Command("\u8FD4\u56DE", Command.BACK, 1));
                    uploader.form.setCommandListener(uploader);
                    MainCanvas.setDisplayable(uploader.form);
                    uploader.player.start();
                    uploader.videoControl.setVisible(true);
                }
                else
                    throw new javax.microedition.media.MediaException("no VideoControl");
            }
            catch( Exception _exception )
            {
                if( uploader.player != null )
                    uploader.player.close();
                MainCanvas.setDisplayable(MainCanvas.instance);
                MainCanvas.pendingEvents.addElement("<pmg>调用照像功能失败");
            }
            uploader.state = 0;
        }
        else if( command.startsWith("<clrp") )
        {
            // substring(6) skips "<clrp" plus one separator character; the rest is the image cache
            // key.
            MainCanvas.imageCache.remove(command.substring(6));
        }
        else if( command.startsWith("<clr") )
        {
            imState.state = 0;
            this.mode = 0;
        }
        else if( command.startsWith("<cach") )
        {
            int _mid;

            if( (_mid = command.indexOf(':', 7)) > 0 )
            {
                String key = command.substring(7, _mid);
                String value = command.substring(_mid + 1);
                // Index 5 is 'e' for a "<cache>key:value" command, which goes to the primary
                // record store. Any other character goes to the secondary store. The key always
                // starts at index 7.
                if( 'e' == command.charAt(5) )
                    MainCanvas.putRecord(key, value);
                else
                    MainCanvas.putSecondaryRecord(key, value);
            }
            else
            {
                MainCanvas.sendMessage("\u001c" + command.substring(7));
            }
        }
        else if( command.startsWith("<log_suc") )
        {
            loggedIn = true;
            if( !(MainCanvas.currentScene instanceof MapScreen) )
                MainCanvas.currentScene = new MapScreen();
            System.gc();
            result = -1;
        }
        else if( command.startsWith("<newproxy") )
        {
            MainCanvas.putRecord("newproxy", command);
        }
        else if( command.startsWith("<newacc") )
        {
            int _mid;
            // "<newacc>" is 8 characters. The user name runs to the first ':' and the password is
            // everything after it.
            String user = command.substring(8, _mid = command.indexOf(":"));
            String pass = command.substring(_mid + 1);
            MainCanvas.putRecord("usr", user);
            MainCanvas.putRecord("pwd", pass);
            MainCanvas.saveRecords();
        }
        else if( command.startsWith("<setv>") )
        {
            if( command.length() > "<setv>".length() )
            {
                String _ver = command.substring("<setv>".length());
                MainCanvas.putRecord("ver", _ver);
            }
            MainCanvas.saveRecords();
        }
        else if( command.startsWith("<down>") )
        {
            MainCanvas.serverLink = null;
            try
            {
                MainCanvas.midlet.platformRequest(command.substring("<down>".length()));
                // The program stops only when platformRequest returned; on failure a panel with a
                // quit button is queued instead.
                MainCanvas.stopped = true;
            }
            catch( ConnectionNotFoundException e )
            {
                e.printStackTrace();
                MainCanvas.pendingEvents.addElement("<pmg(c:[\u001b<quitgame]确定|)>访问失败，退出程序。");
            }
        }
        else if( command.startsWith("<netstop") )
        {
            MainCanvas.serverLink = null;
            MainCanvas.loadingTicks = -1;
        }
        else if( command.startsWith("<sms(") )
        {
            (new SmsSender(this, command)).start();
        }
        else if( command.startsWith("<echo>") )
        {
            MainCanvas.sendMessage(command.substring("<echo>".length()));
        }
        else if( command.startsWith("<rule") )
        {
            // "<rule0" also drops the server link and title before showing the connection menu;
            // other values only switch scenes.
            if( command.charAt("<rule".length()) == '0' )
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
        else if( command.startsWith("<setting") )
        {
            int _choice = command.charAt("<setting".length());
            if( _choice >= 48 && _choice < 53 )
            {
                _choice -= 48;
                String _networkNames[] = {"网络A", "网络B", "高速1", "高速2", "设置说明"};
                // Choice 4 only shows help. The unchanged networkSetting is still saved.
                if( _choice == 4 )
                {
                    MainCanvas.pendingEvents.addElement("<pmg>高速1：最常用最快的网络连接方式，推荐所有手机用户使用。\u001a高速2：仅nokia6020类的机型可以选用\u001a网络A：较为适合北京地区使用的慢速网络\u001a网络B：较为适合广东江浙等地用户使用的慢速网络\u001a推荐尝试顺序 高速1>网络A>网络B>高速2，模拟器用户建议选用网络B连接。");
                }
                else
                {
                    MainCanvas.networkSetting = _choice;
                    MainCanvas.pendingEvents.addElement("<pmg(x:\u001b)>你选择了" + _networkNames[MainCanvas.networkSetting] + "，如果此连接无法进入游戏，请再尝试其他连接方式。");
                }
                MainCanvas.putRecord("setting", "" + MainCanvas.networkSetting);
                MainCanvas.saveRecords();
            }
        }
        else if( command.startsWith("<im") )
        {
            result = imState.handleCommand(command);
        }
        else if( command.startsWith("sell") )
        {
            SellDialog sellDialog = this.sellDialog;

            // The options at the end of "sells <bag> <opt>" are 'a', 'n', 'x' and 'o'. The 'n'
            // option queues a number input that comes back as "selln <bag> <count>".
            if( command.startsWith("sellsure") )
            {
                MainCanvas.sendMessage(sellDialog.sellText);
                MainCanvas.sceneController.sellDialog = null;
            }
            else if( command.startsWith("sellback") )
            {
                if( !MainCanvas.sceneController.screenStack.contains(sellDialog.goodsPanel) )
                    MainCanvas.sceneController.screenStack.addElement(sellDialog.goodsPanel);
            }
            else if( command.startsWith("sells ") )
            {
                if( command.equals("sells ?") )
                {
                    MainCanvas.sceneController.screenStack.removeElement(sellDialog.goodsPanel);
                    MainCanvas.sceneController.sellDialog = null;
                }
                else
                {
                    char _option = command.charAt(command.length() - 1);
                    int _bagIndex = Integer.parseInt(command.substring("sells ".length(), command.lastIndexOf(' ')));
                    if( _option == 97 )
                        sellDialog.sell(_bagIndex, -1);
                    else if( _option == 110 )
                        MainCanvas.pendingEvents.addElement("<input(num)(x:\u001bselln " + _bagIndex + " )>请输入数量：");
                    else if( _option == 120 )
                        sellDialog.sell(_bagIndex, 0);
                    else if( _option == 111 )
                        sellDialog.sellAll();
                }
            }
            else if( command.startsWith("selln ") )
            {
                int _space;
                // "sells " and "selln " have the same length, so this offset fits both. An empty
                // count becomes 0.
                int _bagIndex = Integer.parseInt(command.substring("sells ".length(), _space = command.lastIndexOf(' ')));
                int _cnt = _space + 1 < command.length() ? Integer.parseInt(command.substring(_space + 1)) : 0;
                sellDialog.sell(_bagIndex, _cnt);
            }
            else if( command.startsWith("sell") )
            {
                // nothing to do
            }
            else
            {
                result = 0;// not consume
            }

        }
        else if( command.startsWith("<setStarKey>") )
        {
            MainCanvas.putRecord("setStarKey", command.substring("<setStarKey>".length()));
            MainCanvas.saveRecords();
        }
        else if( command.startsWith("<getua>") )
        {
            String _clientUA = null;
            // The character right after "<getua>" is the index digit. A UA string is taken from 2
            // characters later, but only when at least 2 characters follow.
            if( command.length() > "<getua>".length() + 3 )
                _clientUA = command.substring("<getua>".length() + 2);
            ChatScreen.openUaPage(command.charAt("<getua>".length()) - '0', _clientUA);
        }
        else if( command.startsWith("<wapcz>") )
        {
            Vector _urls = new Vector();
            MainCanvas.instance.setInput(command, "<wapcz>".length(), "|");
            boolean first = true;
            for( String _text; (_text = MainCanvas.instance.readToken()) != null;  )
            {
                if( first )
                {
                    // Only the first URL gets the stored user name appended.
                    _text = _text + "&tdusrname=" + MainCanvas.getRecord("usr");
                    first = false;
                }
                _urls.addElement(_text);
            }
            MainCanvas.loadingTicks = 60;
            new HttpTask(_urls, "cz", 0, 0L);
        }
        else if( command.startsWith("<mp>") )
        {
            String _text = command.substring("<mp>".length());

            MapPage _mapView = new MapPage();
            _mapView.parse(_text);
            // The map page is stored but not stacked here. Star-key presses and "map " commands
            // reach it through this field.
            mapPage = _mapView;

            result = 1;
        }
        else if( command.startsWith("<wg>") )
        {
            if( command.length() > "<wg>".length() )
            {
                String _txt = command.substring("<wg>".length());
                // Stored as paint ticks, ten per second; an empty value hides the countdown.
                countdownSeconds = Integer.parseInt(_txt) * 10;
            }
            else
            {
                countdownSeconds = -1;
            }
        }
        // 定义聊天的频道
        else if( command.startsWith("<channel>") )
        {
            Vector _entries;
            String _listText = command.substring("<channel>".length());
            _entries = new Vector();
            int start = 0;
            int i;
            for(i = 0; i < _listText.length(); i++)
            {
                if (_listText.charAt(i) == '|')
                {  
					// 发现一个频道字符串结束
                    // 取出频道的内容
                    _entries.addElement(_listText.substring(start, i));
                    // 修改字符串检索开始位置
                    start = i + 1;
                }
            }
            // 加入最后一个频道字符串
            _entries.addElement(_listText.substring(start));
            
            channelNames = new String[_entries.size()];
            channelKeys = new String[_entries.size()];
            _entries.copyInto(channelNames);
            
            // 逗号前为频道名称，逗号后为频道标识
            for(i = 0; i < channelNames.length; i++)
            {
                // Each entry must be "name,key". An entry without a comma makes the name substring
                // fail.
                channelKeys[i] = channelNames[i].substring(channelNames[i].indexOf(',') + 1);
                channelNames[i] = channelNames[i].substring(0, channelNames[i].indexOf(','));
            }
            
            // The per-channel arrays are sized from the first channel list only; a later list
            // reuses them.
            if( MainCanvas.channelOpen == null )
            {
                MainCanvas.channelOpen = new boolean[channelNames.length];
                channelCounts = new int[channelNames.length];
                channelFirstMessage = new int[channelNames.length];
                channelScroll = new int[channelNames.length];
                channelLineIds = new Vector[channelNames.length - 1];
                for( int _i = 0; _i < channelLineIds.length; _i++ )
                    channelLineIds[_i] = new Vector();
                channelMessageStarts = new Vector[channelNames.length];
                for( int _i = 0; _i < channelMessageStarts.length; _i++ )
                    channelMessageStarts[_i] = new Vector();
                channelSelection = new int[channelNames.length];
            }
            MainCanvas.loadChannelStates();
            MainCanvas.putSecondaryRecord("channelSet", MainCanvas.dumpChannelStates());
        }
        else if( command.startsWith("<autoConn>") )
        {
            // Fewer than 2 characters after the tag clears the parameters. Otherwise three
            // comma-separated tokens are read, and missing ones are null.
            if( command.length() < "<autoConn>".length() + 2 )
            {
                autoConnParams = null;
            }
            else
            {
                autoConnParams = new String[3];
                MainCanvas.instance.setInput(command, "<autoConn>".length(), ",");
                for( int _i = 0; _i < 3; _i++ )
                    autoConnParams[_i] = MainCanvas.instance.readToken();
            }
        }
        else if( command.startsWith("<page") )
        {
            DialogController _page = new DialogController(MainCanvas.display);
            _page.parse(command);
            screenStack.addElement(_page);
        }
        else if( command.startsWith("<id4login>") )
        {
            MainCanvas.lastLoginId = command.substring("<id4login>".length());
        }
        return result;
    }


    public static void openUaPage(int _index, String _clientUA)
    {
        Vector _urls = new Vector();
        if( _clientUA != null )
            _urls.addElement(_clientUA);
        else
        {
            String pageUrl = "http://wap.portal.example/td/idxkd.jsp", _version;
            // The version goes into the query only when it is shorter than 30 characters;
            // otherwise "0" is sent.
            if( (_version = MainCanvas.buildVersionString(null)).length() < 30 )
                pageUrl = pageUrl + "?ver=" + _version;
            else
                pageUrl = pageUrl + "?ver=0";
            _urls.addElement(pageUrl);
        }
        new HttpTask(_urls, "CLIENTUA", _index, 40000L);
    }

    public final byte handleMessage(String command)
    {
        String _msgText = command.substring(ChatScreen.findTagEnd(command) + 1);

        int _start;
        // An im group counts only when it sits inside the tag, before the first '>'.
        if( (_start = command.indexOf("(im:")) > 0 && _start < command.indexOf(">") )
            imState.parseMessage(command, true);
        else if( imState.state > 0 && this.mode > 0 )
            addBubble(command, '9');

        char _chnl = getChannelChar(command);

        if( channelKeys != null )
        {
            // Sender fields are reset for every message, so they never carry over from the
            // previous one.
            hasSender = false;
            userId = null;
            if( command.indexOf("(id:") != -1 )
            {
                hasSender = true;
                int index = command.indexOf("id:");
                userId = command.substring(index + 3, command.indexOf(")", index));
            }

            userName = null;
            if( command.indexOf("(name:") != -1 )
            {
                int index = command.indexOf("name:");
                userName =
                    command.substring(index + 5, command.indexOf(")", index));
                hasSender = true;
            }

            // Only open channels feed the hint bar. The first line starts the bar at the bottom
            // edge with no height.
            if( MainCanvas.channelOpen != null && MainCanvas.channelOpen[_chnl - 48] )
            {
                hintPanel.appendItems(_msgText, '9', MainCanvas.screenWidth, _chnl);
                if( !barVisible )
                {
                    hintPanel.viewTop = MainCanvas.screenHeight;
                    hintPanel.viewBottom = MainCanvas.screenHeight;
                    hintPanel.width = MainCanvas.screenWidth;
                    hintPanel.originX = 0;
                    barVisible = true;
                }
            }
        }
        // Every message goes into the channel log, whether or not its channel is open.
        channelPanel.totalHeight += channelPanel.appendItems(_msgText, '9', MainCanvas.screenWidth, _chnl);
        hintPanel.viewTop = 0;
        for( int j = 0; j < (hintPanel.items.size() > 6 ? 6 : hintPanel.items.size()); j++ )
            hintPanel.viewTop += ((MenuItem)hintPanel.items.elementAt(j)).height;

        hintPanel.viewTop = MainCanvas.screenHeight - hintPanel.viewTop;

        return 1;
    }

    private byte parseDialog(String command)
    {
        MenuView dialog = new MenuView(8);
        
        int _end = ChatScreen.findTagEnd(command);

        for( int _pos = 5; _pos > 0 && _pos < _end; _pos = command.indexOf(")", _pos) + 1 )
            if( !command.startsWith("(c:", _pos) )
            {
                if( command.startsWith("(x:", _pos) )
                    dialog.prefix = command.substring(_pos + 3, command.indexOf(')', _pos));
                else if( command.startsWith("(b:", _pos) )
                    dialog.pointsLabel = command.substring(_pos + 3, command.indexOf(')', _pos));
                else if( command.startsWith("(g:", _pos) )
                    dialog.level = command.charAt(_pos + 3);
                else if( command.startsWith("(t:", _pos) )
                    dialog.alignChar = command.charAt(_pos + 3);
                else if( command.startsWith("(p:", _pos) )
                    dialog.points = Integer.parseInt(command.substring(_pos + 3, command.indexOf(')', _pos)));
                else if( command.startsWith("(tou:", _pos) )
                {
                    dialog.touName = command.substring(_pos + 5, command.indexOf(")", _pos));
                    if( "3".equals(dialog.touName) || "5".equals(dialog.touName) || "7".equals(dialog.touName) )
                        dialog.touName = "tou" + dialog.touName;
                    else
                        dialog.touName = null;
                }
            }

        // No (g:) group leaves level at 0, which clears the command stack. (g:X) (char 88) is
        // stored as 0 without touching the stack. Any other level is recorded with the command.
        if( dialog.level == 0 )
            MainCanvas.commandStack.removeAllElements();
        else if( dialog.level == 88 )
            dialog.level = 0;
        else
            MainCanvas.updateCommandStack(command, dialog.level);

        dialog.originX = 10;
        dialog.width = MainCanvas.screenWidth - (dialog.originX << 1);
        
        int _sep;

        if( (_sep = command.indexOf(29, _end)) > -1 )
        {
            dialog.headerItem = new MenuItem();
            dialog.headerItem.layout(command.substring(_end + 1, _sep), 0, 10000, '0', '0');
            dialog.headerHeight = dialog.headerItem.height + 5;
            dialog.totalHeight += dialog.headerHeight;
            _end = _sep;
        }
        else
        {
            dialog.titleStyle = 1;
        }

        if( (_sep = command.indexOf("\u001e")) >= 0 )
        {
            String body = command.substring(_end + 1, _sep);
            char _chnl = getChannelChar(command);
            dialog.totalHeight += dialog.appendItems(body, '0', dialog.width, _chnl);
        }
        else
        {
            _sep = _end;
        }
        MainCanvas.instance.setInput(command, _sep + 2, "|[");
        System.out.println(command.substring(_sep));
        // Lines added so far are fixed text. Selection starts at the first option after them.
        dialog.fixedCount = dialog.items.size();
        dialog.topIndex = dialog.fixedCount;

        MenuItem line;
        String token;
        for( ; (token = MainCanvas.instance.readToken()) != null; dialog.items.addElement(line) )
        {
            System.out.println(token);
            line = new MenuItem();
            _end = token.indexOf("]");
            line.value = token.substring(1, _end);
            String label;
            label = token.substring(_end + 1);
            if (label.charAt(label.length() - 1) == 0x1f) {
                label = label.substring(0, label.length() - 1);
                line.hasCounter = false;
            } else {
                line.hasCounter = true;
            }
			line.count = 0;

            // Text after '$' becomes a detail panel, 7 px in from each side.
            if( (_sep = label.indexOf("$")) != -1 )
            {
                String detail = label.substring(_sep + 1);
                label = label.substring(0, _sep);
                line.detailPanel = new MenuView(40);
                line.detailPanel.width = MainCanvas.screenWidth - (7 << 1);
                line.detailPanel.totalHeight += line.detailPanel.appendItems(detail, '0', line.detailPanel.width, '0');
                line.detailPanel.frameStyle = 0;
                line.detailPanel.originX = 7;
            }
            else
            {
                line.detailPanel = null;
            }
            line.layout(label, 0, 1000, '0', '0');
            if( line.height < 20 )
                line.height = 20;
            dialog.totalHeight += line.height;
        }

        dialog.selectedIndex = 0;
        dialog.viewTop = dialog.originX;
        dialog.viewBottom = dialog.viewTop + dialog.totalHeight;
        // Height is clamped to at least 60 px and at most screenHeight - 25.
        if( dialog.viewBottom < 60 )
            dialog.viewBottom = 60;
        if( dialog.viewBottom > MainCanvas.screenHeight - 25 )
            dialog.viewBottom = MainCanvas.screenHeight - 25;
        dialog.softKeys = splitButtons("[]{ok}确定",  "[cl]{del}返回");
        screenStack.addElement(dialog);

        return 1;
    }
    
    /**
	 * 弹出菜单
	 * @param _panel
	 * @param command
	 * @param _fullUpdate
	 */
	public final void parseMenu(MenuView _panel, String command, boolean _fullUpdate)
	{
        int _end = ChatScreen.findTagEnd(command);

		char _chnl;
		for( int _pos = 5; _pos > 0 && _pos < _end; _pos = command.indexOf(41, _pos) + 1 )
			if( command.startsWith("(c:", _pos) )
			{
				String subEntries = command.substring(_pos + 3, command.indexOf(41, _pos));
				Vector _entries = new Vector();
				MainCanvas.instance.setInput(subEntries, 0, "|[");
				String entry;
				while( (entry = MainCanvas.instance.readToken()) != null ) 
					_entries.addElement(entry);
				if( _entries.size() > 0 )
				{
					_panel.subNames = new String[_entries.size()];
					_entries.copyInto(_panel.subNames);
				}
			}
			else if( command.startsWith("(x:", _pos) )
			{
				_panel.prefix = command.substring(_pos + 3, command.indexOf(')', _pos));
			}
            else if( command.startsWith("(clr)", _pos) )
            {
                // (clr) empties the panel and also returns the chat state and the view mode to 0.
                _panel.items.removeAllElements();
                _panel.totalHeight = 0;
                _panel.viewTop = 0;
                _panel.viewBottom = 0;
                _panel.subNames = null;
                _panel.softKeys = null;
                _panel.subMenu = null;
                _panel.topIndex = 0;
                _panel.bottomIndex = 0;
                imState.state = 0;
                mode = 0;
            }
			else if( command.startsWith("(im:", _pos) )
			{
				imState.parseMessage(command, true);
			}
		int _oldCount = _panel.items.size();

		_chnl = getChannelChar(command);
		_panel.totalHeight += _panel.appendItems(command.substring(_end + 1), '9', MainCanvas.screenWidth - (5 << 1), _chnl);

		_panel.viewBottom = MainCanvas.screenHeight - 26;
        if( _panel.subNames != null )
        {
            // Exactly two "[action]label" entries become the two soft keys and subNames is
            // dropped. Any other count keeps subNames and uses the fixed labels, with the left key
            // opening the sub menu.
            if( _panel.subNames.length == 2 )
            {
                _panel.softKeys = new String[4];
                int _leftEnd, _rightEnd;
                _leftEnd = _panel.subNames[0].indexOf(']');
                _panel.softKeys[0] = _panel.subNames[0].substring(1, _leftEnd);
                _panel.softKeys[1] = _panel.subNames[0].substring(_leftEnd + 1);
                _rightEnd = _panel.subNames[1].indexOf(']');
                _panel.softKeys[2] = _panel.subNames[1].substring(1, _rightEnd);
                _panel.softKeys[3]	= _panel.subNames[1].substring(_rightEnd + 1);
				_panel.subNames = null;
			}
			else
			{
				_panel.softKeys = new String[4];
                _panel.softKeys[0] = "";
                _panel.softKeys[1] = "菜单";
                _panel.softKeys[2] = "";
                _panel.softKeys[3] = "返回";
			}
		}
		_panel.originX = 5;
		_panel.width = MainCanvas.screenWidth - (_panel.originX << 1);
		// If the panel had been scrolled away from its last line (bottomIndex set and not at the
		// old end), the view is left alone and the method returns here. Otherwise it jumps to the
		// newest line.
		if( _panel.bottomIndex > 0 && _panel.bottomIndex != _oldCount - 1 )
		{
			return;
		}
		else
		{
			_panel.bottomIndex = _panel.items.size() - 1;
			_panel.topIndex = _panel.bottomIndex;

			int _room = _panel.viewBottom - _panel.viewTop;
			_panel.touName = "tou7";
			// Walks topIndex upward from the last line while the remaining room after each line's
			// height still exceeds one font height.
			for( ; (_panel.topIndex > 0) && (_room -= ((MenuItem)_panel.items.elementAt(_panel.topIndex)).height) > MainCanvas.fontHeight; _panel.topIndex--);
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
        // Returning 0 leaves the command in the queue for a later pass.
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
                String buttons;
                int _sep;
                if( (_sep = (buttons = message.substring(_pos + 3, message.indexOf(')', _pos))).indexOf('|')) > 0 )
                {
                    // A '|' that is not followed by '[' belongs to the first label, so the split
                    // moves on to the next '|'. For "[x]A|B|[y]C" the left key gets "[x]A|B" and
                    // the right key gets "[y]C".
                    if( _sep < buttons.length() - 1 && buttons.charAt(_sep + 1) != '[' )
                        _sep = buttons.indexOf('|', _sep + 1);
                    menu.softKeys = splitButtons(buttons.substring(0, _sep), buttons.substring(_sep + 1));
                }
                else
                {
                    menu.softKeys = splitButtons(buttons, "");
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
                menu.level = message.charAt(_pos + 3);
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
				menu.typing = true;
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
                String subEntries;
                subEntries = message.substring(_pos + 4, message.indexOf(')', _pos));

                Vector _entries = new Vector();
                MainCanvas.instance.setInput(subEntries, 0, "|[");
                String entry;
                while( (entry = MainCanvas.instance.readToken()) != null )
                    _entries.addElement(entry);
                if( _entries.size() > 0 )
                {
                    menu.subNames = new String[_entries.size()];
                    _entries.copyInto(menu.subNames);
                }
                // A (cc:) group always replaces the soft keys with the operate/back pair, even
                // after a (c:) group.
                menu.softKeys = splitButtons("[]{ok}操作",  "[cl]{del}返回");
            }
        }
        // (i) panels draw their lines with style 0x39, other panels with 0x30.
        int _borderFlag = menu.mode == 4 ? 0x39 : 0x30;
        if( menu.level == 0 )
            MainCanvas.commandStack.removeAllElements();
        else if( menu.level == 88 )
            menu.level = 0;
        else
            MainCanvas.updateCommandStack(message, menu.level);

        menu.originX = 8;
        menu.width = MainCanvas.screenWidth - (menu.originX << 1);

        int _titleEnd;
        if( (_titleEnd = message.indexOf(29, _end)) > -1 )
        {
            menu.headerItem = new MenuItem();
            menu.headerItem.layout(message.substring(_end + 1, _titleEnd), 0, 10000, '0', '0');
			menu.headerHeight = menu.headerItem.height + 5;
            menu.totalHeight += menu.headerHeight;

            char _chnl = getChannelChar(message);
    		// Header text is also copied into the channel log.
    		channelPanel.totalHeight += channelPanel.appendItems(message.substring(_end + 1, _titleEnd), '9', MainCanvas.screenWidth, _chnl);

            _end = _titleEnd;
        }
        else
        {
            menu.headerItem = null;
            menu.titleStyle = 1;
        }
        String _body = message.substring(_end + 1);
        char _chnl = getChannelChar(message);

        menu.totalHeight += menu.appendItems(_body, (char) _borderFlag, menu.width, _chnl);
        channelPanel.totalHeight += channelPanel.appendItems(_body, '9', MainCanvas.screenWidth, _chnl);
        menu.viewBottom = MainCanvas.screenHeight - 25;

        if( menu.mode == 4 )
        {
            // (i) panels are pinned to the top and get a single continue key when none was given.
            menu.viewTop = menu.originX;
            if( menu.softKeys == null )
                menu.softKeys = splitButtons("[\u001B]继续",  null);
        }
        else
        {
			if( menu.totalHeight > MainCanvas.fontHeight * 3 )
                menu.viewTop = menu.viewBottom - menu.totalHeight;
            else
            {
                menu.viewTop = menu.viewBottom - (MainCanvas.fontHeight * 3);
                if( menu.headerItem != null )
                    menu.viewTop -= menu.headerHeight;
            }
            // Leftover height above the soft key strip. It is split so the panel is centred,
            // unless (_) asked to wait for a button.
            int _waste = MainCanvas.screenHeight - 30 - (menu.viewBottom - menu.viewTop);
			if( menu.softKeys == null )
			{
                // Without soft keys a prompt line is shown, and its height counts against the
                // spare room.
                menu.prompt = "按 5 键继续";
				_waste -= MainCanvas.fontHeight;
			}
			if( waitForButton == 0 && _waste > 0 )
			{
				menu.viewTop -= _waste / 2;
                menu.viewBottom -= _waste / 2;
            }
			// When waiting for a button with a prompt shown, the bottom is kept above two font
			// lines plus 5 px, and the top moves up by the same amount.
			if( waitForButton != 0 && menu.prompt != null && menu.viewBottom > MainCanvas.screenHeight - 2 * MainCanvas.fontHeight - 5 )
			{
				menu.viewTop -= menu.viewBottom - (MainCanvas.screenHeight - 2 * MainCanvas.fontHeight - 5);
				menu.viewBottom = MainCanvas.screenHeight - 2 * MainCanvas.fontHeight - 5;
            }
            int _minHeight = MainCanvas.fontHeight * 3;
            if( menu.headerItem != null )
                _minHeight += menu.headerItem.height;
            if( menu.softKeys == null )
                _minHeight += MainCanvas.fontHeight;
            // This final check overrides the earlier placement. The panel is at least three lines
            // tall, plus the header and the prompt line when present; otherwise it is sized to
            // totalHeight. Either way the top is then clamped to 10.
            if( menu.viewBottom - menu.viewTop < _minHeight )
                menu.viewTop = menu.viewBottom - _minHeight;
            else
                menu.viewTop = menu.viewBottom - menu.totalHeight;
			if( menu.viewTop < 10 )
				menu.viewTop = 10;
		}

		// While waiting is set, further <pmg panels return 0 and stay queued, so only one info
		// panel is stacked at a time.
		waiting = true;
		screenStack.addElement(menu);

        return result;
    }
    
    /**
	 * 从消息的 (chnl:) 标签取频道字符
	 * @param command
	 * @return
	 */
	private char getChannelChar(String command)
	{
		char _chnl = '0';
		if( command.indexOf("(chnl:") != -1 )
		{
			if( channelKeys == null )
				return '0';
			// Channel keys map to '0' + index. An unknown key, or one received before any
			// "<channel>" list, falls back to '0'.
			String key = command.substring(command.indexOf("chnl:") + 5, command.indexOf(")", command.indexOf("chnl:")));
			for( int _pos = 0; _pos < channelKeys.length; _pos++ )
			{
                if( key.equals(channelKeys[_pos]) )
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
	 * @param command
	 * @param _fullUpdate
	 * @return
	 */
	public final MenuView parseListPanel(String command, boolean _fullUpdate)
    {
        MenuView _panel = new MenuView(3);
        int _end;

        _end = ChatScreen.findTagEnd(command);

        boolean _noNumbers = false;
        boolean _randomOrder = false;

        for( int _pos = 5; _pos > 0 && _pos < _end; _pos = command.indexOf(')', _pos) + 1 )
        {
            if( command.startsWith("(c:", _pos) )
            {
                String subEntries;
                subEntries = command.substring(_pos + 3, command.indexOf(')', _pos));
                Vector _entries = new Vector();
                MainCanvas.instance.setInput(subEntries, 0, "|[");
                String entry;
                while( (entry = MainCanvas.instance.readToken()) != null )
                    _entries.addElement(entry);
                if( _entries.size() > 0 )
                {
                    _panel.subNames = new String[_entries.size()];
                    _entries.copyInto(_panel.subNames);
                }
            }
            else if( command.startsWith("(x:", _pos) )
            {
                _panel.prefix = command.substring(_pos + 3, command.indexOf(')', _pos));
            }
			else if( command.startsWith("(sel:", _pos) )
			{
				_panel.selectedIndex = Integer.parseInt(command.substring(_pos + 5, command.indexOf(')', _pos)));
			}
            else if( command.startsWith("(g:", _pos) )
            {
                _panel.level = command.charAt(_pos + 3);
            }
            else if( command.startsWith("(s)", _pos) )
            {
                _panel.mode = 0x1f;
                _panel.width = 0;
                _panel.originX = 7;
                _panel.titleStyle = 1;
                _panel.frameStyle = 0;
            }
            else if( command.startsWith("(b)", _pos) )
            {
                _panel.serverList = true;
                _panel.frameStyle = 0;
            }
            else if( command.startsWith("(c)", _pos) )
            {
                _panel.locked = true;
				_panel.frameStyle = 0;
            }
            else if( command.startsWith("(nonum)", _pos) )
            {
                _noNumbers = true;
                continue;
            }
            else if( command.startsWith("(ran)", _pos) )
            {
                _randomOrder = true;
                continue;
            }
            else if( command.startsWith("(bg)", _pos) )
            {
                _panel.frameStyle = -1;
                _panel.titleStyle = 0;
                continue;
            }
            else if( command.startsWith("(u)", _pos) )
            {
            	_panel.showArrows = true;
            }
			else if( command.startsWith("(t:", _pos) )
			{
				_panel.alignChar = command.charAt(_pos + 3);
			}
            else if( command.startsWith("(tou:", _pos) )
            {
                _panel.touName = command.substring(_pos + 5, command.indexOf(")", _pos));
                if( "3".equals(_panel.touName) || "5".equals(_panel.touName) || "7".equals(_panel.touName) )
                    _panel.touName = "tou" + _panel.touName;
                else
                    _panel.touName = null;
            }
            else if( command.startsWith("(l:", _pos) )
            {
                _panel.backTarget = command.substring(_pos + 3, command.indexOf(')', _pos));
            }
            else if( command.startsWith("(r:", _pos) )
            {
                _panel.nextTarget = command.substring(_pos + 3, command.indexOf(')', _pos));
            }
        }
        // Without a level only a full update clears the command stack.
        if( _panel.level == 0 )
        {
            if( _fullUpdate )
                MainCanvas.commandStack.removeAllElements();
        }
        else
        {
            if( _panel.level == 88 )
                _panel.level = 0;
            else
                MainCanvas.updateCommandStack(command, _panel.level);
        }
        int _borderFlag = _panel.serverList ? 0x39 : 0x30;
        _panel.originX = 10;

        int _listStart = _end + 1;

        // 标签后面不是紧接 "|[" 时，前面有标题行
        if( !command.startsWith("|[", _end + 1) )
        {
            _listStart = command.indexOf("|[", _listStart);
            _panel.width = MainCanvas.screenWidth - (_panel.originX << 1);

        	int _titleEnd;
        	
            if( (_titleEnd = command.indexOf('\u001d')) == -1 )
            {
                _titleEnd = _listStart;
            }
            
            _panel.headerItem = new MenuItem();
            _panel.headerItem.layout(command.substring(_end + 1, _titleEnd), 0, 1000, '0', '0');
            if( _panel.headerItem.height < 20 )
                _panel.headerItem.height = 20;
            _panel.headerHeight = _panel.headerItem.height + 5;
            _panel.totalHeight += _panel.headerHeight;
            if( _titleEnd != _listStart )
                _panel.totalHeight += _panel.appendItems(command.substring(_titleEnd + 1, _listStart), (char) _borderFlag, _panel.width, '0');
            _panel.fixedCount = _panel.items.size();
            _panel.topIndex = _panel.fixedCount;
        }
        MainCanvas.instance.setInput(command, _listStart + 1, "|[");
        MenuItem line;
        _panel.nextNumber = 1;
        String token;
        while( (token = MainCanvas.instance.readToken()) != null )
        {
        	System.out.println(_panel.nextNumber + "  " + token);
            line = new MenuItem();
            _end = token.indexOf("]");
            line.value = token.substring(1, _end);
            String label = token.substring(_end + 1);

            // 给每行加编号，最后一行若为第10行则编号为0
            if( !_noNumbers && !_randomOrder )
            {
                // The token is the last one when no delimiter follows the read position. A 10th
                // line that is also last is numbered "0." instead of "10.", so ten options are
                // numbered 1..9 and 0.
                if( MainCanvas.instance.sourceText.indexOf(MainCanvas.instance.tokenDelimiter, MainCanvas.instance.readPosition - 1) == -1 && _panel.nextNumber == 10 )
                    label = "0." + label;
                else
                    label = _panel.nextNumber + "." + label;
                _panel.nextNumber++;
            }
            line.layout(label, 0, 1000, (char) _borderFlag, (char) _borderFlag);
            if( line.height < 20 )
                line.height = 20;
            _panel.totalHeight += line.height;
            _panel.items.addElement(line);
            if( _panel.width < line.width )
                _panel.width = line.width;
        }

        // Lists are at least 80 px tall, except the (s) style (mode 0x1f).
        if( _panel.totalHeight < 80 && _panel.mode != 31 )
            _panel.totalHeight = 80;
        if( _randomOrder )
        {
            // Swaps one option, picked by frameCounter modulo the option count, into the first
            // slot after the fixed lines. At least one option line must follow the fixed items, or
            // the modulo divides by zero.
            int _pick = MainCanvas.frameCounter % (_panel.items.size() - _panel.fixedCount) + _panel.fixedCount;
            Object _picked = _panel.items.elementAt(_pick);
            _panel.items.setElementAt(_panel.items.elementAt(_panel.fixedCount), _pick);
            _panel.items.setElementAt(_picked, _panel.fixedCount);
        }
        // Width grows to the widest line but never beyond the screen minus both margins.
        if( _panel.width > MainCanvas.screenWidth - (_panel.originX << 1) )
            _panel.width = MainCanvas.screenWidth - (_panel.originX << 1);
        _panel.viewTop = _panel.originX;
        _panel.viewBottom = _panel.viewTop + _panel.totalHeight;
        if( _panel.viewBottom < 60 )
            _panel.viewBottom = 60;
        if( _panel.viewBottom > MainCanvas.screenHeight - 25 )
            _panel.viewBottom = MainCanvas.screenHeight - 25;
        _panel.softKeys = splitButtons("[]{ok}确定",  "[]{del}返回");
        // softKeys[1] is the left key label, so a sub menu renames the left key.
        if( _panel.subNames != null )
            _panel.softKeys[1] = "操作";
        if( _panel.serverList )
            _panel.softKeys = splitButtons("[]{ok}确定",  "[\u001Bback]{del}返回");
        if( _panel.frameStyle == 0 )
            _panel.titleStyle = 1;
        if( _panel.mode == 31 )
        {
            _panel.viewBottom = MainCanvas.screenHeight - 25;
            _panel.originX = 8;
            _panel.viewTop = _panel.viewBottom - _panel.totalHeight;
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
        // Only the newest 10 pending banners are kept; the oldest is dropped first.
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
			int _iconEnd;
            String _rest;
            if( (_iconEnd = (_rest = left.substring(_end + 1)).indexOf('}')) > 0 )
            {
                // Sets the shared left icon id; -1 means no icon name matched.
                MainCanvas.leftIconId = findIconIndex(_rest.substring(1, _iconEnd));
                result[1] = _rest.substring(_iconEnd + 1);
			}
			else 
            {
                MainCanvas.leftIconId = -1;
                result[1] = _rest;
            }
		}
		// 右按钮
        if( right != null && (_end = right.indexOf(']')) > 0 && _end < right.length() )
		{
			result[2] = right.substring(1, _end);
			int _iconEnd;
            String _rest;
            if( (_iconEnd = (_rest = right.substring(_end + 1)).indexOf('}')) > 0 )
			{
                MainCanvas.rightIconId = findIconIndex(_rest.substring(1, _iconEnd));
                result[3] = _rest.substring(_iconEnd + 1);
			}
			else
			{
                MainCanvas.rightIconId = -1;
				result[3] = _rest;
			}
		}

		return result;
	}

	public static String[] splitButtonPair(String buttons)
	{
		int _pos;
        // Splits at the first '|'; without one the right key slots stay null.
        if( (_pos = buttons.indexOf('|')) > 0 )
			return splitButtons(buttons.substring(0, _pos), buttons.substring(_pos + 1));
		else
			return splitButtons(buttons, "");
	}
	
	/**
	 * 按钮里的图标
	 * @param name
	 * @return
	 */
	private static int findIconIndex(String name)
	{
		for( int _pos = 0; _pos < MainCanvas.iconNames.length; _pos++ )
            if( name.equals(MainCanvas.iconNames[_pos]) )
				return _pos;

		return -1;
	}

    static void sendSms(String command)
    {
        String _cmdName = "sms10 ";
        int _sendCount = 1;
        int _tagEnd = command.indexOf('>');
        // "(x:name)" sets the reply command name, and any other "(n)" group sets the send count.
        // The body is "address:text".
        for( int _pos = 4; _pos >= 0 && _pos < _tagEnd; _pos = command.indexOf(')', _pos) + 1 )
        {
            if( command.startsWith("(x:", _pos) )
                _cmdName = command.substring(_pos + 3, command.indexOf(')', _pos));
            else if( command.startsWith("(", _pos) )
                _sendCount = Integer.parseInt(command.substring(_pos + 1, command.indexOf(')', _pos)));
        }
        int _separator = command.indexOf(':', _tagEnd);
        String _address = command.substring(_tagEnd + 1, _separator);
        String _msgText = command.substring(_separator + 1);
        int _succeeded = 0;
        for( int _pos = 0; _pos < _sendCount; _pos++ )
        {
            MessageConnection _conn = null;
            TextMessage _msg = null;
            try
            {
                _msg = (TextMessage)(_conn = (MessageConnection)Connector.open("sms://" + _address)).newMessage("text");
                _msg.setPayloadText(_msgText);
                _conn.send(_msg);
                _conn.close();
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
                if( _conn != null )
                    try
                    {
                        _conn.close();
                    }
                    catch( IOException e ) { }
            }
        }

        // Reports "name succeeded/total", for example "sms10 2/3".
        MainCanvas.sendMessage(_cmdName + _succeeded + "/" + _sendCount);
    }

	/**
	 * 查找标签结束位置，标签内嵌套标签时取第二个 '>'
	 * @param command
	 * @return
	 */
	private static int findTagEnd(String command)
	{
		// Returns the first '>' unless a '<' appears from index 1 up to that '>', in which case
		// the next '>' after it is taken. For "<a(x:<b>)>body" the first '>' is at 7 and the '<'
		// at 5 lies before it, so 9 is returned. If no later '>' exists the first one is kept, and
		// -1 comes back when there is no '>' at all.
		int _end = command.indexOf('>');
		int _nestedStart;
		if( (_nestedStart = command.indexOf('<', 1)) >= 0 && _nestedStart <= _end )
		{
			int _secondEnd;
			if( (_secondEnd = command.indexOf('>', _end + 1)) > _end )
				return _secondEnd;
			return _end;
		}
		return _end;
	}
}
