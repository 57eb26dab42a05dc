/*
 * Runs the turn-based battle screen. Server lines reach handleEvents, which passes each one to
 * handleCommand; that either changes menu and target state directly or parses an "act" line into a
 * timed ScriptCommand queued in actions. Each paint call draws the background and creatures,
 * advances every queued action whose start frame has come, drops the finished ones, and updates
 * the floating effects. It then draws the bars, speech bubbles, menu and countdown. Key and
 * pointer input move a five-slot command menu and then a target cursor over the creatures, and the
 * choice is sent through MainCanvas.sendMessage. The creature list, grid geometry and script cache
 * are static, so findCreature, gridToScreen and drawScript need no instance, and the cache
 * outlives one battle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final public class BattleScreen implements ChatHandler {
	/**
	 * Cycled by the star key through 0, 1 and 2: 0 draws no label over creatures, 1 their first
	 * name, 2 their status text; being static, the choice carries over to the next battle.
	 */
	private static byte         		displayMode 	= 0;
	/**
	 * Flat list of name/script pairs, with the name at an even index and its script at the next
	 * odd one; handleCommand caps it at 40 entries (20 pairs) and moves a recalled pair to the
	 * end, so the oldest-used pair sits at index 0.
	 */
	static Vector              			scriptCache 	= new Vector(40);
	/**
	 * One row per menu slot 0-4; paint shows the first label normally and the last one in pet
	 * mode, so single-label rows read the same in both modes.
	 */
	private String[][] menuLabels = {{"普通攻击", "宠物攻击"}, {"使用技能", "宠物技能"}, {"使用物品"}, {"进入自动战斗"},
	  {"逃跑"}};
	static boolean starMode=false;
	public BattleScreen() {
		MainCanvas.sceneController.messageX = 0;
		screenWidth = MainCanvas.screenWidth;
		screenHeight = MainCanvas.screenHeight;
		// The screen is split into a 22 by 26 grid; cell sizes are floor-divided and the leftover
		// pixels are split evenly as a margin, e.g. width 240 gives cellWidth 10 and gridX
		// (240-220)>>1 = 10.
		cellWidth = screenWidth / 22;
		cellHeight = screenHeight / 26;
		// Shift binds more loosely than minus, so this is (screenWidth - cellWidth*22) >> 1, half
		// the leftover width.
		gridX = screenWidth - cellWidth * 22 >> 1;
		gridY = screenHeight - cellHeight * 26 >> 1;
		// Clears any screen shake left from the previous scene; "<r>quake" and action 'q' set it
		// again.
		MainCanvas.shakeFrames = -1;
		MainCanvas.shakeDelay = -1;
		MainCanvas.shakeX = 0;
		MainCanvas.shakeY = 0;
		// Matching "<pmg" events are blanked in place rather than removed, so the loop indexes
		// stay valid while it walks the vector.
		for (int i = 0; i < MainCanvas.pendingEvents.size(); i++) {
			String event;
			if ((event = (String) MainCanvas.pendingEvents.elementAt(i)).startsWith("<pmg")) {
                    MainCanvas.pendingEvents.setElementAt("", i);
			}
		}
		// creatures is static, so this drops the previous battle's creatures for every user of
		// findCreature and gridToScreen.
		creatures = new Vector();
		actions = new Vector();
		effects = new Vector();
		// -1 means no target selection is open; clearTargets and the paint code both rely on this
		// value.
		targetMode = -1;
		autoImage = MainCanvas.loadImage("auto");
		// Starts the battle with an empty screen stack and no waiting state in the scene
		// controller.
		MainCanvas.sceneController.screenStack.removeAllElements();
		MainCanvas.sceneController.waiting = false;
	}

	/**
	 * Every path returns -1000; a -1000 key passed in is ignored.
	 */
	public final int handleKey(int key) {
		if (key == -1000) {
			return -1000;
		}
		// The star key works in any state, even during auto fight or target selection.
		if (key == Canvas.KEY_STAR) {
			displayMode = (byte) ((displayMode + 1) % 3);
			return -1000;
		}
		// Digits 1, 3 and 7 are forwarded to the server whatever the menu state, and digit 9
		// toggles auto fight; every other key only acts when the menu or target selection is open
		// and auto fight was off when this call began.
		var digit = key - Canvas.KEY_NUM0;
		var action = key == -1000 ? -1000 : MainCanvas.instance.getGameAction(key);
		var auto = MainCanvas.autoFight;
		if (digit == 1 || digit == 3 || digit == 7) {
			MainCanvas.sendMessage("\034f"+String.valueOf(digit));
		} else if (digit == 9) {
			MainCanvas.sendMessage("f9");
			// The flag flips locally at once and a notice is shown; the server's "<r>auto" reply
			// sets it again in handleCommand.
			MainCanvas.autoFight = !MainCanvas.autoFight;
			MainCanvas.sceneController.handleMessage("<msg>正在"+ (MainCanvas.autoFight ? "打开" : "关闭")
					+ "自动战斗，请等待");
			// Leaving auto fight hides the menu and the HP/MP bars until the server sends
			// "<r>fight" or "<r>fmenu".
			if (!MainCanvas.autoFight) {
				menuCursor = -1;
				commandPhase = false;
			}
		} else if (menuCursor >= 0&&!auto) {
			// Slots wrap around: left from 0 goes to 4, and right from 4 goes to 0.
			if (action == Canvas.LEFT) {
				menuCursor--;
				if (menuCursor < 0) {
					menuCursor = 4;
				}
			} else if (action == Canvas.RIGHT) {
				menuCursor++;
				if (menuCursor > 4) {
					menuCursor = 0;
				}
        } else if (action == Canvas.FIRE|| key == -6) {
            // Pet menu: slot 0 picks an enemy for "peta", slots 1 and 2 open the pet skill and
            // item lists, slot 3 sends "~f9" and slot 4 sends "pete"; every slot closes the menu
            // at the end.
            if (petMode) {
                if (menuCursor == 0) {
                    // Mode 1 accepts only living side-1 creatures; with targetIndex 0, the forward
                    // search in selectTarget checks index 1 first and wraps, so index 0 is checked
                    // last.
                    targetMode = 1;
                    commandPhase = true;
                    targetIndex = 0;
                    commandPrefix = "peta ";
				    selectTarget(targetMode, true);
                } else if (menuCursor == 2) {
                    if (itemMenu == null) {
					MainCanvas.sceneController.parseInfoPanel("<pmg(g:z)>" + "你查看了行囊，"
                                + "却发现里面没有什么好用的东西。");
                    } else if(MainCanvas.getSecondaryRecord(itemMenu)!=null){
                        MainCanvas.sceneController.parseListPanel(MainCanvas.getSecondaryRecord(itemMenu), true);
                    } else {
					MainCanvas.sceneController.parseListPanel(itemMenu, true);
                    }
                    menuCursor = -1;
                } else if (menuCursor == 1) {
                    if (petSkillMenu == null) {
					MainCanvas.sceneController.parseInfoPanel("<pmg(g:z)>" + "你的宠物还没有学会任何技能。");
                    } else if(MainCanvas.getSecondaryRecord(petSkillMenu)!=null){
                        MainCanvas.sceneController.parseListPanel(MainCanvas.getSecondaryRecord(petSkillMenu), true);
                } else {
					MainCanvas.sceneController.parseListPanel(petSkillMenu, true);
				}
                } else if (menuCursor == 4)
                    MainCanvas.sendMessage("pete");
                  else  if (menuCursor == 3)
                         MainCanvas.sendMessage("~f9");
                menuCursor = -1;
            } else {
                // Player menu: attack selects an enemy for "attack", slots 1 and 2 open the skill
                // and item lists, slot 3 sends "~f9" and slot 4 sends "escape".
                if (menuCursor == 0) {
                    targetMode = 1;
                    commandPhase = true;
                    targetIndex = 0;
                    commandPrefix = "attack ";
				    selectTarget(targetMode, true);
	                menuCursor = -1;
                } else if (menuCursor == 2) {
                    if (itemMenu == null) {
					MainCanvas.sceneController.parseInfoPanel("<pmg(g:z)>" + "你查看了行囊，"
						+ "却发现里面没有什么好用的东西。");
                    } else {
					MainCanvas.sceneController.parseListPanel(itemMenu, true);
				}
                    menuCursor = -1;
                } else  if (menuCursor == 1) {
                    if (skillMenu == null) {
					MainCanvas.sceneController.parseInfoPanel("<pmg(g:z)>你当前没有可用的战斗技能。");
                    } else if(MainCanvas.getSecondaryRecord(skillMenu)!=null){
                        MainCanvas.sceneController.parseListPanel(MainCanvas.getSecondaryRecord(skillMenu), true);
                } else {
					MainCanvas.sceneController.parseListPanel(skillMenu, true);
				}
                    menuCursor = -1;
                } else  if (menuCursor == 4) {
                    // After escaping, toggleMenuMode either ends pet mode or, if a pet is owned,
                    // opens the pet menu at slot 0.
                    MainCanvas.sendMessage("escape");
                    toggleMenuMode();
                } else  if (menuCursor == 3)
                      MainCanvas.sendMessage("~f9");
            }
            // After any confirmed slot, "<r>fmenu" is recorded on the command stack; the back key
            // in target mode later puts the stack's top back into pendingEvents.
            MainCanvas.updateCommandStack("<r>fmenu", 'a');
			}
		} else if (targetMode >= 0&&!auto) {
			if (action == Canvas.FIRE|| key == -6) {
				// Sends the prefix plus the creature id, e.g. prefix "attack " and id 12 give
				// "attack 12".
				var target = (GameChannel) creatures.elementAt(targetIndex);
				MainCanvas.sendMessage(commandPrefix + target.id);
				// Closing the selection first and then calling toggleMenuMode means that, with a
				// pet, the player's choice is followed by the pet menu, and a pet choice returns
				// to player mode.
				clearTargets();
				commandPhase = false;
				MainCanvas.commandStack.removeAllElements();
				toggleMenuMode();
			} else if (action == Canvas.UP) {
				// UP searches backwards and DOWN forwards through the creatures that match the
				// current mode.
				selectTarget(targetMode, false);
			} else if (action == Canvas.DOWN) {
				selectTarget(targetMode, true);
			} else if (key == -7) {
				commandPhase = false;
                clearTargets();
				// Back (-7, the right-button code) cancels the target choice and re-queues the
				// last recorded command, which was "<r>fmenu" after a menu slot.
				MainCanvas.pendingEvents.addElement(MainCanvas.commandStack.peek());
				commandPrefix = "";
            }
        }
		return -1000;
    }

	/**
	 * Every path returns null. A non-null array is a fresh tap; null with a held pointer is
	 * checked for a long press on a menu slot.
	 */
	public final int[] handlePointer(int[] points) {
		if (points != null) {
			if (MainCanvas.isInLeftButton(points)) {
				handleKey(-6);
				return null;
			}
			if (MainCanvas.isInRightButton(points)) {
				handleKey(-7);
				return null;
			}
			if (menuCursor != -1) {
				// Mirrors drawMenu's layout: the menu starts at screenWidth/2-86 and its slots sit
				// 3 px in, 34 px apart, e.g. slot 2 spans left+68 to left+102.
				var left = screenWidth / 2 - 86 + 3;
				var top = MainCanvas.screenHeight * 3 / 4;
				for (var slot = 0; slot < 5; slot++) {
					if (MainCanvas.isInRect(points, left + slot * 34, top, 34, 34)) {
						// The first tap on a slot selects it; a second tap on the already selected
						// slot confirms it like the left button.
						if (menuCursor != slot) {
							menuCursor = (byte) slot;
						} else {
							handleKey(-6);
						}
						return null;
					}
				}
			}
			// Each creature's hit box is its sprite's size, centred on tileX+8 and ending at
			// tileY; sprite "54" is the fallback when the creature's image is missing.
			if (targetMode >= 0&&!MainCanvas.autoFight) {
				EmojiSprite sprite = null;
				for (var index = 0; index < creatures.size(); index++) {
					var creature = (GameChannel) creatures.elementAt(index);
					if (creature.spriteName != null)
                     sprite = GameChannel.getImage(creature.spriteName);
                    if (sprite == null) sprite = GameChannel.getImage("54");
                    if (MainCanvas.isInRect(points, creature.tileX + 8 - sprite.width / 2, creature.tileY
								- sprite.height, sprite.width, sprite.height)) {
						System.out.println("point a person");
						// Only creatures that fit the current mode react; the first tap moves the
						// highlight, and a tap on the highlighted one confirms.
						if (matchesTarget(targetMode, creature)) {
							if (targetIndex != index) {
								((GameChannel) creatures.elementAt(targetIndex)).targeted = false;
								targetIndex = (byte) index;
								creature.targeted = true;
							} else {
								handleKey(-6);
							}
							return null;
						}
					}
				}
            }
			// This rectangle matches where paint draws the auto-fight banner; '9' minus KEY_NUM0
			// ('0') is digit 9, which toggles auto fight.
			if (MainCanvas.autoFight&&MainCanvas.isInRect(points, MainCanvas.screenWidth / 2-52, MainCanvas.fontHeight, 104, 13)) {
				handleKey('9');
				return null;
            }
			if (MainCanvas.handleMenuTap(this)) {
				return null;
			}
		} else if (MainCanvas.pointerHeldPos != null&&menuCursor!=-1) {
			var left = screenWidth / 2 - 86 + 3;
			var top = MainCanvas.screenHeight * 3 / 4;
			for (var slot = 0; slot < 5; slot++) {
				if (MainCanvas.isInRect(MainCanvas.pointerHeldPos, left + slot * 34, top, 34, 34)) {
					if (MainCanvas.holdTicks > 7) {
						handleKey(-6);
						MainCanvas.pointerHeldPos = null;
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Commands are handled in order. Any nonzero result removes the entry, except -2, and the
	 * index stays put because the next entry slides into its slot. Result 0 (array entries or
	 * unknown lines) leaves the entry and moves on. A negative result stops the walk and is
	 * returned; -2 comes from a scene switch and leaves its line in the vector.
	 */
	public final byte handleEvents(final Vector commands) {
		byte result = 0;
		int index = 0;
		Object item = null;
		while (index < commands.size()) {
			item = commands.elementAt(index);
			result = 0;
			if (!item.getClass().isArray()) {
				result = handleCommand((String) item);
			}
			if (result != 0) {
				if (commands.size() > index&&result != -2) {
					commands.removeElementAt(index);
				}
				if (result < 0) {
					return result;
				}
			} else {
				index++;
			}
		}
		return 0;
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// transitionTimer is set to 6 when a round ends; it counts down one per frame, and at 0
		// the menu opens with a 25 countdown, then -1 stops it. It is frozen during auto fight.
		if (transitionTimer > 0&&!MainCanvas.autoFight) {
			transitionTimer--;
			if (transitionTimer == 0) {
				menuCursor = 0;
				commandCountdown = 25;
				commandPhase = true;
				transitionTimer = -1;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Anchor 20 is TOP|LEFT in Graphics.
		graphics.drawImage(background, 0, 0, 20);
		// Taken before the action loop so the results array and the removal pass below cover the
		// same entries.
		int actionCount = actions.size();
		for (int j = 0; j < creatures.size(); j++) {
			var creature = (GameChannel) creatures.elementAt(j);
			int x = creature.x;
			int y = creature.y;
			// A creature hidden by a script's '%' or '!' is skipped only on this frame, because
			// visibility is reset to true right after this loop.
			if (creature.visible) {
				String label = "";
				if (displayMode == 1) {
					label = (creature.names)[0];
				} else if (displayMode == 2) {
					label = creature.statusText;
				}
				// Label is drawn twice, first in black one pixel down and right as a shadow, then
				// in its colour.
				graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				graphics.setColor(0);
				graphics.drawString(label, x + 8 + 1, creature.y - creature.height - MainCanvas.fontHeight+1,
					Graphics.HCENTER | Graphics.TOP);
				if (displayMode == 1) {
					graphics.setColor((creature.nameColors)[0]);
				} else if (displayMode == 2) {
					graphics.setColor(creature.statusColor);
				}
				graphics.drawString(label, x + 8, creature.y - creature.height - MainCanvas.fontHeight,
					Graphics.HCENTER | Graphics.TOP);
				EmojiSprite sprite = null;
				if (creature.spriteName != null) {
					sprite = GameChannel.getImage(creature.spriteName);
				}
				// Without a sprite, the fallen icon, target arrow and name are skipped too.
				if (sprite == null) continue;
				else {
					sprite.drawForState(graphics, creature, x, y, MainCanvas.frameCounter);
				}
				if (creature.fallen) {
					MainCanvas.instance.drawIcon(graphics, x, y-16, 32);
				}
				// The arrow sits 20 px to the side given by facingSide and half the sprite height
				// above the feet, with icon 40 or 41 chosen from side and facingSide.
				if (creature.facingSide == 1) {
					x += 20;
				} else {
					x -= 20;
				}
				y -= creature.height / 2;
				if (creature.targeted) {
					y -= 2;
					if (creature.side == 0) {
						if (creature.facingSide == 1) {
							MainCanvas.instance.drawIcon(graphics, x + 10, y, 40);
                        } else {
							MainCanvas.instance.drawIcon(graphics, x + 10, y, 41);
                        }
                    } else {
                        if (creature.facingSide == 0) {
							MainCanvas.instance.drawIcon(graphics, x, y, 41);
                        } else {
							MainCanvas.instance.drawIcon(graphics, x, y, 40);
						}
                    }
                }
				// A targeted creature always shows its name, whatever displayMode is.
				if (creature.targeted) {
					int nameX = creature.x + 8;
					int nameY = creature.y - creature.height - MainCanvas.fontHeight;
					MainCanvas.drawText(graphics, nameX + 1, nameY + 1, (creature.names)[0],
								0, Graphics.HCENTER | Graphics.TOP);
					MainCanvas.drawText(graphics, nameX, nameY, (creature.names)[0], (creature.nameColors)[0],
								Graphics.HCENTER | Graphics.TOP);
				}
            }
        }
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// Resets visibility after drawing; any drawScript call below can hide creatures again for
		// the next frame.
		for (int j = 0; j < creatures.size(); j++) {
			var creature = (GameChannel) creatures.elementAt(j);
			creature.visible = true;
        }
		// One result per queued action: 0 keeps it, and any nonzero value removes it in the
		// reverse pass after the loop.
		var results = new byte[actionCount];
		for (int j = 0; j < actionCount; j++) {
			byte result = 0;
			GameChannel creature = null;
			ScriptCommand command = (ScriptCommand) actions.elementAt(j);
			// An action waits until frameCounter reaches its time (parse frame plus the delay
			// token); elapsed counts frames since then.
			if (MainCanvas.frameCounter >= command.time) {
				int elapsed = MainCanvas.frameCounter - command.time;
				// Action '0' (a hit or cast in place): the creature lunges 8 px for two frames,
				// then from elapsed 4 sits 16 px from its home toward facingSide. The damage,
				// speech and text helpers null their fields after use, so each appears once even
				// though this branch runs every frame.
				if (command.code == '0') {
					creature = findCreature(command.creatureId);
					if (elapsed < 2) {
						if (creature.facingSide == 1) {
							creature.x -= 8;
                        } else {
							creature.x += 8;
                        }
                    }
					if (command.damage != null) {
						addDamageEffect(creature, command);
					}
					if (command.speech != null) {
						addSpeechEffect(creature, command);
					}
					if (command.text != null) {
						addSideBanner(creature, command);
					}
					if (elapsed >= 4) {
						// Precedence gives ((facingSide*2)-1) << 4: +16 for facingSide 1 and -16
						// for 0.
						creature.x = creature.tileX
								+ ((creature.facingSide << 1) - 1 << 4);
						creature.y = creature.tileY;
					}
					// With a script the action ends once drawScript reports every stage done;
					// without one it ends after two frames.
					if (command.script != null) {
						if (drawScript(graphics, command, creature.x,
								creature.y, creature.x, creature.y, command.time,
								MainCanvas.frameCounter) > 0) {
							result = 1;
						} else {
							result = 0;
						}
					} else if (elapsed >= 2) {
						result = 1;
					} else {
						result = 0;
					}
				} else if (command.code == '1') {
					creature = findCreature(command.creatureId);
					GameChannel target = findCreature(command.targetId);
					if (elapsed < 4) {
						creature.x += (target.x - creature.x) / 4;
						creature.y += (target.y - creature.y) / 4;
                    } else {
                        if (creature.side == 0) {
							creature.x = target.x - 4;
                        } else {
							creature.x = target.x + 4;
                        }
						creature.y = target.y;
					}
					if (command.text != null) {
						addCenterBanner(creature, command);
					}
					if (elapsed > 4) {
						// side*-2+1 << 4 gives +16 for side 0 and -16 for side 1.
						creature.x = creature.tileX
								+ (creature.side
										* -2
										+ 1 << 4);
						creature.y = creature.tileY;
						result = 1;
					} else {
						result = 0;
					}
                } else if (command.code == '2') {
					creature = findCreature(command.creatureId);
					if (command.text != null) {
						addSideBanner(creature, command);
					}
					if (elapsed > 2) {
						if (command.damage != null) {
							addDamageEffect(creature, command);
						}
					}
					if (command.speech != null) {
						addSpeechEffect(creature, command);
					}
					if (drawScript(graphics, command, creature.x,
							creature.y, creature.x, creature.y, command.time,
							MainCanvas.frameCounter) > 0) {
						result = 1;
					} else {
						result = 0;
					}
				} else if (command.code == '3') {
					creature = findCreature(command.creatureId);
					int fromX = creature.x;
					int fromY = creature.y;
					int toX = 0;
					int toY = 0;
					GameChannel target = null;
					if (command.targetId == -1) {
						if (creature.side == 0) {
							toX = 32;
                        } else {
							toX = screenWidth - 32;
						}
						// Both start and end y are forced to mid-screen, so edge shots fly level.
						toY = fromY = (screenHeight / 2);
                    } else if (command.targetId == 0) {
                        if (creature.side == 0) {
							toX = screenWidth - 32;
                        } else {
							toX = 32;
                        }
						toY = fromY = (screenHeight / 2);
					} else {
						target = findCreature(command.targetId);
						toX = target.x;
						toY = target.y;
					}
					if (command.text != null) {
						addCenterBanner(creature, command);
					}
					if (drawScript(graphics, command, fromX, fromY, toX, toY,
							command.time, MainCanvas.frameCounter) > 0) {
						result = 1;
					} else {
						result = 0;
					}
				} else if (command.code == '4') {
					creature = findCreature(command.creatureId);
					creature.fallen = true;
					result = 1;
				} else if (command.code == '5') {
					creature = findCreature(command.creatureId);
					creature.fallen = false;
					result = 1;
				} else if (command.code == '6') {
					creature = findCreature(command.creatureId);
					if (creature != null) {
						creature.x = creature.tileX
								+ 16
								* ((creature.side << 1) - 1);
					}
					result = 1;
                } else if (command.code == '7') {
					var effect = new Effect();
					effect.text = command.text;
					effect.measure();
					effect.x = screenWidth / 2 - (effect.width) / 2;
					effect.endX = effect.x;
					effect.y = screenHeight / 4;
					effect.endY = effect.y;
					effect.motion = 0;
					effect.duration = command.duration;
					effects.addElement(effect);
					command.text = null;
					result = 1;
                } else if (command.code == '8') {
                    MainCanvas.pendingEvents.addElement(command.text);
                    command.text = null;
                    result = 1;
                } else if (command.code == '9') {
                    int size = creatures.size();
                    for (int k = 0; k < size; k++) {
						var member = (GameChannel) creatures.elementAt(k);
						member.x = member.tileX;
						member.y = member.tileY;
                    }
                    if (!fightEnded) {
                        transitionTimer = 6;
                        commandPhase = true;
                    }
                    StringBuffer buffer = new StringBuffer("eft ");
                    for (int k = 0; k < scriptCache.size(); k += 2) {
						buffer.append((String) scriptCache
								.elementAt(k)+",");
                    }
                    MainCanvas.sendMessage(buffer.toString());
                    result = 2;
                } else if (command.code == 'a') {
                    int columns = MainCanvas.screenWidth / command.cellSize;
                    int rows = MainCanvas.screenHeight / command.cellSize;
                    int left = MainCanvas.screenWidth - columns * command.cellSize >> 1;
                    int top = MainCanvas.screenHeight - rows * command.cellSize
                      >> 1;
					int drawn = 0;
					for (int column = 0; column < columns; column++) {
						for (int row = 0; row < rows; row++) {
							// All tiles share one time and frame, so they report the same state;
							// OR-ing them is enough to tell when the script has finished.
							drawn |= drawScript(graphics, command, left
									+ column * command.cellSize, top + row
									* command.cellSize + command.cellSize, left + column
									* command.cellSize, top + row * command.cellSize
									+ command.cellSize, command.time,
									MainCanvas.frameCounter);
						}
					}
					if (drawn > 0) {
						result = 1;
                    } else {
						result = 0;
                    }
				} else if (command.code == 'b') {
                    if (MainCanvas.frameCounter == command.time) {
						int[] position = gridToScreen(command.column,
								command.row);
						command.column = position[0];
						command.row = position[1];
                    }
                    if (drawScript(graphics, command,
						        command.column, command.row, command.column,
							    command.row, command.time,
							    MainCanvas.frameCounter) > 0) {
						result = 1;
                    } else {
						result = 0;
					}
                } else if (command.code == 'c') {
					result = 1;
				} else if (command.code == 's') {
					int[] position = gridToScreen(command.column,
							command.row);
					int centerX = position[0];
					int centerY = position[1];
					var effect = new Effect();
					effect.text = command.text;
					effect.measure();
					effect.x = centerX - (effect.width >> 1);
					effect.y = centerY - (MainCanvas.fontHeight >> 1);
					effect.endX = effect.x;
					effect.endY = effect.y;
					effect.motion = 0;
					effect.duration = 4;
					effects.addElement(effect);
					command.text = null;
					result = 1;
				} else if (command.code == 'z') {
					creature = findCreature(command.creatureId);
					int separator;
					if ((separator = command.text.indexOf("\u001e")) > 0) {
						creature.statusText = command.text.substring(0, separator);
						creature.statusColor = Integer.parseInt(
								command.text.substring(separator + 1), 16);
                    } else {
						creature.statusColor = 0XFFFFFF;
						creature.statusText = command.text;
                    }
					result = 1;

				} else if (command.code == 'x') {
					creature = findCreature(command.creatureId);
					int[] position = gridToScreen(command.column,
							command.row);
					EmojiSprite sprite;
					if ((sprite = GameChannel.getImage(creature.spriteName)) != null) {
						creature.width = sprite.width;
						creature.height = sprite.height;
                    } else {
						creature.width = 0;
						creature.height = 0;
					}
					position[0] = position[0] + creature.width / 2 - 8;
                    position[1] += (creature.height +1)  / 2;
                    if (command.time == MainCanvas.frameCounter) {
						creature.stepX = (position[0] - creature.x)
								/ command.duration;
						creature.stepY = (position[1] - creature.y)
								/ command.duration;
					}
					// A letter u, d, l or r picks facing 3, 1, 5 or 7, and only when the sprite
					// exists; any other letter leaves facing unchanged, and a non-letter code is
					// parsed as the facing number.
					if ((command.facingCode.charAt(0) >= 'a')
							&&(command.facingCode.charAt(0) <= 'z')) {
						if (sprite != null) {
							switch (command.facingCode.charAt(0)) {
								case 'u':
									creature.facing = 3;
									break;
								case 'd':
									creature.facing = 1;
									break;
								case 'l':
									creature.facing = 5;
									break;
								case 'r':
									creature.facing = 7;
							}
						}
                    } else {
						creature.facing = (byte) Integer.parseInt(command.facingCode);
					}
					if (MainCanvas.frameCounter >= command.time + command.duration) {
						creature.x = position[0];
						creature.y = position[1];
						creature.facing--;
						result = 1;
                    } else {
						creature.x = creature.x + creature.stepX;
						creature.y += creature.stepY;
						result = 0;
					}
                } else if (command.code == 'r') {
					var group = new Vector();
					if (command.creatureId > -1) {
						group.addElement(findCreature(command.creatureId));
                    } else {
						group = creatures;
					}
					for (int k = 0; k < group.size(); k++) {
						var member = (GameChannel) group.elementAt(k);
						if (command.time == MainCanvas.frameCounter) {
							member.stepX = (member.tileX - member.x)
									/ command.duration;
							member.stepY = (member.tileY - member.y)
									/ command.duration;
							if (GameChannel.getImage(member.spriteName) != null) {
								member.facing ++;
							}
                    }
                    // result is overwritten for each member, so with a group the last member's
                    // state decides.
                    if (MainCanvas.frameCounter >= command.time + command.duration) {
							member.x = member.tileX;
							member.y = member.tileY;
							member.facing = (byte) member.homeFacing;
							result = 1;
                        } else {
							member.x += member.stepX;
							member.y += member.stepY;
							result = 0;
						}
					}
                } else if (command.code == 'y') {
					creature = findCreature(command.creatureId);
					if (command.damage != null) {
						addDamageEffect(creature, command);
					}
					if (command.speech != null) {
						addSpeechEffect(creature, command);
					}
					result = 0;
                } else if (command.code == 'q') {
					MainCanvas.shakeDelay = 0;
					MainCanvas.shakeFrames = command.column;
					result = 1;
                } else {
					result = 0;
                }
            } else {
				result = 0;
			}
			results[j] = result;
        }
		// Removal runs backwards so earlier indexes stay valid while entries are removed.
		for (int j = actionCount - 1; j >= 0; j--) {
			if (results[j] != 0) {
				actions.removeElementAt(j);
			}
        }
		var effectCount = effects.size();
		// Effects are updated backwards; update returning true removes the effect.
		for (int j = effectCount - 1; j >= 0; j--) {
			var effect = (Effect) effects.elementAt(j);
			if (effect.update(graphics, MainCanvas.frameCounter)) {
				effects.removeElementAt(j);
			}
        }
		for (int j = 0; j < creatures.size(); j++) {
			var creature = (GameChannel) creatures.elementAt(j);
			int x = creature.x;
			int y = creature.y;
			// Damage numbers drift up one pixel per frame as damageTicks falls from 15. Hits that
			// land while they show add up, e.g. -30 then -20 shows "-50", and the total resets
			// once the ticks run out. Positive totals get a "+" in front.
			if (creature.damageTicks > 0 ) {
				drawDamageNumbers(graphics, creature.hitX, creature.hitY+creature.damageTicks,
					(creature.damageTotal > 0 ? "+" : "") + creature.damageTotal);
				creature.damageTicks--;
            } else {
				creature.damageTotal = 0;
			}
			// HP and MP bars show only while commands are being chosen. The fill width is
			// (percent+4)/5, so 1% gives 1 px and 100% gives 20 px; facingSide 1 fills from the
			// left, others from the right, using a part of the "blood" image shifted 22 px.
			if (commandPhase == true) {
				graphics.setClip(x-1, y, 22, 7);
                graphics.drawImage(MainCanvas.getCachedImage("blood"), x - 1, y,
                  20);
                if (creature.facingSide == 1) {
					graphics.setClip(x+1, y + 1, (creature.hpPercent + 4) / 5, 2);}
                else {
					graphics.setClip(x + (20 - (creature.hpPercent + 4) / 5), y + 1, (creature.hpPercent + 4) / 5, 2);
                }
			  graphics.drawImage(MainCanvas.getCachedImage("blood"), x - 22, y, 20);
				graphics.setColor(255);
                if (creature.facingSide == 1) {
					graphics.setClip(x + 1, y + 4, (creature.mpPercent + 4) / 5, 2);}
                else {
					graphics.setClip(x + (20 - (creature.mpPercent + 4) / 5), y + 4, (creature.mpPercent + 4) / 5, 2);
                }
			  graphics.drawImage(MainCanvas.getCachedImage("blood"), x - 22, y, 20);

            }
        }
        // The selected slot's label is drawn at a quarter of the screen height: black first, then
        // white one pixel up and left.
        if (menuCursor >= 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int labelIndex=0;
            if(petMode) {
            labelIndex=menuLabels[menuCursor].length-1;
            }
            graphics.setColor(0);
            graphics.drawString(menuLabels[menuCursor][labelIndex], screenWidth >> 1, screenHeight /4, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0xffffff);
            graphics.drawString(menuLabels[menuCursor][labelIndex], (screenWidth >> 1)-1,
              screenHeight / 4-1, Graphics.HCENTER | Graphics.TOP);
        }
        // Speech bubbles: centred over the creature unless "<r>emotion" fixed a position (bubbleX
        // above -1). x is kept between 5 and screenWidth-width-9. Height is the line's height for
        // one line and 40 for two. The tail image stays 20 px inside the bubble's edges.
        for (int j = 0; j <  creatures.size(); j++) {
			var creature = (GameChannel) creatures.elementAt(j);
			int bubbleY = creature.y - 16;
			if (creature.bubbleLines != null&&creature.bubbleTicks > 0) {
				int bubbleWidth = (creature.bubbleLines[0].width);
				int bubbleX = creature.x - bubbleWidth / 2 + 8;
				if (creature.bubbleX > -1) {
					bubbleX = creature.bubbleX;
					bubbleY = creature.bubbleY;
                }
				if (bubbleX < 5) {
					bubbleX = 5;
                }
				if (bubbleX > MainCanvas.screenWidth
						- bubbleWidth - 9) {
					bubbleX = MainCanvas.screenWidth - bubbleWidth - 9;
                }
				// bubbleTicks counts down one per frame; once it reaches 0 the lines are dropped
				// in the else branch.
				creature.bubbleTicks--;
				graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				int bubbleHeight;
				if (creature.bubbleLines[1] == null) {
					bubbleHeight = creature.bubbleLines[0].height;
				} else {
					bubbleHeight = 40;
				}
				graphics.setColor(0xffffff);
				graphics.fillRoundRect(bubbleX - 4, bubbleY - creature.height - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
				graphics.setColor(0);
				graphics.drawRoundRect(bubbleX - 4, bubbleY - creature.height - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
				int lineOffset = 0;
				for (int k = 0; k < 2 && creature.bubbleLines[k] != null; k++) {
					creature.bubbleLines[k].draw(graphics, 0xffffff, bubbleX,
                      bubbleY - creature.height - bubbleHeight + lineOffset, false);
					lineOffset += creature.bubbleLines[k].height;
				}
				int tailX = creature.x + 8;
				if (tailX < bubbleX + 20) {
					tailX = bubbleX + 20;
                } else {
					if (tailX > bubbleX + bubbleWidth - 20) {
						tailX = bubbleX + bubbleWidth - 20;
                    }
                }
				graphics.drawImage(MainCanvas.loadImage("sa"), tailX, bubbleY - creature.height, 17);
            } else {
				creature.bubbleLines = null;
            }
		}
		// Auto fight draws only its banner here and returns, so the countdown, menu and title bars
		// are skipped.
		if (MainCanvas.autoFight) {
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			graphics.drawImage(autoImage, MainCanvas.screenWidth / 2 - 52, MainCanvas.fontHeight, 20);
			return;
		}
		// The countdown drops once every 10 frames, so 25 lasts about 260 frames; once it goes
		// below zero, any open target selection is closed.
		if (commandCountdown >= 0) {
			MainCanvas.instance.drawIcon(graphics, screenWidth / 2 - 17, screenHeight
					- 16, 36 + MainCanvas.frameCounter % 4);
			MainCanvas.instance.drawNumber(graphics, screenWidth / 2, screenHeight - 13,
					String.valueOf(commandCountdown), 0, -1);
			if (MainCanvas.frameCounter % 10 == 0) {
				commandCountdown--;
			}
			if (commandCountdown < 0) {
				clearTargets();
			}
        }
		// Anchors the menu at screenWidth/2-86, the same origin handlePointer uses for slot hits.
		if (menuCursor >= 0&&menuCursor <= 4) {
			drawMenu(graphics, screenWidth / 2 - 86, MainCanvas.screenHeight * 3 / 4, menuCursor);
			MainCanvas.leftIconId = 34;
			MainCanvas.instance.drawTitleBar(graphics, "确定", null, false);
            if (petMode) {
                MainCanvas.drawText(graphics, 0, 0, "选择宠物的动作", 0xffffff, 20);
            }
        }
		if (targetMode >= 0) {
			MainCanvas.leftIconId = 34;
			MainCanvas.rightIconId = 35;
			MainCanvas.instance.drawTitleBar(graphics, "确定", "返回", false);
        }
        // Modes 1 and 3 show the target prompt at the top-left.
        if (targetMode == 1 || targetMode == 3) {
			MainCanvas.drawText(graphics, 0, 0, "请选择目标", 0xffffff, 20);
        }
    }

    /**
     * Every part comes from the "fmenu" strip through clipping. The strip is shifted 212 px for
     * the background, 180 px for the selected slot frame and 80+i*20 px for the selected icon.
     * Unselected icons are 16x16 at i*16 within the strip. The clip is reset at the end.
     */
    private void drawMenu(Graphics graphics, int x, int y, int cursor) {
		Image image = MainCanvas.getCachedImage("fmenu");
		graphics.setClip(x, y, 172, 30);
		graphics.drawImage(MainCanvas.getCachedImage("tou7"), x, y, 0x14);
		graphics.drawImage(image, x - 212, y, 0x14);
		for (int i = 0; i < 5; i++) {
			if (i == cursor) {
				graphics.setClip(x + 3 + i * 34, y + 1, 32, 29);
				graphics.drawImage(image, x + 3 + i * 34 - 180, y + 1, 0x14);
				graphics.setClip(x + 9 + i * 34, y + 6, 20, 20);
				graphics.drawImage(image, x + 9 + i * 34 - i * 20 - 80, y + 6, 0x14);
				MainCanvas.instance.drawMenuButton(graphics,
						x + 19 + i * 34, y - 15, cursor);
            } else {
				graphics.setClip(x + 12 + i * 34, y + 8, 16, 16);
				graphics.drawImage(image, x + 12 + i * 34 - (i << 4), y + 8, 0x14);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Returns 1 when the line was handled, 0 for unknown lines or a missing creature in
     * "<r>emotion", and -2 after switching to the map screen.
     */
    private byte handleCommand(String command) {
        // "<r>act" lines carry the action code at index 6 and comma-separated fields from index 8.
        // Receiving one ends the command phase, hiding the menu and countdown while the round
        // plays.
        if (command.startsWith("<r>act")) {
            commandPhase = false;
            MainCanvas.loadingTicks = -1;
            menuCursor = -1;
            commandCountdown = -1;
            var action = new ScriptCommand();
            int now = MainCanvas.frameCounter;
            action.code = command.charAt(6);
            MainCanvas.instance.setInput(command, 8, ",");
            // The first field is a delay in frames, e.g. delay 3 at frame 100 starts the action at
            // frame 101 and later... at frame 103.
            action.time = now + Integer.parseInt(MainCanvas.instance.readToken());
            // Field order depends on the code; '0' reads damage before the script, while '2' reads
            // the script first.
            if (action.code == '0') {
                action.creatureId = Integer.parseInt(MainCanvas.instance
                 .readToken());
                action.damage = MainCanvas.instance.readToken();
                action.speech = MainCanvas.instance.readToken();
                action.text = MainCanvas.instance.readToken();
                action.script = MainCanvas.instance.readToken();
            } else if (action.code == '1') {
                action.creatureId = Integer.parseInt(MainCanvas.instance
                 .readToken());
                action.targetId = Integer.parseInt(MainCanvas.instance
                .readToken());
                action.text = MainCanvas.instance.readToken();
            } else if (action.code == '2') {
                action.creatureId = Integer.parseInt(MainCanvas.instance
                 .readToken());
                action.script = MainCanvas.instance.readToken();
                action.damage = MainCanvas.instance.readToken();
                action.speech = MainCanvas.instance.readToken();
                action.text = MainCanvas.instance.readToken();
            } else if (action.code == '3') {
                action.creatureId = Integer.parseInt(MainCanvas.instance
                 .readToken());
                action.targetId = Integer.parseInt(MainCanvas.instance
                .readToken());
                action.script = MainCanvas.instance.readToken();
                action.text = MainCanvas.instance.readToken();
            } else if (action.code == '4') {
                action.creatureId = Integer.parseInt(MainCanvas.instance
                 .readToken());
            } else if (action.code == '5') {
                action.creatureId = Integer.parseInt(MainCanvas.instance
                 .readToken());
            } else if (action.code == '6') {
                action.creatureId = Integer.parseInt(MainCanvas.instance
                 .readToken());
            } else if (action.code == '7') {
                action.text = MainCanvas.instance.readToken();
                action.duration = Integer.parseInt(MainCanvas.instance.readToken());
            } else if (action.code == '8') {
                action.text = MainCanvas.instance.readToken();
            } else if (action.code == 'a') {
                action.script = MainCanvas.instance.readToken();
                action.cellSize = Integer.parseInt(MainCanvas.instance.readToken());
                action.creatureId = Integer.parseInt(MainCanvas.instance.readToken());
            } else if (action.code == 'b') {
                action.script = MainCanvas.instance.readToken();
                action.column = ScriptCommand.parseColumn(MainCanvas.instance
                 .readToken());
                action.row = ScriptCommand.parseRow(MainCanvas.instance
                 .readToken());
                action.creatureId = Integer.parseInt(MainCanvas.instance.readToken());
            } else if (action.code == 'c') {
            } else if (action.code == 's') {
                action.text = MainCanvas.instance.readToken();
                action.column = ScriptCommand.parseColumn(MainCanvas.instance
                 .readToken());
                action.row = ScriptCommand.parseRow(MainCanvas.instance
                 .readToken());
            } else if (action.code == 'z') {
                action.creatureId = Integer.parseInt(MainCanvas.instance.readToken());
                action.text = MainCanvas.instance.readToken();
                // An empty status text for 'z' is replaced with a default label.
                if ((action.text == null) || ("".equals(action.text))) {
                    action.text = "正常";
                }
            } else if (action.code == 'x') {
                action.creatureId = Integer.parseInt(MainCanvas.instance
                 .readToken());
                action.column = ScriptCommand.parseColumn(MainCanvas.instance
                 .readToken());
                action.row =ScriptCommand.parseRow(MainCanvas.instance
                 .readToken());
                action.duration = Integer.parseInt(MainCanvas.instance.readToken());
                action.facingCode = MainCanvas.instance.readToken();
            } else if (action.code == 'r') {
                String token;
                if ((token = MainCanvas.instance.readToken()) == null
                 || "".equals(token)) {
                    action.creatureId = -1;
                } else {
                    action.creatureId = Integer.parseInt(token);
                }
                action.duration = Integer.parseInt(MainCanvas.instance.readToken());
            } else if (action.code == 'y') {
                action.creatureId = Integer.parseInt(MainCanvas.instance
                 .readToken());
                var text = MainCanvas.instance.readToken();
                var kind = MainCanvas.instance.readToken();
                // Kind "m" puts the text in speech; any other kind puts it in damage.
                if (kind.equals("m")) {
                    action.speech = text;
                } else {
                    action.damage = text;
                }
            } else if (action.code == 'q') {
                action.column = Integer.parseInt(MainCanvas.instance.readToken());
            }
            // Empty strings become null so that paint's null checks skip effects that were not
            // sent.
            if ("".equals(action.damage)) {
                action.damage = null;
            }
            if ("".equals(action.speech)) {
                action.speech = null;
            }
            // Scripts are cached by name: "name\025script" stores one, a bare name recalls it
            int separator = 0;
            // With a separator the named script is stored or replaced and action.script keeps only
            // the body. The oldest pair is dropped whenever the cache holds 40 entries, even when
            // a name is only being replaced.
            if (action.script != null) {
		        System.out.println("execute act");
                if ((separator = action.script.indexOf('\025' )) > -1) {
                    if (scriptCache.size() >= 40) {
                        scriptCache.removeElementAt(1);
                        scriptCache.removeElementAt(0);
                    }
                    boolean replaced = false;
                    for (int k = 0; k < scriptCache.size(); k += 2) {
                        if (scriptCache.elementAt(k).equals(action.script
                         .substring(0, separator))) {
                            scriptCache.setElementAt(action.script = action.script
                              .substring(separator + 1), k + 1);
                            replaced = true;
	        System.out.println("replace act");
                            break;
                        }
                    }
                    if (!replaced) {
                        scriptCache.addElement(action.script.substring(0, separator));
                        scriptCache.addElement(action.script = action.script
                          .substring(separator + 1));
	        System.out.println("add act");
                    }
                } else {
                    boolean found = false;
                    int k;
                    // Lookup runs from the newest pair down; a hit is moved to the end as the most
                    // recently used. A miss leaves script null, so drawScript returns 0 for this
                    // action.
                    for (k = scriptCache.size() - 2; k >= 0; k -= 2) {
                        if (action.script.equals((String) scriptCache
                         .elementAt(k))) {
	        System.out.println("find act");
                            found = true;
                            String name = (String) scriptCache.elementAt(k);
                            action.script = (String) scriptCache.elementAt
                              (k + 1);
                            scriptCache.removeElementAt(k);
                            scriptCache.removeElementAt(k);
                            scriptCache.addElement(name);
                            scriptCache.addElement(action.script);
                            break;
                        }
                    }
                    if (!found) {
	        System.out.println("can't find act");
                        action.script = null;
                    }
                }
            }
            // A new action cancels any open target selection.
            actions.addElement(action);
			if (targetMode != -1) {
				clearTargets();
            }
            return 1;
        } else if (command.equals("<r>fight")) {
			commandCountdown = 25;
			if (!MainCanvas.autoFight) {
				menuCursor = 0;
                commandPhase = true;
            }
			return 1;
        } else if (command.startsWith("<r>fmenu")) {
			if (!MainCanvas.autoFight) {
				menuCursor = 0;
                commandPhase = true;
            }
            MainCanvas.commandStack.removeAllElements();
            return 1;
        } else if (command.startsWith("<r>cnt")) {
            MainCanvas.paused = false;
            MainCanvas.loadingTicks = -1;
			return 1;
        } else if (command.startsWith("<r>select")) {
			targetMode = (byte) (command.charAt(9) - 48);
            if (targetMode == 2 || targetMode == 3) {
                MainCanvas.sendMessage(command.substring(11));
                toggleMenuMode();
			} else if (targetMode == 7) {
				commandPrefix = command.substring(11) + " ";
				commandPhase = true;
				targetIndex = 0;
				var target = (GameChannel) creatures.elementAt(targetIndex);
				MainCanvas.sendMessage(commandPrefix + target.id);
				clearTargets();
				commandPhase = false;
				MainCanvas.commandStack.removeAllElements();
				toggleMenuMode();
			} else {
				commandPrefix = command.substring(11) + " ";
                commandPhase = true;
                targetIndex = 0;
				// When no creature fits the mode, the menu reopens at slot 0 and a notice is
				// queued in pendingEvents.
				if (selectTarget(targetMode, true) == null) {
					menuCursor = 0;
                    commandPrefix = null;
                    MainCanvas.pendingEvents.addElement("<pmg>没有合适的对象");
                }
            }
            return 1;
        } else if (command.startsWith("<r>step")) {
			GameChannel creature;
			if ((creature = findCreature(Integer.parseInt(command.substring(8)))) != null) {
				creature.x = creature.tileX + 16
				  * ((creature.facingSide << 1) - 1);
            }
            return 1;
        } else if (command.startsWith("<r>lm")) {
			MainCanvas.instance.setInput(command, 6, ",");
			GameChannel creature;
			if ((creature = findCreature(Integer.parseInt(MainCanvas.instance
                             .readToken()))) != null) {
				creature.hpPercent = Integer.parseInt(MainCanvas.instance
                    .readToken());
				creature.mpPercent = Integer.parseInt(MainCanvas.instance
                    .readToken());
            }
            return 1;
        } else if (command.startsWith("<r>auto")) {
            // Index 8 holds the flag; '1' also closes the menu and any target selection.
            if (command.charAt(8) == '1') {
				MainCanvas.autoFight = true;
				MainCanvas.sceneController.handleMessage("<msg>开始自动战斗");
                menuCursor = -1;
				targetMode = -1;
                clearTargets();
            } else {
				MainCanvas.autoFight = false;
				MainCanvas.sceneController.handleMessage("<msg>自动战斗已经关闭");
			}
            return 1;
        } else if (command.startsWith("<r>walk") || command.startsWith("<r>follow")) {
			MainCanvas.currentScene = new MapScreen();
			System.gc();
			return -2;
        } else if (command.startsWith("<r>person")) {
			var creature = new GameChannel();
			creature.visible = true;
			MainCanvas.instance.setInput(command, 15, ",");
			var names = MainCanvas.instance.readToken();
			int look=Integer.parseInt(MainCanvas.instance
                   .readToken());
			// The look code's last digit picks a letter suffix: 123 gives "12" + (3-1+'a') =
			// "12c", and 120 gives plain "12".
			if (look % 10 == 0) {
				creature.spriteName = "" + look / 10;
			} else {
				creature.spriteName = "" + look / 10
						+ (char) (look % 10 - 1 + 'a');
            }
			creature.id = (short) Integer.parseInt(MainCanvas.instance
                              .readToken());
			creature.hpPercent = Integer.parseInt(MainCanvas.instance
                   .readToken());
			creature.mpPercent = Integer.parseInt(MainCanvas.instance
                   .readToken());
			creature.fallen = "1".equals(MainCanvas.instance.readToken());
			boolean placed = false;
			String column = MainCanvas.instance.readToken();
			var row = MainCanvas.instance.readToken();
			// "0" or an empty value counts as absent; only a present row marks the creature as
			// placed and sets its side, facing and pixel position.
			if (column != null && !"".equals(column) && !"0".equals(column)) {
				creature.tileX = Integer.parseInt(column);
            }
			if (row != null && !"".equals(row) && !"0".equals(row)) {
				creature.tileY = Integer.parseInt(row);
				placed = true;
            }
			creature.setNames(names, 1000);
			// A leading ':' on the first name is stripped.
			if (creature.names[0].startsWith(":")) {
				creature.names[0] = creature.names[0].substring(1);
            }
			creature.facingSide = (byte) (command.charAt(12) - 48);
			if (placed) {
				if (command.charAt(10) == '0') {
					creature.side = 0;
                } else {
					creature.side = 1;
                }
				if (creature.facingSide == 0) {
					creature.facing = 4;
                } else {
					creature.facing = 6;
                }
				creature.homeFacing = (creature.facing);
				EmojiSprite sprite;
				if ((sprite = GameChannel.getImage(creature.spriteName)) != null) {
					creature.width = (sprite.width);
					creature.height = (sprite.height);
                } else {
					creature.width = (0);
					creature.height = (0);
				}
				// The grid point is shifted by half the sprite width minus 8 and down by half the
				// height, rounded up. tileX and tileY are then overwritten with this pixel
				// position, which serves as the home spot from then on.
				creature.x = gridToScreen(creature.tileX,
                       creature.tileY)[0] + creature.width /2-8;
                creature.y = gridToScreen(creature.tileX,
                         creature.tileY)[1] + (creature.height + 1)/ 2;
                creature.tileX = creature.x;
                creature.tileY = creature.y;
            }
			creatures.addElement(creature);
			return 1;
        } else if (command.startsWith("<r>skill")) {
            // "<r>skill" is 8 characters, so the payload starts after one separator at index 9;
            // lines shorter than 10 clear the menu.
            if (command.length() < 10) {
                skillMenu = null;
            } else {
                skillMenu = command.substring(9);
            }
            return 1;
        } else if (command.startsWith("<r>item")) {
            // "<r>item" is 7 characters, so the payload starts at index 8 and shorter lines clear
            // the item menu.
            if (command.length() < 9) {
                itemMenu = null;
            } else {
                itemMenu = command.substring(8);
            }
            return 1;
        } else if (command.startsWith("<r>ownpet")) {
            // A single digit at index 9; a value above 0 lets toggleMenuMode open the pet menu.
            ownPet = command.charAt(9) - 48;
            return 1;
        } else if (command.startsWith("<r>peti")) {
            if (command.length() >= 8) {
                command.substring(7);
            }
            return 1;
        } else if (command.startsWith("<r>pets")) {
            // The payload starts right after "<r>pets", at index 7.
            if (command.length() < 8) {
                petSkillMenu = null;
            } else {
                petSkillMenu = command.substring(7);
            }
            return 1;
        } else if (command.startsWith("<r>endfight")) {
            // Stops the round-end action '9' from reopening the menu.
            fightEnded = true;
            return 1;
		} else if (command.startsWith("<r>quake")) {
			// Fields from index 9: shake delay, then shake frame count.
			MainCanvas.instance.setInput(command, 9, ",");
			MainCanvas.shakeDelay = Integer.parseInt(MainCanvas.instance
                                  .readToken());
			MainCanvas.shakeFrames = Integer.parseInt(MainCanvas.instance
                                   .readToken());
            return 1;
        } else if (command.startsWith("<r>dXYZ")) {
            MainCanvas.instance.setInput(command, 8, ",");
            GameChannel creature = findCreature(Integer
                        .parseInt(MainCanvas.instance.readToken()));
            int column = Integer.parseInt(MainCanvas.instance.readToken());
            int row = Integer.parseInt(MainCanvas.instance.readToken());
            if (creature != null) {
                creature.tileX = gridToScreen(column, row)[0];
                creature.tileY = gridToScreen(column, row)[1];
            try {
                creature.homeFacing = Integer.parseInt(MainCanvas.instance
                           .readToken());
            } catch (NumberFormatException e) {
                creature.homeFacing = (creature.side == 0) ? 6 : 4;
            }
            }
            return 1;
        } else if (command.startsWith("<r>emotion")) {
            MainCanvas.instance.setInput(command, 11, ",");
            GameChannel creature = findCreature(Integer
              .parseInt(MainCanvas.instance.readToken()));
            if (creature == null) {
				return 0;
            }
            creature.bubbleTicks = Integer.parseInt(MainCanvas.instance.readToken());
            creature.parseBubble(MainCanvas.instance.readToken());
            if ("n".equals(MainCanvas.instance.readToken())) {
                creature.bubbleX = creature.x - creature.bubbleLines[0].width / 2 + 8;
                creature.bubbleY = creature.y - 16;
			}
            return 1;
        }
        return 0;
	}

	/**
	 * Switches between player and pet menus; pet mode starts only when a pet is owned, and then at
	 * slot 0 with no prefix.
	 */
	private void toggleMenuMode() {
		if (petMode) {
			petMode = false;
        } else {
			if (ownPet > 0) {
                petMode = true;
				commandPrefix = null;
				menuCursor = 0;
            }
        }

    }

	/**
	 * Clears every highlight, then searches cyclically from targetIndex, checking the current
	 * index last. E.g. with 5 creatures and index 3, forward checks 4, 0, 1, 2, 3. Returns the
	 * match, now highlighted and stored in targetIndex, or null. Mode 7 returns null without
	 * clearing anything.
	 */
	private GameChannel selectTarget(int mode, boolean forward) {
		if (mode == 7) {
			return null;
		}
		int size = creatures.size();
		for (int k = 0; k < size; k++) {
			var creature = (GameChannel) creatures.elementAt(k);
			creature.targeted = false;
        }
		if (forward) {
			for (int k = targetIndex + 1; k < size; k++) {
				var candidate = (GameChannel) creatures
						.elementAt(k);
				if (matchesTarget(mode, candidate)) {
					targetIndex = (byte) k;
					candidate.targeted = true;
					return candidate;
				}
			}
			for (int k = 0; k <= targetIndex; k++) {
				var candidate = (GameChannel) creatures
						.elementAt(k);
				if (matchesTarget(mode, candidate)) {
					targetIndex = (byte) k;
					candidate.targeted = true;
					return candidate;
				}
			}
        } else {
			for (int k = targetIndex - 1; k >= 0; k--) {
				var candidate = (GameChannel) creatures
						.elementAt(k);
				if (matchesTarget(mode, candidate)) {
					targetIndex = (byte) k;
					candidate.targeted = true;
					return candidate;
				}
			}
			for (int k = size - 1; k >= targetIndex; k--) {
				var candidate = (GameChannel) creatures
						.elementAt(k);
				if (matchesTarget(mode, candidate)) {
					targetIndex = (byte) k;
					candidate.targeted = true;
					return candidate;
				}
			}
        }
		return null;
    }

    /**
     * Mode 0 takes living side-0 creatures, 1 living side-1, 5 the creature whose id equals ownId,
     * and 6 fallen side-0; any other mode matches none.
     */
    private boolean matchesTarget(int mode, GameChannel creature) {
		if (mode == 0) {
			if (creature.side == 0&&!creature.fallen) {
				return true;
			}
        } else if (mode == 1) {
			if (creature.side == 1&&!creature.fallen) {
				return true;
			}
        } else if (mode == 5) {
			if (creature.id == ownId) {
				return true;
			}
        } else if (mode == 6) {
			if (creature.side == 0&&creature.fallen) {
				return true;
			}
		}
		return false;
	}

    // Draws the current '$'-separated stage of a sprite script; -1 before it starts, 1 once every stage has passed
    private static byte drawScript(Graphics graphics, ScriptCommand command, int fromX, int fromY, int toX,
                             int toY, int startTime, int now) {
		if (command.script == null) {
			return 0;
		}
		EmojiSprite sprite = null;
		StringBuffer buffer = new StringBuffer("");
		boolean reading = false;
		boolean useCreatureFrame = false;
		int length = 0;
		int skip;
		// skip is the frame count since the start; negative means the script hasn't begun yet.
		if ((skip = now - startTime) < 0) {
			return -1;
		}
		int stages = 0;
		for (int k = 0; k < command.script.length(); k++) {
			if (command.script.charAt(k) == '$') {
				stages++;
			}
		}
		// Each '$' marks one stage; once elapsed frames pass their count, the script is done.
		if (skip > stages) {
			return 1;
		}
		int baseX;
		int baseY;
		// Each stage moves part of the way from the start toward the end: from 0 to 60 with 3
		// stages gives 20 at skip 0, 30 at skip 1 and 60 at skip 2. When skip equals the stage
		// count, the end point is used.
		if (skip != stages) {
			baseX = (toX - fromX) / (stages - skip) + fromX;
			baseY = (toY - fromY) / (stages - skip) + fromY;
        } else {
			baseX = toX;
			baseY = toY;
		}
		String spriteName = null;
		int creatureFrame = 0;
		for (int k = 0; k < command.script.length(); k++) {
			char ch = command.script.charAt(k);
			// skip drops by one at each '$'; characters are read only after it goes below zero,
			// i.e. after the (elapsed+1)th '$', and the next '$' ends the stage.
			if (skip > -1) {
				if (ch == '$') {
					skip--;
				}
            } else if (ch == '_') {
				if (useCreatureFrame) {
					var creature = findCreature(command.creatureId);
					spriteName = creature.spriteName;
					if ((sprite = GameChannel.getImage(creature.spriteName)) != null) {
						int frame;
						// The frame entry is picked from the creature's facing range by frame
						// number modulo the range length. Values from 128 map to odd indexes and
						// lower ones to even, e.g. 130 gives 5 and 3 gives 6.
						if ((frame = sprite.frameData[sprite.frameOffsets[creature.facing]
                                    + now
						  % (sprite.frameOffsets[creature.facing + 1]
								- sprite.frameOffsets[creature.facing])] & 0xff) >= 128) {
							creatureFrame = (frame - 128 << 1) + 1;
                        } else {
							creatureFrame = frame << 1;
                        }
                    }
					useCreatureFrame = false;
                } else {
					spriteName = buffer.toString();
					sprite = GameChannel.getImage(buffer.toString());
                }
				length = 0;
				reading = true;
				buffer.delete(0, buffer.length());
            } else if (ch == '|') {
				reading = false;
				buffer.delete(0, buffer.length());
            } else if (ch == '*') {
				useCreatureFrame = true;
            } else {
				if (ch == '$') {
					return 0;
				}
				// '%' hides the acting creature and '!' hides every other creature, each for the
				// next frame's drawing.
				if (ch == '%') {
					var creature = findCreature(command.creatureId);
					creature.visible = false;
                } else if (ch == '!') {
					for (int c = 0; c < creatures.size(); c++) {
						var other = (GameChannel) creatures
								.elementAt(c);
						if (other.id != command.creatureId) {
							other.visible = false;
						}
                    }
                } else if (reading) {
					buffer.append(ch);
					// Every 4 characters form one draw: a two-digit frame index or "DQ" for the
					// creature frame, then x and y offset letters.
					if (++length == 4) {
						String prefix;
						int frameIndex;
						if ((prefix = buffer.toString().substring(0, 2))
						  .equals("DQ")) {
							frameIndex = creatureFrame;
                        } else {
							frameIndex = Integer.parseInt(prefix);
                        }
						// Offsets come from glyphOffset plus a fixed 8 px on x, e.g. "05Cc" draws
						// frame 5 at baseX+16, baseY-8.
						int dx = glyphOffset(buffer.toString().charAt(2)) + 8;
						int dy = glyphOffset(buffer.toString().charAt(3));
						buffer.delete(0, buffer.length());
						length = 0;
						int drawX = baseX + dx;
						int drawY = baseY + dy;
						if (sprite != null) {
							sprite.drawIndexed(graphics, drawX, drawY, frameIndex);
						} else {
							System.out
									.println("charr is null " + spriteName);
                        }
                    }
                } else {
					buffer.append(ch);
                }
			}
		}
		return 0;
    }

	/**
	 * Maps 'A'-'Z' to 0, 4, ... 100 and 'a'-'z' to 0, -4, ... -100; other characters give 0. E.g.
	 * 'C' is 8 and 'c' is -8.
	 */
	private static int glyphOffset(char ch) {
		if (ch <= 'Z' && ch >= 'A') {
			return ch - 'A' << 2;
        } else if (ch <= 'z' && ch >= 'a') {
			return 'a' - ch << 2;
		}
		return 0;
    }

	/**
	 * The damage field is "value" or "value|variant"; without a variant one of 0-2 is picked at
	 * random. The effect rises 4 px from above the creature and is mirrored for side 0. Clearing
	 * command.damage makes later frames skip it.
	 */
	private void addDamageEffect(GameChannel creature, ScriptCommand command) {
		Effect effect;
		(effect = new Effect()).kind = 2;
		int separator = 0;
		if ((separator = command.damage.indexOf('|')) == -1) {
			effect.label = command.damage;
			effect.variant = (byte) (Math.abs(MainCanvas.random.nextInt()) % 3);
        } else {
            effect.label = command.damage.substring(0, separator);
            effect.variant = Byte.parseByte(command.damage.substring(
                          separator + 1, command.damage.length()));
        }
        effect.duration = 0;
        effect.mirror = creature.side == 0;
        effect.x = creature.x - 8;
        effect.y = creature.y - creature.height - 8;
        effect.endY = effect.y - 4;
        effect.endX = effect.x;
        effect.motion = 2;
        effects.addElement(effect);
        command.damage = null;
        creature.damageTicks = 15;
		// A leading '+' is removed before the value is parsed into the running total, e.g. "+15"
		// adds 15 and "-35|1" adds -35 with variant 1.
		if (effect.label.charAt(0) == '+') {
			effect.label = effect.label.substring(1);
        }
        creature.damageTotal += Integer.parseInt(effect.label);
        creature.hitX = creature.x;
        creature.hitY = creature.y - 30;
    }

    /**
     * Same parsing and placement as the damage effect, but of kind 1, with no running total or
     * damage counter.
     */
    private void addSpeechEffect(GameChannel creature, ScriptCommand command) {
		Effect effect;
        (effect = new Effect()).kind = 1;
		int separator = 0;
		if ((separator = command.speech.indexOf('|')) == -1) {
			effect.label = command.speech;
			effect.variant = (byte) (Math.abs(MainCanvas.random.nextInt()) % 3);
        } else {
            effect.label = command.speech.substring(0, separator);
            effect.variant = Byte.parseByte(command.speech.substring(
                          separator + 1, command.speech.length()));
        }
        effect.duration = 0;
        effect.mirror = creature.side == 0;
        effect.x = creature.x - 8;
        effect.y = creature.y - creature.height - 8;
        effect.endY = effect.y - 4;
        effect.endX = effect.x;
        effect.motion = 2;
        effects.addElement(effect);
        command.speech = null;
    }

	/**
	 * A still label at the creature's top: at the left edge for side 0, and 10 px in from the
	 * right edge otherwise; nulling command.text makes it show once.
	 */
	private void addSideBanner(GameChannel creature, ScriptCommand command) {
		Effect effect;
		(effect = new Effect()).text = command.text;
		effect.measure();
		if (creature.side == 0) {
			effect.x = 0;
		} else {
			effect.x = MainCanvas.screenWidth - (effect.width) - 10;
        }
        effect.y = creature.y - creature.height;
        effect.duration = 4;
        effects.addElement(effect);
        command.text = null;
    }

	/**
	 * Slides between the screen's thirds, left to right for side 0 and right to left otherwise,
	 * e.g. width 240 moves from 80 to 160.
	 */
	private void addCenterBanner(GameChannel creature, ScriptCommand command) {
		Effect effect;
        (effect = new Effect()).text = command.text;
        effect.measure();
		if (creature.side == 0) {
			effect.x = screenWidth / 3;
			effect.endX = screenWidth / 3 << 1;
		} else {
			effect.x = screenWidth / 3 << 1;
			effect.endX = screenWidth / 3;
		}
        effect.motion = 3;
        effect.duration = 4;
        effects.addElement(effect);
        command.text = null;
    }

	// Negative column: anchor on the creature whose id is in row; 0-21 a cell centre; 22-43 a cell corner
	private static int[] gridToScreen(int column, int row) {
		int[] position = new int[2];
		// Anchors use the creature's x minus half its width; -1 gives its top, -2 its middle and
		// any other negative column its feet.
		if (column < 0) {
			var creature = findCreature(row);
			position[0] = creature.x - creature.width / 2;
			if (column == -1) {
				position[1] = creature.y - creature.height;
            } else if (column == -2) {
				position[1] = creature.y - creature.height / 2;
            } else {
				position[1] = creature.y;
			}
        } else if (column < 22) {
			// Cell centre: with cellWidth 10 and gridX 10, column 5 gives 10+50+5 = 65.
			position[0] = gridX + cellWidth * column + (cellWidth >> 1);
			position[1] = gridY + cellHeight * row + (cellHeight >> 1);
        } else if (column < 44) {
			// Corner form: column 27 means grid column 5 and row uses row-26. Columns of 44 and up
			// return (0,0).
			position[0] = gridX + cellWidth * (column - 22);
			position[1] = gridY + cellHeight * (row - 26);
		}
		return position;
	}

	/**
	 * Linear search by id over the static creature list; returns null when no creature has that
	 * id.
	 */
	private static GameChannel findCreature(int id) {
		GameChannel creature = null;
		int size = creatures.size();
		for (int k = 0; k < size; k++) {
			creature = (GameChannel) creatures.elementAt(k);
			if (id == creature.id) {
				return creature;
			}
		}
		return null;
	}

    /**
     * Ends target selection by setting targetMode to -1 and removing every highlight.
     */
    private void clearTargets() {
		targetMode = -1;
		int size = creatures.size();
		for (int k = 0; k < size; k++) {
			var creature = (GameChannel) creatures.elementAt(k);
			creature.targeted = false;
		}
    }

    /**
     * Digits come from the 13x16 "damage" strip, where digit d sits at d*13, '+' at 130 and '-' at
     * 143. Text is centred on centerX: "-50" is 39 px wide, so it starts 19 px left of centre.
     */
    private void drawDamageNumbers(Graphics graphics, int centerX, int y, String text) {
		var image = MainCanvas.getCachedImage("damage");
		int x = centerX - text.length() * 13 / 2;
		for (int k = 0; k < text.length(); k++) {
			char ch = text.charAt(k);
			graphics.setClip(x, y, 13, 16);
			if (ch >= 48 && ch <= 57) {
				graphics.drawImage(image, x - 13 * (ch - '0'), y, 0x14);
			} else if (ch == '-') {
				graphics.drawImage(image, x - 143, y, 0x14);
			} else if (ch == '+') {
				graphics.drawImage(image, x - 130, y, 0x14);
            }
			x += 13;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
    }

	private int screenWidth;
	private int screenHeight;
    /**
     * The creature id that target mode 5 accepts.
     */
    int ownId;
	private static int    	gridX;
	private static int    	gridY;
	private static int		cellWidth;
	private static int    	cellHeight;
	/**
	 * Static and shared with the static helpers; the constructor replaces it for each battle.
	 */
	private static Vector 	creatures;
	/**
	 * Queued ScriptCommands waiting for or running their animation, ordered by arrival.
	 */
	private Vector	 		actions;
	/**
	 * Floating texts and numbers, each removed when its update reports done.
	 */
	private Vector			effects;
	/**
	 * While true, paint draws the HP/MP bars; fight, fmenu and select turn it on, and act turns it
	 * off.
	 */
	private boolean			commandPhase;
	/**
	 * -1 hides the menu; 0-4 is the selected slot.
	 */
	private byte 			menuCursor = -1;
	/**
	 * Frames-per-ten countdown shown at the bottom; -1 hides it.
	 */
	private int 			commandCountdown = 25;
	/**
	 * -1 means no selection; other values are the modes matchesTarget and handleCommand
	 * understand.
	 */
	private byte 			targetMode;
	/**
	 * Index into creatures of the highlighted target; a byte, so only the first 128 creatures can
	 * be selected.
	 */
	private byte 			targetIndex;
	/**
	 * Drawn first, at the top-left, under everything else on each frame.
	 */
	Image      				background;
	/**
	 * Sent before the target id when a target is confirmed, e.g. "attack " or "peta ".
	 */
	private String			commandPrefix;
	/**
	 * Frames left before the menu reopens after a round; -1 when idle.
	 */
	private byte 			transitionTimer;
	/**
	 * Payloads from "<r>skill", "<r>pets" and "<r>item"; null shows an info notice instead of a
	 * list.
	 */
	private String			skillMenu;
	private String			petSkillMenu;
	private String			itemMenu;
	/**
	 * Set from "<r>ownpet"; above 0 means the pet menu follows the player's choice.
	 */
	private int	            ownPet;
	/**
	 * Set by "<r>endfight" and never cleared here; it keeps round ends from reopening the menu.
	 */
	private boolean			fightEnded;
	/**
	 * True while the pet's commands are being chosen; it changes the labels, prefixes and slot
	 * actions.
	 */
	private boolean			petMode;
	/**
	 * Banner loaded in the constructor and drawn, with hit testing, during auto fight.
	 */
	private Image 			autoImage;
}
