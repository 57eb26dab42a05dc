/*
 * Keeps one map character's position, facing, names and speech bubble, and shares two static LRU
 * caches of sprites and sprite file bytes across all characters. getImage tries the sprite cache,
 * then MainCanvas.loadSprite, then the byte cache. Otherwise it queues one download request at a
 * time and returns null until cacheBytes supplies the file. handleCommand is polled per character:
 * once the character stands on its destination it consumes one queued command character, either
 * turning it or calling moveTo, which checks the step against the map's tile flags and sends the
 * matching packet. buildMenuText turns npcMenu, or a shared chat line, into markup for the
 * conversation window.
 */
import java.util.Vector;

// 地图上的角色：移动、名称显示与 NPC 菜单文本
public final class GameChannel {

	/** LRU 缓存: sprite number → sprite (最多 50 对) */
	private static Vector imageCache = new Vector();

	/** LRU 缓存: sprite number → file bytes (最多 10 对) */
	private static Vector dataCache;

	/** 发言列表 */
	private static Vector chatLines;
	
	/** 正在下载的 sprite 号 (防止重复下载) */
	static String pendingDownload;

	String spriteName;
	String badgeSprite;
	short id;

	int width;
	int height;

	/** 朝向 (0/2/4/6)，行走中为奇数 */
	byte facing;
	MenuItem[] bubbleLines = null;
	int idleTicks;
	int bubbleX = -1000;
	int bubbleY = -1000;
    String[] names;          // 显示的名字
	private int[] nameWidths; // 每个名字的像素宽度
    int[]    nameColors;
    /**
     * Derived in moveTo as x / 2 and y / 2, so one tile spans two position units.
     */
    int tileX;      // 当前格 X
    int tileY;     // 当前格 Y
    int x;          // 当前 X 坐标
    int y;          // 当前 Y 坐标
    /**
     * moveTo moves destX or destY by 2 for a step, and handleCommand waits until x and y equal
     * them before reading the next command.
     */
    int destX;       // 目标 X 坐标
    int destY;       // 目标 Y 坐标
    boolean visible;
	/**
	 * Consumed one character per arrival by handleCommand. 'a'-'d' turn in place and '1'-'4' step.
	 * '5'-'8' step with silent set, which skips turning, packets and the encounter roll; the
	 * player is exempt from silent when MainCanvas.alwaysTurnPlayer is set.
	 */
	String pendingCommands;   // 待执行的动作指令
	String npcMenu;
	boolean turnsAround;
	/** 移动方向 */
	int direction;
	/** 上一次的移动方向 */
	private int previousDirection;
	byte badgeOffsetX;
	byte badgeFrame;
	byte side;
    byte facingSide;
	int hpPercent;
	int mpPercent;
	boolean fallen;
	boolean targeted;
	String statusText = "正常";
	int statusColor;
	int stepX;
	int stepY;
	int homeFacing;
	int damageTotal;
	int selectedIndex = -1;
	int turnCount;
	int damageTicks;
	int hitX;
	int hitY;
    int bubbleTicks;

	/**
	 * Creates the shared byte cache on first construction; cacheBytes and findCachedBytes also
	 * cope with it being null.
	 */
	public GameChannel() {
		if (dataCache == null) {
			dataCache = new Vector();
		}
	}

	/**
	 * 取得图档，缺失时向服务器请求下载
	 */
	public static EmojiSprite getImage(String spriteNum) {
		String fileNum = spriteNum;
		if (pendingDownload != null) {
			System.out.println(new StringBuffer().append("to down ").append(pendingDownload).toString());
		}
		// Sprite numbers listed in ServerLink.pendingChannels are replaced by sprite "60" instead
		// of being loaded.
		for (int i = 0; i < ServerLink.pendingChannels.size(); i++) {
			if (spriteNum.equals(ServerLink.pendingChannels.elementAt(i))) {
				System.out.println("服务器不存在的ch，显示男玩家石像");
				return getImage("60");
			}
		}
		EmojiSprite result;
		// A cache hit also moves its pair to the most recently used end.
		if ((result = findInCache(spriteNum)) != null) {
			return result;
		}
		EmojiSprite loaded;
		if ((loaded = MainCanvas.loadSprite(spriteNum)) != null) {
			cacheImage(spriteNum, loaded);
			return loaded;
		}
		// A trailing character at or above 'A' (code 65) is dropped to get the file number: "123B"
		// looks up and requests file "123", while the sprite built from it keeps the name "123B"
		// in the image cache.
		if (spriteNum.charAt(spriteNum.length() - 1) >= 65) {
			fileNum = spriteNum.substring(0, spriteNum.length() - 1);
		}
		byte[] cached;
		if ((cached = findCachedBytes(fileNum)) != null) {
			EmojiSprite img = new EmojiSprite(cached, spriteNum);
			cacheImage(spriteNum, img);
			return img;
		}
		// Only one download is outstanding. The same file already requested returns null, and a
		// different file is not requested while pendingDownload is set, so callers keep polling
		// until the bytes arrive.
		if (fileNum.equals(pendingDownload)) {
			return null;
		}
		if (pendingDownload == null) {
			// No request is made while a BattleScreen is current and its star mode is on.
			if (MainCanvas.currentScene instanceof BattleScreen && BattleScreen.starMode) {
				return null;
			}
			pendingDownload = fileNum;
			// Queued on MainCanvas.messageQueue rather than sent directly; SocketWriter treats a
			// non-empty queue as a reason to send.
			MainCanvas.messageQueue.addElement(new StringBuffer().append("#ch 60 ").append(fileNum).toString());
			return null;
		}
		return null;
	}

	/**
	 * 将图档 bytes 快取并通知服务器已缓存的 sprite numbers
	 */
	public static void cacheBytes(String name, byte[] data) {
		if (dataCache == null) {
			dataCache = new Vector();
		}
		// Keys and values alternate, so 20 elements is the 10-pair limit. The oldest pair at
		// indices 0 and 1 is dropped before inserting.
		if (dataCache.size() >= 20) {
			dataCache.removeElementAt(1);
			dataCache.removeElementAt(0);
		}
		StringBuffer sb = new StringBuffer();
		boolean found = false;
		// Collects every cached key into a comma-separated list for the "#chs" message. An
		// existing key gets its bytes replaced in place without moving.
		for (int i = 0; i < dataCache.size(); i = i + 2) {
			String key;
			if ((key = (String) dataCache.elementAt(i)).equals(name)) {
				found = true;
				dataCache.setElementAt(data, i + 1);
			}
			sb.append(key);
			sb.append(",");
		}
		// A new name is appended last, so the list ends with it; when the name was already present
		// the list ends in a comma instead.
		if (found == false) {
			dataCache.addElement(name);
			dataCache.addElement(data);
			sb.append(name);
		}
		MainCanvas.sendMessage(new StringBuffer().append("#chs ").append(sb.toString()).toString());
	}

	/**
	 * 依 sprite numbers 从 LRU 缓存中撷取 bytes 的副本
	 */
	private static byte[] findCachedBytes(String name) {
		byte[] result = null;
		if (dataCache == null) {
			return null;
		}
		// Scans from the newest pair backwards, moves the hit to the end and returns a fresh copy,
		// so a sprite built from it does not share the cached array.
		for (int i = dataCache.size() - 2; i >= 0; i = i - 2) {
			if (name.equals((String) dataCache.elementAt(i))) {
				byte[] bytes;
				bytes = (byte[]) dataCache.elementAt(i + 1);
				String key;
				key = (String) dataCache.elementAt(i);
				dataCache.removeElementAt(i + 1);
				dataCache.removeElementAt(i);
				dataCache.addElement(key);
				dataCache.addElement(bytes);
				result = new byte[bytes.length];
				System.arraycopy(bytes, 0, result, 0, bytes.length);
				break;
			}
		}
		return result;
	}

	/**
	 * 依 sprite num 从 LRU 缓存中撷取 EmojiSprite
	 */
	private static EmojiSprite findInCache(String name) {
		EmojiSprite result = null;
		if (imageCache == null) {
			return null;
		}
		// Scans from the oldest pair and moves a hit to the end, keeping the least recently used
		// pair at index 0.
		for (int i = 0; i < imageCache.size(); i = i + 2) {
			if (name.equals((String) imageCache.elementAt(i))) {
				EmojiSprite img;
				result = img = (EmojiSprite) imageCache.elementAt(i + 1);
				imageCache.removeElementAt(i + 1);
				imageCache.removeElementAt(i);
				imageCache.addElement(name);
				imageCache.addElement(img);
				break;
			}
		}
		return result;
	}

	/**
	 * 将 sprite 存入 EmojiSprite LRU 快取 (上限 50 项)
	 */
	private static void cacheImage(String name, EmojiSprite img) {
		if (imageCache == null) {
			imageCache = new Vector();
		}
		// 100 elements is the 50-pair limit. Index 0 is removed twice because the value shifts
		// down into index 0 once the key is gone.
		if (imageCache.size() >= 100) {
			imageCache.removeElementAt(0);
			imageCache.removeElementAt(0);
		}
		boolean found = false;
		// An existing name has its sprite replaced in place and keeps its position.
		for (int i = 0; i < imageCache.size(); i = i + 2) {
			if (name.equals((String) imageCache.elementAt(i))) {
				found = true;
				imageCache.setElementAt(img, i + 1);
			}
		}
		if (found == false) {
			imageCache.addElement(name);
			imageCache.addElement(img);
		}
	}

	/**
	 * 到达格子后逐字执行待执行的动作指令，空闲时返回 0
	 */
	final int handleCommand(MapScreen mapScreen) {
		// Returns 2 while the character is still moving or has commands left, and 0 only when it
		// is idle on its destination.
		int result;
		if (pendingCommands != null && pendingCommands.length() > 0) {
			char ch;
			String turnCode;
			// Commands wait until the current step is finished, that is, until x and y have
			// reached destX and destY.
			if (x != destX || y != destY) {
				return 2;
			}
			ch = pendingCommands.charAt(0);
			turnCode = null;
			// 'a'-'d' choose turn packets "#7", "#10", "#13" and "#16", sent only for the player's
			// own character.
			switch (ch) {
				case 97:
					turnCode = "7";
					break;

				case 98:
					turnCode = "10";
					break;

				case 99:
					turnCode = "13";
					break;

				case 100:
					turnCode = "16";
			}
			if (turnCode != null && id == mapScreen.playerId) {
				MainCanvas.sendMessage(new StringBuffer().append("#").append(turnCode).toString());
			}
			// The same letters set facing 2, 0, 4 and 6, matching what moveTo sets for directions
			// 1, 6, 2 and 5.
			if (ch >= 97 && ch <= 100) {
				switch (ch) {
					case 97:
						facing = 2;
						break;

					case 98:
						facing = 0;
						break;

					case 99:
						facing = 4;
						break;

					default:
						facing = 6;
				}
			} else if (ch >= 53 && ch <= 56) {
				// ch - 48 gives 5-8, which directionForIndex maps the same way as 1-4, so '5' and
				// '1' both mean direction 1.
				if (id == mapScreen.playerId) {
					if (MainCanvas.alwaysTurnPlayer) {
						moveTo(directionForIndex(ch - 48), mapScreen, true, true, false);
					} else {
						moveTo(directionForIndex(ch - 48), mapScreen, true, true, true);
					}
				} else {
					moveTo(directionForIndex(ch - 48), mapScreen, false, true, true);
				}
			} else if (ch >= 49 && ch <= 52) {
				// '1'-'4' are never silent. Other characters get allowInteract false, so a
				// direction change only turns them.
				if (id == mapScreen.playerId) {
					moveTo(directionForIndex(ch - 48), mapScreen, true, true, false);
				} else {
					moveTo(directionForIndex(ch - 48), mapScreen, false, true, false);
				}
			}
			// Exactly one character is consumed per call, including unrecognised ones.
			pendingCommands = pendingCommands.substring(1);
			result = 2;
		} else {
			if (x == destX && y == destY) {
				// Odd facing marks walking; dropping it to the even value gives the standing pose
				// once idle.
				if (facing % 2 == 1) {
					facing--;
				}
				return 0;
			}
			result = 2;
		}
		return result;
	}

	/**
	 * Finishes the previous step by snapping x and y to destX and destY, then either turns or
	 * tries one two-unit step: direction 1 lowers y, 6 raises y, 2 lowers x and 5 raises x.
	 * allowInteract enables packets, hotspots and interaction checks, while silent skips the turn
	 * branch, step packets and encounters.
	 */
	final void moveTo(int direction, MapScreen map, boolean allowInteract, boolean walkOnTurn, boolean silent) {
		previousDirection = this.direction;
		this.direction = direction;
		x = destX;
		y = destY;
		tileX = (byte) (x / 2);
		tileY = (byte) (y / 2);
		// A direction change turns the character. Unless both walkOnTurn and allowInteract are
		// true it stops there, so the actual step needs another command.
		if (!silent && this.direction != previousDirection) {
			if (this.direction == 1) {
				facing = 2;
			} else if (this.direction == 6) {
				facing = 0;
			} else if (this.direction == 2) {
				facing = 4;
			} else if (this.direction == 5) {
				facing = 6;
			}
			if (allowInteract) {
				if (this.direction == 2) {
					MainCanvas.sendMessage("#13");
				} else if (this.direction == 5) {
					MainCanvas.sendMessage("#16");
				} else if (this.direction == 1) {
					MainCanvas.sendMessage("#7");
				} else if (this.direction == 6) {
					MainCanvas.sendMessage("#10");
				}
			}
			if (!walkOnTurn || !allowInteract) {
				return;
			}
		}
		// tileData holds four bytes per tile, and gridIndex is the fourth byte of the current
		// tile. For mapWidth 20 at tile (3, 2): (2*20+3)*4+3 = 175, the left neighbour is 171 and
		// the tile above is 175-80 = 95.
		int gridIndex = ((tileY * map.mapWidth + tileX) << 2) + 3;
		int target;
		// A hotspot above 2000 that is not a multiple of 10 ends the move: one "t l" message
		// unless already paused, and 60 loading ticks. For 4000-19999 the cache value is also
		// cleared, and if no message is queued a map tip chosen by frameCounter % count starts
		// just above the screen.
		if (allowInteract && (target = map.hotspotAt(x, y, this.direction)) > 2000 && target % 10 != 0) {
			if (!MainCanvas.paused) {
				MainCanvas.paused = true;
				MainCanvas.sendMessage(new StringBuffer().append("t l ").append(target).toString());
			}
			MainCanvas.loadingTicks = 60;
			if (target >= 4000 && target < 20000) {
				MainCanvas.cacheValue = null;
				MainCanvas.cacheKey = null;
				int count;
				if ((count = MainCanvas.instance.mapTips.size()) > 0 && MainCanvas.sceneController.messageQueue.size() == 0) {
					String raw = (String) MainCanvas.instance.mapTips.elementAt(MainCanvas.frameCounter % count);
					MenuItem info = new MenuItem();
					info.layout(raw, 0, 1000, '9', '9');
					MainCanvas.sceneController.currentMessage = info;
					MainCanvas.sceneController.messageX = 0;
					MainCanvas.sceneController.messageY = -info.height;
					MainCanvas.sceneController.messagePhase = 0;
				}
			}
			return;
		}
		// Each direction first checks the map edge and a blocking interaction, then the
		// neighbour's entry bit (4 left, 2 right, 8 above, 1 below). If that fails, bits 16 and 32
		// on the current tile try a step along the other axis toward its lower or higher side,
		// each with its own packet.
		String packet = null;
		if (this.direction == 2) {
			if (tileX == 0) {
				return;
			}
			if (allowInteract && map.checkInteract(x - 2, y)) {
				return;
			}
			if ((map.tileData[gridIndex - 4] & 4) > 0) {
				destX -= 2;
				packet = "#3";
			}
			if (packet == null && (map.tileData[gridIndex] & 16) > 0) {
				if (tileY > 0) {
					if ((map.tileData[gridIndex - (map.mapWidth << 2)] & 8) > 0) {
						destY -= 2;
						packet = "#11";
					}
				}
			}
			if (packet == null && (map.tileData[gridIndex] & 32) > 0) {
				if (tileY < map.mapHeight - 1 && (map.tileData[gridIndex + (map.mapWidth << 2)] & 1) > 0) {
					destY += 2;
					packet = "#12";
				}
			}
		} else if (this.direction == 5) {
			if (tileX == map.mapWidth - 1) {
				return;
			}
			if (allowInteract && map.checkInteract(x + 2, y)) {
				return;
			}
			if ((map.tileData[gridIndex + 4] & 2) > 0) {
				destX += 2;
				packet = "#4";
			}
			if (packet == null && (map.tileData[gridIndex] & 16) > 0) {
				if (tileY > 0) {
					if ((map.tileData[gridIndex - (map.mapWidth << 2)] & 8) > 0) {
						destY -= 2;
						packet = "#14";
					}
				}
			}
			if (packet == null && (map.tileData[gridIndex] & 32) > 0) {
				if (tileY < map.mapHeight - 1 && (map.tileData[gridIndex + (map.mapWidth << 2)] & 1) > 0) {
					destY += 2;
					packet = "#15";
				}
			}
		} else if (this.direction == 1) {
			if (tileY == 0) {
				return;
			}
			if (allowInteract && map.checkInteract(x, y - 2)) {
				return;
			}
			if ((map.tileData[gridIndex - (map.mapWidth << 2)] & 8) > 0) {
				destY -= 2;
				packet = "#1";
			}
			if (packet == null && (map.tileData[gridIndex] & 16) > 0) {
				if (tileX > 0 && (map.tileData[gridIndex - 4] & 4) > 0) {
					destX -= 2;
					packet = "#5";
				}
			}
			if (packet == null && (map.tileData[gridIndex] & 32) > 0) {
				if (tileX < map.mapWidth - 1 && (map.tileData[gridIndex + 4] & 2) > 0) {
					destX += 2;
					packet = "#6";
				}
			}
		} else if (this.direction == 6) {
			if (tileY == map.mapHeight - 1) {
				return;
			}
			if (allowInteract && map.checkInteract(x, y + 2)) {
				return;
			}
			if ((map.tileData[gridIndex + (map.mapWidth << 2)] & 1) > 0) {
				destY += 2;
				packet = "#2";
			}
			if (packet == null && (map.tileData[gridIndex] & 16) > 0) {
				if (tileX > 0 && (map.tileData[gridIndex - 4] & 4) > 0) {
					destX -= 2;
					packet = "#8";
				}
			}
			if (packet == null && (map.tileData[gridIndex] & 32) > 0) {
				if (tileX < map.mapWidth - 1 && (map.tileData[gridIndex + 4] & 2) > 0) {
					destX += 2;
					packet = "#9";
				}
			}
		}
		// An encounter needs encounterOdds > 0, more than killCycle frames since the last one and
		// a random remainder of 0. The cooldown restarts even when a positive loadingTicks
		// suppresses the "kill" message.
		if (allowInteract) {
			if (packet != null && !silent) {
				MainCanvas.sendMessage(packet);
			}
			if (map.encounterOdds > 0 && MainCanvas.frameCounter - MapScreen.lastKillTick > MapScreen.killCycle
					&& MainCanvas.random.nextInt() % map.encounterOdds == 0 && !silent) {
				MapScreen.lastKillTick = MainCanvas.frameCounter;
				if (MainCanvas.loadingTicks < 0) {
					MainCanvas.sendMessage("kill");
				}
			}
		}
	}

	/**
	 * Maps a command digit by value % 4: 1 and 5 give 1, 2 and 6 give 6, 3 and 7 give 2, and 4 and
	 * 8 give 5.
	 */
	private static int directionForIndex(int value) {
		if (value % 4 == 1) {
			return 1;
		}
		if (value % 4 == 2) {
			return 6;
		}
		if (value % 4 == 3) {
			return 2;
		}
		return 5;
	}

	/**
	 * 建立会话浮动窗口文字
	 */
	final String buildMenuText() {
		// Without npcMenu, a line from the shared chatLines is picked by frameCounter % size, or a
		// fixed reply when none are loaded. Sprite and first-name markup replaces the first '>' of
		// that line.
		if (npcMenu == null) {
			String chatLine;
			if (chatLines == null) {
				chatLine = "<pmg>我正在思考问题，你去找别人吧。";
			} else if (chatLines.size() == 0) {
				chatLine = "<pmg>我正在思考问题，你去找别人吧。";
			} else {
				chatLine = (String) chatLines.elementAt(MainCanvas.frameCounter % chatLines.size());
			}
			int markerIdx = chatLine.indexOf(">");
			StringBuffer sb;
			(sb = new StringBuffer()).append(chatLine.substring(0, markerIdx));
			sb.append(new StringBuffer().append("(t:l)(w)>{.").append(spriteName).append("|32}")
					.append(names[0]).append("\u001d").toString());
			sb.append(chatLine.substring(markerIdx + 1));
			System.out.println(new StringBuffer().append("sb ").append(sb.toString()).toString());
			return sb.toString();
		}
		// Markup starting with "<pmg" passes through unchanged, and anything starting with "x"
		// collapses to "x".
		if (npcMenu.startsWith("<pmg")) {
			return npcMenu;
		}
		if (npcMenu.startsWith("x")) {
			return "x";
		}
		StringBuffer sb;
		(sb = new StringBuffer("<menu(g:a)>{.")).append(spriteName);
		sb.append("|32}");
		sb.append(names[0]);
		int separatorIdx;
		// Letters before the first ';' (or in the whole string) must be 'a'-'r', or the menu
		// becomes null. Each becomes an "[npc id letter]" entry labelled from getSecondaryRecord,
		// or from actionNames[letter - 97] when that is null or empty.
		if ((separatorIdx = npcMenu.indexOf(";")) < 0) {
			separatorIdx = npcMenu.length();
		}
		char letter;
		for (int i = 0; i < separatorIdx; ++i) {
			if ((letter = npcMenu.charAt(i)) < 97 || letter >= 115) {
				return null;
			}
			sb.append("|[npc ");
			sb.append(id);
			sb.append(" ");
			sb.append(letter);
			sb.append("]");
			String prompt;
			if ((prompt = MainCanvas.getSecondaryRecord(new StringBuffer().append("").append(letter).toString())) == null
					|| prompt.equals("")) {
				prompt = MainCanvas.actionNames[letter - 97];
			}
			sb.append(prompt);
		}
		// After the ';' come "[tag]label" entries separated by ";[", and a ';' not followed by '['
		// stays in the label. For "ab;[buy]Buy;[sell]Sell" the loop adds "[npc id buy]Buy" then
		// "[npc id sell]Sell", stopping when indexOf returns -1.
		if (separatorIdx < npcMenu.length()) {
			int closeIdx = 0;
			while (separatorIdx >= 0) {
				int openIdx = npcMenu.indexOf("[", separatorIdx);
				closeIdx = npcMenu.indexOf("]", separatorIdx);
				separatorIdx = npcMenu.indexOf(";", separatorIdx + 1);
				while (!npcMenu.startsWith(";[", separatorIdx) && separatorIdx > 0) {
					separatorIdx = npcMenu.indexOf(";", separatorIdx + 1);
				}
				String menuTag;
				// A tag starting with '~' loses the '~' and is emitted as "[~npc".
				if ((menuTag = npcMenu.substring(openIdx + 1, closeIdx)).charAt(0) == '~') {
					sb.append("|[~npc ");
					menuTag = menuTag.substring(1);
				} else {
					sb.append("|[npc ");
				}
				sb.append(id);
				sb.append(" ");
				sb.append(menuTag);
				sb.append("]");
				if (separatorIdx > 0) {
					sb.append(npcMenu.substring(closeIdx + 1, separatorIdx));
				} else {
					sb.append(npcMenu.substring(closeIdx + 1));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * personId 1000 or more gets one name slot, others two; tokens beyond that count are ignored.
	 */
	public final void setNames(String nameStr, int personId) {
		int count = 2;
		if (personId >= 1000) {
			count = 1;
		}
		int sepIdx;
		if ((sepIdx = nameStr.indexOf("\u001f")) != -1) {
			parseBubble(nameStr.substring(sepIdx + 1));
			nameStr = nameStr.substring(0, sepIdx);
		} else {
			bubbleLines = null;
		}
		names = new String[count];
		nameColors = new int[count];
		nameWidths = new int[count];
		int i = 0;
		MainCanvas.instance.setInput(nameStr, 0, "\u001d");
		String segment;
		while ((segment = MainCanvas.instance.readToken()) != null) {
			names[i] = segment;
			int hexIdx;
			if ((hexIdx = segment.indexOf("\u001e")) > 0) {
				names[i] = segment.substring(0, hexIdx);
				nameColors[i] = Integer.parseInt(segment.substring(hexIdx + 1), 16);
			} else {
				nameColors[i] = 16777215;
			}
			nameWidths[i] = MainCanvas.font.stringWidth(names[i]);
			if (++i >= count) {
				break;
			}
		}
	}

	/**
	 * 从第 10 个字符起解析发言列表 (该处须为 '<')
	 */
	public static void setChatLines(String raw) {
		if (chatLines == null) {
			chatLines = new Vector();
		}
		chatLines.removeAllElements();
		if (raw.charAt(10) != '<') {
			return;
		}
		MainCanvas.instance.setInput(raw, 10, "\u001f");
		String segment;
		while ((segment = MainCanvas.instance.readToken()) != null) {
			chatLines.addElement(segment);
		}
	}

	/**
	 * Lays out at most two locked MenuItem lines of width wideCharWidth << 2. Each layout call
	 * returns where the next line starts, so text that fits in one line leaves the second slot
	 * null.
	 */
	public final void parseBubble(String raw) {
		this.bubbleLines = new MenuItem[2];
		int line = 0;
		for (int i = 0; i < raw.length() && line < 2; i = bubbleLines[line++].layout(raw, i,
				MainCanvas.wideCharWidth << 2, ';', 'u')) {
			(bubbleLines[line] = new MenuItem()).locked = true;
		}
	}
}
