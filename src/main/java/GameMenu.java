/*
 * Drives the game's menu screens and in-race overlays (main menu, track grid, options, scrolling
 * text pages, a pause list, a post-race results menu and a yes/no popup) from shared static state.
 * Each frame, updateFrame routes key presses through handleInput by screenState and menuMode, and
 * paint draws the same state. The setup*Layout methods and loadItems write the shared panel
 * geometry fields that every draw method reads, so a layout call must follow any change of screen.
 * Forward moves push the current mode and cursor onto two parallel stacks, and the back key pops
 * them. resetMenu must run first, because it allocates those stacks and sets the panel width and
 * row height that several layouts reuse.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {
	public static int clicked = -1;
	/**
	 * Progress through the track order: raised by a first place, saved with the game.
	 */
	public static int trackProgress = 0;
	/**
	 * One row per menuMode, read through getMenuItem: a row maps the cursor index to the action
	 * handleInput runs. Row 0 sends main-menu rows to target modes or actions, and every slot of
	 * row 1 is 100, the start-a-track action.
	 */
	public static final int[][] menuItemIds = {
			{ 1, 2, 3, 4, 5, 6, 7, 12 },
			{ 100, 100, 100, 100, 100, 100, 100, 100, 100, 100 },
			{ 2 }, { 3 }, { 4 }, { 5 }, { 6 }, new int[0] };
	/**
	 * Row counts indexed by mode: the main layout derives its count from slot 0 (8), help and
	 * message layouts use slot 4 (5), and the about, upsell and info layouts use slot 5 (5).
	 */
	public static final int[] menuSizes = { 8, 10, -1, 3, 5, 5, -1, -1, 1, 1 };
	/**
	 * Top-level screen selector shared by handleInput and paint: 0 runs the menus by menuMode, 200
	 * the in-race list, 300 the results menu, 400 the info screen; 3 and any other value ignore
	 * input.
	 */
	public static int screenState = 0;
	public static int previousState = screenState;
	/**
	 * Bit fields handled by updateCacheStates: 1 requests a load, 2 requests a release, 4 marks
	 * the load done.
	 */
	public static int primaryCacheState = 0;
	public static int secondaryCacheState = 0;
	/**
	 * Two-step lookup for main-menu labels: drawMainMenu indexes itemTextMap by row, and that
	 * value indexes itemTextIds for the text id.
	 */
	public static final int[] itemTextIds = { 13, 14, 15, 16, 18, 17, 58, 19, -1, -1, -1, 66 };
	public static final int[] itemTextMap = { 1, 2, 11, 3, 4, 5, 6, 7 };
	/**
	 * Current menu page while screenState is 0. setMode changes it, and previousMode keeps the
	 * prior value so a transition runs only on a real change.
	 */
	public static int menuMode = 0;
	public static int previousMode = 0;
	/**
	 * Checked by handleInput before any menu input. finishTransition resets it to false before it
	 * returns.
	 */
	public static boolean transitioning;
	/**
	 * Back-navigation stacks of 20 slots each: pageStack holds the modes left behind and
	 * selectionStack the cursor index on each; the two pointers normally move together.
	 */
	public static int[] pageStack;
	public static int[] selectionStack;
	public static int pageStackSP = 0;
	public static int selectionStackSP = 0;
	/**
	 * Cursor inside the yes/no popup: 0 is the first answer row (text 53), which every handler
	 * treats as confirm; 1 is the second row (text 54), which cancels.
	 */
	public static int buttonIndex = 1;
	public static final int[] offsets = { 0, 1, 2 };
	/**
	 * Read from the ms-upSell application property; 1 opens the upsell text page, 2 only reads the
	 * URL property, 0 turns upsell off.
	 */
	public static int upsellFlag = -1;
	public static int panelWidth = -1;
	public static int rowHeight = -1;
	/**
	 * Action chosen by the last activation, from getMenuItem. The popup code also reads it: a
	 * value of 7 makes drawConfirmPopup return at once on its closing frame.
	 */
	public static int pendingResult = -1;
	/**
	 * Mode and cursor to restore when the info screen (state 400) is dismissed; only saveAction
	 * fills them, and they reset to -1 after use.
	 */
	public static int savedAction = -1;
	public static int savedParam = -1;
	/**
	 * Row count of whatever layout was set last. Cursor clamping, stripe drawing and grid spacing
	 * all read it, so each layout call overwrites it.
	 */
	public static int itemCount = 0;
	/**
	 * Panel geometry written by the layout methods: panelX/panelY is the outer top-left, contentY
	 * is the first row below the top insets, and contentWidth/contentHeight size the rows area.
	 */
	public static int panelX = 0;
	public static int panelY = 0;
	public static int contentWidth = -1;
	public static int contentHeight = -1;
	public static int contentY = 0;
	public static int selectedIndex = 0;
	/**
	 * Set when a save reset is confirmed; on the popup's closing frame drawConfirmPopup consumes
	 * it and raises the slide message.
	 */
	public static boolean pendingNotice = false;
	/**
	 * Cursor on the options page, kept apart from selectedIndex. Left/right handling branches on
	 * its position, while activation branches on the option id at options[optionIndex].
	 */
	public static int optionIndex = -1;
	public static final int[] borders = Config.panelInsets;
	public static int listLength = -1;
	public static int listIndex = 0;
	public static int textRow;
	public static int[] currentList;
	/**
	 * View of the in-race list: bit 1 shows the item list, bit 2 shows the paged help text that
	 * drawCounterMenu renders.
	 */
	public static int pauseView = 1;
	public static int tabMenuSelected = 0;
	public static int tabCount = 0;
	/**
	 * Starts true and is only ever cleared, by loadUpsellConfig. When false the main menu has one
	 * row fewer and its last row's action is turned into the exit prompt.
	 */
	public static boolean upsellEnabled = true;
	/**
	 * Vertical offset of the about text; it falls by one each frame and is reset when the text has
	 * scrolled out.
	 */
	public static int aboutScrollY = 5;
	public static String[] aboutLines;
	public static int aboutHeight;
	public static int textScrollY = 5;
	public static int optionCount = -1;
	public static int[] options;
	public static int lastLevelIndex = -1;
	/**
	 * Help text paging: pageIndex runs from 1 to maxPages, which setupHelpLayout computes by
	 * ceiling division.
	 */
	public static int maxPages = 1;
	public static int pageIndex = 1;
	public static int totalHeight = -1;
	public static String[] wrappedText;
	/**
	 * True only while setupHelpLayout computes its layout; drawPauseMenu skips the list view
	 * during that time.
	 */
	public static boolean layoutInProgress = false;
	/**
	 * X position of the slide bar's text. It starts at the screen's right edge, moves 3 pixels
	 * left per frame in ticker mode, and wraps back when the text has left on the left.
	 */
	public static int tickerX = Config.screenWidth;
	public static int slideY = 0;
	/**
	 * Slide bar height is one line of font 1 plus 3 pixels; setSlide picks this or SLIDE_HEIGHT,
	 * which is computed the same way.
	 */
	public static int slideHeightDefault = TextRenderer.fontHeights[1] + 3;
	public static int slideHeight = slideHeightDefault;
	public static int slideTextMode = 0;
	/**
	 * Slide bar motion: 0 hidden, bit 1 rising into view, bit 2 dropping out. slideLowering, when
	 * nonzero, first drops the bar to the bottom edge.
	 */
	public static int slideMode = 0;
	public static int slideLowering = slideMode;
	public static final int SLIDE_HEIGHT = TextRenderer.fontHeights[1] + 3;
	public static int slideAutoClose = 0;
	/**
	 * Frames left before an auto-closing slide starts to drop; setSlide starts it at 80, and the
	 * back key zeroes it to close the bar on the next frame.
	 */
	public static int slideTimer = 80;
	public static int slideTextIndex = 0;
	public static int[] slideTextIds = { 27 };
	/**
	 * Five lines of font 1: fontHeight*4 + fontHeight.
	 */
	public static final int POPUP_HEIGHT = (TextRenderer.fontHeights[1] << 2) + TextRenderer.fontHeights[1];
	public static int popupY = Config.screenHeight - 0;
	/**
	 * Popup state: 0 none, bit 1 open and waiting for an answer, bit 2 closing; drawConfirmPopup
	 * clears it to 0 on the closing frame.
	 */
	public static int popupFlags = 0;
	public static int popupTitle = 0;
	/**
	 * Popup titles indexed by the second argument of showConfirmPopup: 0 exit, 1 return to menu, 2
	 * restart, 3 save reset.
	 */
	public static int[] popupTitleIds = { 3, 44, 45, 26 };

	// state bits: 1 = requested, 2 = release requested, 4 = done
	private static boolean needsLoading(int state) {
		// Load is due when requested (bit 1) and not yet done (bit 4): state 1 or 3 is true, state
		// 5 or 4 is false.
		if ((state & 4) != 4 && (state & 1) == 1) {
			return true;
		}
		return false;
	}

	private static boolean needsUnloading(int state) {
		// Release is due only once loaded, no longer requested, and release requested; state 6
		// (4|2) qualifies, state 7 does not.
		if ((state & 4) == 4 && (state & 1) != 1 && (state & 2) == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Moves each cache state one step: a requested load jumps to done (4), a requested release
	 * drops to 0 and asks the VM to collect garbage. A load of the secondary state returns early;
	 * nothing else follows it in the method.
	 */
	private static void updateCacheStates() {
		try {
			if (needsLoading(primaryCacheState)) {
				primaryCacheState = 4;
			} else if (needsUnloading(primaryCacheState)) {
				primaryCacheState = 0;
				System.gc();
			}
			if (needsLoading(secondaryCacheState)) {
				secondaryCacheState = 4;
				return;
			}
			if (needsUnloading(secondaryCacheState)) {
				secondaryCacheState = 0;
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares the menus for a fresh start: the cursor is reset, the slide bar is parked at the
	 * top of the soft-key bar, and panel width and row height are set for later layouts.
	 */
	public static void resetMenu() {
		selectedIndex = 0;
		slideY = Config.screenHeight - GameCanvas.getSoftKeyHeight();
		panelWidth = Config.screenWidth - 6;
		rowHeight = TextRenderer.fontHeights[1] + 0;
		// Upsell settings must be read before refreshLayout, because setupMainLayout sizes the row
		// count from upsellEnabled; the stacks must exist before any push.
		loadUpsellConfig();
		initPages();
		initSelections();
		refreshLayout();
		if (GameSession.isDemo()) {
			// In demo, index -1 is the extra header row that drawMainMenu paints above the items.
			selectedIndex = -1;
		}
	}

	public static void updateFrame() {
		handleInput();
	}

	private static void handleInput() {
		// Each case polls the canvas key flags one group at a time and returns after the first
		// group that matched, so one frame acts on at most one group.
		switch (screenState) {
		case 0:
			if (!transitioning) {
				// A key combo (outside demo) clears every track lock and ends the frame's input.
				if (!GameSession.isDemo() && GameCanvas.comboEntered()) {
					for (int i = 0; i < Config.trackLocked.length; i++) {
						Config.trackLocked[i] = false;
						clicked = 0;
					}
					return;
				}
				// Key flags 64 and 16 both activate the current row and are handled after this
				// block; the other flags move cursors or go back.
				if (!GameCanvas.wasPressed(64) && !GameCanvas.wasPressed(16)) {
					// Flag 128 goes back. An open slide bar is closed first by zeroing its timer,
					// and an open popup swallows the key.
					if (GameCanvas.wasPressed(128)) {
						if (menuMode == 1 && (slideAutoClose & 1) != 0 && (slideMode & 1) != 0) {
							slideTimer = 0;
							return;
						}
						if (menuMode == 3 && (popupFlags & 2) != 0) {
							return;
						}
						if (menuMode == 3 && slideAutoClose == 1 && slideMode == 1) {
							slideTimer = 0;
							return;
						}
						if ((menuMode != 8 && menuMode != 9) || slideAutoClose != 1 || slideMode != 1) {
							if (menuMode == 3 && (popupFlags & 1) != 0) {
								return;
							}
							int previous;
							// popPage returns -1 on an empty stack, as on the main menu, so back
							// does nothing there; otherwise setMode(..., true) restores the cursor
							// saved for that page.
							if ((previous = popPage()) != -1) {
								setMode(previous, true);
							}
							return;
						}
						slideTimer = 0;
						return;
					}
					// Flag 4 decrements. On the options page it flips the setting at the cursor's
					// position instead of moving anything.
					if (GameCanvas.wasPressed(4)) {
						if (menuMode == 3) {
							if (optionIndex == 0) {
								GameCanvas.soundOn = !GameCanvas.soundOn;
								if (GameCanvas.soundOn) {
									Config.playSound(3, 0);
									return;
								}
								Config.stopSound(1);
								return;
							}
							if (optionIndex == 1) {
								GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
								if (GameCanvas.vibrationOn) {
									Config.vibrate(200);
									return;
								}
							} else if (optionIndex == 2) {
								RaceScreen.debugMode = !RaceScreen.debugMode;
							}
							return;
						}
						if (menuMode == 8) {
							return;
						}
						// Track grid: the cursor moves left, clamped at 0, with a click sound only
						// when it actually moves.
						if (menuMode == 1) {
							if (selectedIndex != 0) {
								Config.playSound(3, 1);
							}
							// Pre-decrement then clamp: from 0 it becomes -1, which fails the test
							// and is set back to 0.
							selectedIndex = --selectedIndex < 0 ? 0 : selectedIndex;
							return;
						}
						// Help page: pageIndex is clamped to 1. There is no return here, so
						// control goes on to move selectedIndex as well.
						if (menuMode == 4) {
							pageIndex = --pageIndex < 1 ? 1 : pageIndex;
						}
						if (menuMode == 0 && popupFlags != 0) {
							return;
						}
						if (selectedIndex != 0) {
							Config.playSound(3, 1);
						}
						selectedIndex = --selectedIndex < 0 ? 0 : selectedIndex;
						return;
					}
					// Flag 8 mirrors flag 4 with increments clamped at itemCount-1.
					if (GameCanvas.wasPressed(8)) {
						if (menuMode == 3) {
							if (optionIndex == 0) {
								GameCanvas.soundOn = !GameCanvas.soundOn;
								if (GameCanvas.soundOn) {
									Config.playSound(3, 0);
									return;
								}
								Config.stopSound(1);
								return;
							}
							if (optionIndex == 1) {
								GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
								if (GameCanvas.vibrationOn) {
									Config.vibrate(200);
									return;
								}
							} else if (optionIndex == 2) {
								RaceScreen.debugMode = !RaceScreen.debugMode;
							}
							return;
						}
						if (menuMode == 8) {
							return;
						}
						if (menuMode == 1) {
							// After clamping, a locked target makes the cursor step back one. From
							// index 2 with the track at index 3 locked, the cursor goes 3 and then
							// back to 2.
							selectedIndex = ++selectedIndex > itemCount - 1 ? itemCount - 1 : selectedIndex;
							if (isLocked(Config.levelTracks[selectedIndex])) {
								selectedIndex--;
							}
							return;
						}
						if (menuMode == 4) {
							pageIndex = ++pageIndex > maxPages ? maxPages : pageIndex;
						}
						if (menuMode == 0 && popupFlags != 0) {
							return;
						}
						if (selectedIndex != itemCount - 1) {
							Config.playSound(3, 1);
						}
						selectedIndex = ++selectedIndex > itemCount - 1 ? itemCount - 1 : selectedIndex;
						return;
					}
					// Flag 1 moves the row cursor with wrap-around; with a popup open it flips
					// buttonIndex between 0 and 1 instead.
					if (GameCanvas.wasPressed(1)) {
						switch (menuMode) {
						case 0:
							if ((popupFlags & 1) != 0) {
								buttonIndex = --buttonIndex < 0 ? 1 : buttonIndex;
								break;
							}
							if (!GameSession.isDemo()) {
								selectedIndex = --selectedIndex < 0 ? itemCount - 1 : selectedIndex;
								break;
							}
							// Demo range is -1..itemCount-1: from -1 the cursor becomes -2, which
							// wraps to the last row, and flag 2 wraps from the last row to -1.
							selectedIndex = --selectedIndex < -1 ? itemCount - 1 : selectedIndex;
							break;
						case 1:
						case 4:
							break;
						case 3:
							if (slideAutoClose == 1 && slideMode == 1) {
								slideTimer = 0;
								return;
							}
							if (popupFlags != 0) {
								if ((popupFlags & 1) != 0) {
									buttonIndex = --buttonIndex < 0 ? 1 : buttonIndex;
								}
								break;
							}
							// Options cursor wraps: from 0 it goes to itemCount-1.
							optionIndex = --optionIndex < 0 ? itemCount - 1 : optionIndex;
							break;
						case 10:
							selectedIndex = --selectedIndex < 0 ? 0 : selectedIndex;
							break;
						default:
							break;
						}
						return;
					}
					// Flag 2 is the increment counterpart of flag 1, with the same popup and slide
					// rules.
					if (GameCanvas.wasPressed(2)) {
						switch (menuMode) {
						case 0:
							if ((popupFlags & 1) != 0) {
								buttonIndex = ++buttonIndex > 1 ? 0 : buttonIndex;
								break;
							}
							if (!GameSession.isDemo()) {
								selectedIndex = ++selectedIndex > itemCount - 1 ? 0 : selectedIndex;
								break;
							}
							selectedIndex = ++selectedIndex > itemCount - 1 ? -1 : selectedIndex;
							break;
						case 1:
						case 4:
							break;
						case 3:
							if (slideAutoClose == 1 && slideMode == 1) {
								slideTimer = 0;
								return;
							}
							if (popupFlags != 0) {
								if ((popupFlags & 1) != 0) {
									buttonIndex = ++buttonIndex > 1 ? 0 : buttonIndex;
								}
								break;
							}
							optionIndex = ++optionIndex > itemCount - 1 ? 0 : optionIndex;
							break;
						case 10:
							selectedIndex = ++selectedIndex > itemCount - 1 ? itemCount - 1 : selectedIndex;
							break;
						default:
							break;
						}
						return;
					}
					return;
				}
				// Activation: the current row is turned into an action id through menuItemIds
				// before anything runs.
				if (GameSession.isDemo()) {
					if (menuMode == 0) {
						if (selectedIndex != 0) {
							// Demo row mapping into row 0 of menuItemIds: header -1 reads slot 7,
							// row 0 reads slot 0, and row k reads slot k+1, so slot 1 is skipped.
							if (selectedIndex == -1) {
								pendingResult = getMenuItem(menuMode, 7);
							} else {
								pendingResult = getMenuItem(menuMode, selectedIndex + 1);
							}
						} else {
							pendingResult = getMenuItem(menuMode, selectedIndex);
						}
					}
				} else {
					pendingResult = getMenuItem(menuMode, selectedIndex);
				}
				// -1 from getMenuItem means no action at this index.
				if (pendingResult < 0) {
					return;
				}
				// Options page: activation acts on the option id under the cursor, not on the
				// menuItemIds value.
				if (menuMode == 3) {
					int option = options[optionIndex];
					if (slideAutoClose == 1 && slideMode == 1) {
						slideTimer = 0;
						return;
					}
					if (option == 21) {
						GameCanvas.soundOn = !GameCanvas.soundOn;
						if (GameCanvas.soundOn) {
							Config.playSound(3, 0);
							return;
						}
						Config.stopSound(1);
						return;
					}
					if (option == 22) {
						GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
						if (GameCanvas.vibrationOn) {
							Config.vibrate(200);
							return;
						}
					} else {
						if (option == 23) {
							RaceScreen.debugMode = !RaceScreen.debugMode;
							return;
						}
						// Save reset is a two-step confirm. The first press opens a 4-row popup,
						// and a second press with the popup open acts on buttonIndex.
						if (option == 62) {
							// The popup reuses the shared panel fields, so the options layout must
							// be rebuilt once the popup closes.
							if (popupFlags == 0) {
								itemCount = 4;
								panelWidth = Config.screenWidth - 6;
								rowHeight = TextRenderer.fontHeights[1] + 0;
								contentWidth = panelWidth;
								contentHeight = itemCount * rowHeight;
								panelX = (Config.screenWidth - contentWidth) >> 1;
								panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
								contentY = panelY + borders[0] + borders[1];
								showConfirmPopup(1, 3);
								return;
							}
							if ((popupFlags & 1) != 0) {
								// Confirm: closing with pendingNotice set makes drawConfirmPopup
								// raise the notice slide on the closing frame; the options layout
								// is restored before the save is reset.
								if (buttonIndex == 0) {
									pendingNotice = true;
									showConfirmPopup(2, 3);
									setupSettingsLayout();
									GameCanvas.resetSave();
									return;
								}
								showConfirmPopup(2, 3);
								setupSettingsLayout();
							}
							return;
						}
					}
					return;
				}
				// Text pages (about, help, upsell, info) have no activation action.
				if (menuMode == 5) {
					return;
				}
				if (menuMode == 4) {
					return;
				}
				if (menuMode == 6) {
					return;
				}
				if (menuMode == 12) {
					return;
				}
				// Level race from the track grid: every slot of menuItemIds row 1 is 100, and the
				// track comes from levelTracks at the cursor.
				if (pendingResult == 100) {
					RaceScreen.gameMode = 0;
					RaceScreen.currentLevel = 3;
					RaceScreen.currentTrack = Config.levelTracks[selectedIndex];
					RaceScreen.baseSpeed = 0;
					RaceScreen.themeIndex = Config.trackThemes[RaceScreen.currentTrack];
					RaceScreen.points = 0;
					// Kept so the results menu can put the grid cursor back on this track.
					lastLevelIndex = selectedIndex;
					GameCanvas.throttleFrame();
					GameCanvas.instance.startGame();
					return;
				}
				// Action 2 starts a race of game mode 1 on a track picked by
				// RaceScreen.pickUnlocked from the lock table; demo does nothing.
				if (pendingResult == 2) {
					if (GameSession.isDemo()) {
						return;
					}
					RaceScreen.gameMode = 1;
					RaceScreen.currentLevel = 5;
					RaceScreen.currentTrack = RaceScreen.pickUnlocked(Config.trackLocked);
					RaceScreen.baseSpeed = 0;
					RaceScreen.themeIndex = Config.trackThemes[RaceScreen.currentTrack];
					RaceScreen.points = 0;
					GameCanvas.throttleFrame();
					GameCanvas.instance.startGame();
					return;
				}
				// Exit confirm: first press opens the popup with title 0; confirming stops sound
				// and ends the MIDlet through destroyApp and notifyDestroyed, cancelling closes
				// the popup and rebuilds the main layout.
				if (pendingResult == 7) {
					if (popupFlags == 0) {
						itemCount = 4;
						panelWidth = Config.screenWidth - 6;
						rowHeight = TextRenderer.fontHeights[1] + 0;
						contentWidth = panelWidth;
						contentHeight = itemCount * rowHeight;
						panelX = (Config.screenWidth - contentWidth) >> 1;
						panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
						contentY = panelY + borders[0] + borders[1];
						showConfirmPopup(1, 0);
						return;
					}
					if ((popupFlags & 1) != 0) {
						if (buttonIndex == 0) {
							Config.stopSound(1);
							GameCanvas.midlet.destroyApp(true);
							GameCanvas.midlet.notifyDestroyed();
							return;
						}
						showConfirmPopup(2, 0);
						setupMainLayout();
					}
					return;
				}
				// With upsell off the main menu's last row yields 6. That value is rewritten to 7
				// here and runs the same exit flow.
				if (pendingResult == 6) {
					if (!upsellEnabled) {
						pendingResult = 7;
						if (popupFlags == 0) {
							itemCount = 4;
							panelWidth = Config.screenWidth - 6;
							rowHeight = TextRenderer.fontHeights[1] + 0;
							contentWidth = panelWidth;
							contentHeight = itemCount * rowHeight;
							panelX = (Config.screenWidth - contentWidth) >> 1;
							panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
							contentY = panelY + borders[0] + borders[1];
							showConfirmPopup(1, 0);
							return;
						}
						if ((popupFlags & 1) != 0) {
							if (buttonIndex == 0) {
								Config.stopSound(1);
								GameCanvas.midlet.destroyApp(true);
								GameCanvas.midlet.notifyDestroyed();
								return;
							}
							showConfirmPopup(2, 0);
							setupMainLayout();
						}
						return;
					}
					// Flag 1 pushes the current page so back returns here; flag 2 reads the URL
					// property and stays on the main menu; any other value enters mode 6 without a
					// push.
					if (upsellFlag == 1) {
						pushPage(menuMode);
						pushSelection(selectedIndex);
					} else if (upsellFlag == 2) {
						try {
							GameCanvas.getAppProperty2("ms-upSellUrl");
							return;
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					}
				} else {
					// Push before setMode, so that both stacks are one deeper when the user goes
					// back and finishTransition can pop the matching cursor.
					pushPage(menuMode);
					pushSelection(selectedIndex);
				}
				setMode(pendingResult, false);
				return;
			}
			return;
		case 3:
			return;
		// In-race list (state 200): the row under the cursor is read once up front and used by
		// every key group below.
		case 200: {
			int selectedItem = currentList[listIndex];
			if (!GameCanvas.wasPressed(64) && !GameCanvas.wasPressed(16)) {
				// Flags 4 and 8 flip sound, vibration or debug when the cursor is on that row; in
				// help view they also turn pages.
				if (GameCanvas.wasPressed(4)) {
					if (selectedItem == 21) {
						GameCanvas.soundOn = !GameCanvas.soundOn;
						if (GameCanvas.soundOn) {
							Config.playSound(3, 10);
						}
					} else if (selectedItem == 22) {
						GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
						if (GameCanvas.vibrationOn) {
							Config.vibrate(200);
						}
					} else if (selectedItem == 23) {
						RaceScreen.debugMode = !RaceScreen.debugMode;
					}
					if ((pauseView & 2) != 0) {
						pageIndex = --pageIndex < 1 ? 1 : pageIndex;
						return;
					}
					return;
				}
				if (GameCanvas.wasPressed(8)) {
					if (selectedItem == 21) {
						GameCanvas.soundOn = !GameCanvas.soundOn;
						if (GameCanvas.soundOn) {
							Config.playSound(3, 10);
						}
					} else if (selectedItem == 22) {
						GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
						if (GameCanvas.vibrationOn) {
							Config.vibrate(200);
						}
					} else if (selectedItem == 23) {
						RaceScreen.debugMode = !RaceScreen.debugMode;
					}
					if ((pauseView & 2) != 0) {
						pageIndex = ++pageIndex > maxPages ? maxPages : pageIndex;
						return;
					}
					return;
				}
				// Flags 1 and 2 move the list cursor with wrap in list view, flip buttonIndex when
				// a popup is open, and do nothing in help view.
				if (GameCanvas.wasPressed(1)) {
					if (popupFlags != 0) {
						if ((popupFlags & 1) != 0) {
							buttonIndex = --buttonIndex < 0 ? 1 : buttonIndex;
							return;
						}
						return;
					}
					if ((pauseView & 1) != 0) {
						listIndex = --listIndex < 0 ? listLength - 1 : listIndex;
						return;
					}
					if ((pauseView & 2) != 0) {
						return;
					}
					return;
				}
				if (GameCanvas.wasPressed(2)) {
					if (popupFlags != 0) {
						if ((popupFlags & 1) != 0) {
							buttonIndex = ++buttonIndex > 1 ? 0 : buttonIndex;
							return;
						}
						return;
					}
					if ((pauseView & 1) != 0) {
						listIndex = ++listIndex > listLength - 1 ? 0 : listIndex;
						return;
					}
					if ((pauseView & 2) != 0) {
						return;
					}
					return;
				}
				// Back: in list view it resumes the race (canvas state 100); in help view it
				// returns to the list.
				if (GameCanvas.wasPressed(128)) {
					if (popupFlags == 0) {
						if ((pauseView & 1) != 0) {
							GameCanvas.state = 100;
							Config.playSound(3, 14);
							listIndex = 0;
							return;
						}
						if ((pauseView & 2) != 0) {
							pauseView = 1;
							loadItems();
							// Lands the cursor back on the help row: it checks slot 3 and steps to
							// 4 when slot 3 is not item 18.
							listIndex = 3;
							if (currentList[listIndex] != 18) {
								listIndex++;
								return;
							}
						}
						return;
					}
					// With a popup open, back closes it and rebuilds the list layout the popup had
					// overwritten.
					showConfirmPopup(2, 2);
					loadItems();
					return;
				}
				return;
			}
			// Activation by item id: 42 resumes, 43 is restart with confirm, 61 ends the race at
			// RaceScreen's finishPlace.
			if (selectedItem == 42) {
				GameCanvas.state = 100;
				Config.playSound(3, 14);
				listIndex = 0;
			} else if (selectedItem == 43) {
				if (popupFlags == 0) {
					itemCount = 4;
					panelWidth = Config.screenWidth - 6;
					rowHeight = TextRenderer.fontHeights[1] + 0;
					contentWidth = panelWidth;
					contentHeight = itemCount * rowHeight;
					panelX = (Config.screenWidth - contentWidth) >> 1;
					panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
					contentY = panelY + borders[0] + borders[1];
					showConfirmPopup(1, 2);
				} else if ((popupFlags & 1) != 0) {
					// Confirm on restart clears the popup outright and resumes into the restarted
					// race; cancel closes it and restores the list layout.
					if (buttonIndex == 0) {
						clearPopup();
						RaceScreen.instance.restart();
						GameCanvas.state = 100;
						listIndex = 0;
						Config.playSound(3, 14);
					} else {
						showConfirmPopup(2, 2);
						loadItems();
					}
				}
			} else if (selectedItem == 61) {
				RaceScreen.instance.setFinished(RaceScreen.instance.finishPlace);
				GameCanvas.state = 100;
				listIndex = 0;
			}
			// These ids are checked after the first chain, so a resume or restart never reaches
			// them.
			if (selectedItem == 21) {
				GameCanvas.soundOn = !GameCanvas.soundOn;
				if (GameCanvas.soundOn) {
					Config.playSound(3, 10);
					return;
				}
				Config.stopSound(1);
				return;
			}
			if (selectedItem == 22) {
				GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
				if (GameCanvas.vibrationOn) {
					Config.vibrate(200);
					return;
				}
				return;
			}
			if (selectedItem == 23) {
				RaceScreen.debugMode = !RaceScreen.debugMode;
				return;
			}
			// Item 18 opens the paged help text inside the list screen; setupHelpLayout must run
			// before pauseView switches so the pages are ready.
			if (selectedItem == 18) {
				if ((pauseView & 1) != 0) {
					setupHelpLayout();
					pauseView = 2;
					return;
				}
				return;
			}
			// Item 13 returns to the main menu after a confirm (title 1); demo instead ends the
			// session.
			if (selectedItem == 13) {
				if (popupFlags == 0) {
					itemCount = 4;
					panelWidth = Config.screenWidth - 6;
					rowHeight = TextRenderer.fontHeights[1] + 0;
					contentWidth = panelWidth;
					contentHeight = itemCount * rowHeight;
					panelX = (Config.screenWidth - contentWidth) >> 1;
					panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
					contentY = panelY + borders[0] + borders[1];
					showConfirmPopup(1, 1);
					return;
				}
				if ((popupFlags & 1) != 0) {
					if (buttonIndex == 0) {
						if (GameSession.isDemo()) {
							GameSession.end(true);
							return;
						}
						// Leaves the race: the popup is cleared, the state goes back to menus,
						// both stacks are emptied so back cannot return into the race, and the
						// race is released.
						clearPopup();
						changeState(0);
						RaceScreen.gameMode = 0;
						clearPageStack();
						clearSelectionStack();
						menuMode = 0;
						selectedIndex = 0;
						setMode(0, false);
						listIndex = 0;
						RaceScreen.instance.release();
						return;
					}
					showConfirmPopup(2, 1);
					loadItems();
				}
				return;
			}
			return;
		}
		// Results menu (state 300): three choices follow stacked stats; flags 1 and 2 wrap
		// tabMenuSelected over tabCount, or flip buttonIndex with a popup open. Flag 128 is not
		// handled here.
		case 300:
			if (!GameCanvas.wasPressed(64) && !GameCanvas.wasPressed(16)) {
				if (GameCanvas.wasPressed(1)) {
					if (popupFlags != 0) {
						if ((popupFlags & 1) != 0) {
							buttonIndex = --buttonIndex < 0 ? 1 : buttonIndex;
							return;
						}
						return;
					}
					tabMenuSelected = --tabMenuSelected < 0 ? tabCount - 1 : tabMenuSelected;
					return;
				}
				if (GameCanvas.wasPressed(2)) {
					if (popupFlags != 0) {
						if ((popupFlags & 1) != 0) {
							buttonIndex = ++buttonIndex > 1 ? 0 : buttonIndex;
							return;
						}
						return;
					}
					tabMenuSelected = ++tabMenuSelected > tabCount - 1 ? 0 : tabMenuSelected;
				}
				return;
			}
			// Choice 0 continues: demo ends the session, a level race returns to the track grid,
			// and any other mode goes back to the main menu with empty stacks.
			if (tabMenuSelected == 0) {
				if (GameSession.isDemo()) {
					GameSession.end(false);
					return;
				}
				if (RaceScreen.gameMode == 0) {
					changeState(0);
					setMode(1, false);
					// Must come after setMode, because setupLevelLayout resets selectedIndex to 0.
					selectedIndex = lastLevelIndex;
					RaceScreen.gameMode = 0;
					return;
				}
				Config.stopSound(1);
				changeState(0);
				clearPageStack();
				clearSelectionStack();
				setMode(0, false);
				RaceScreen.gameMode = 0;
				return;
			}
			// Choice 1 restarts after a confirm (title 2); cancel restores the tab layout the
			// popup overwrote.
			if (tabMenuSelected == 1) {
				if (popupFlags == 0) {
					itemCount = 4;
					panelWidth = Config.screenWidth - 6;
					rowHeight = TextRenderer.fontHeights[1] + 0;
					contentWidth = panelWidth;
					contentHeight = itemCount * rowHeight;
					panelX = (Config.screenWidth - contentWidth) >> 1;
					panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
					contentY = panelY + borders[0] + borders[1];
					showConfirmPopup(1, 2);
					return;
				}
				if ((popupFlags & 1) != 0) {
					if (buttonIndex == 0) {
						clearPopup();
						Config.stopSound(1);
						RaceScreen.instance.restart();
						GameCanvas.state = 100;
						tabMenuSelected = 0;
						Config.playSound(3, 14);
						return;
					}
					showConfirmPopup(2, 2);
					setupTabLayout();
					return;
				}
				return;
			}
			// Choice 2 returns to the main menu after a confirm (title 1), with the same teardown
			// as the in-race list.
			if (tabMenuSelected == 2) {
				if (popupFlags == 0) {
					itemCount = 4;
					panelWidth = Config.screenWidth - 6;
					rowHeight = TextRenderer.fontHeights[1] + 0;
					contentWidth = panelWidth;
					contentHeight = itemCount * rowHeight;
					panelX = (Config.screenWidth - contentWidth) >> 1;
					panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
					contentY = panelY + borders[0] + borders[1];
					showConfirmPopup(1, 1);
					return;
				}
				if ((popupFlags & 1) != 0) {
					if (buttonIndex == 0) {
						clearPopup();
						Config.stopSound(1);
						changeState(0);
						RaceScreen.gameMode = 0;
						clearPageStack();
						clearSelectionStack();
						menuMode = 0;
						setMode(0, false);
						tabMenuSelected = 0;
						RaceScreen.instance.release();
						return;
					}
					showConfirmPopup(2, 1);
					setupTabLayout();
					return;
				}
			}
			return;
		// Info screen: any key restores the mode and cursor stored by saveAction, then clears them
		// to -1.
		case 400:
			if (GameCanvas.anyKeyPressed()) {
				changeState(0);
				setMode(savedAction, false);
				selectedIndex = savedParam;
				RaceScreen.gameMode = 0;
				savedAction = -1;
				savedParam = -1;
				return;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Prepares the info screen's panel and stores where to go after it; changeState(400) is the
	 * only caller.
	 */
	private static void saveAction(int action, int param) {
		setupMessageLayout();
		savedAction = action;
		savedParam = param;
	}

	/**
	 * Switches top-level state and performs the entry work for it; canvas state 10 is set first.
	 */
	public static void changeState(int targetState) {
		GameCanvas.state = 10;
		previousState = screenState;
		screenState = targetState;
		// Clearing keys keeps the press that opened this state from being read again by
		// handleInput.
		if (screenState == 200) {
			GameCanvas.clearKeys();
			return;
		}
		if (screenState == 300) {
			tabMenuSelected = 0;
			Config.stopSound(1);
			GameCanvas.clearKeys();
			return;
		}
		// Menu music restarts only when coming from another state, not when 0 is re-entered.
		if (screenState == 0) {
			if (previousState != 0) {
				Config.playSound(3, 0);
				return;
			}
		} else if (screenState == 400) {
			// On entering the info screen with the last level track current and unlocked, the grid
			// cursor is stored so the info screen returns to mode 1 there.
			tabMenuSelected = 0;
			Config.stopSound(1);
			GameCanvas.clearKeys();
			if (RaceScreen.currentTrack == Config.levelTracks[Config.levelTracks.length - 1]
					&& !isLocked(Config.levelTracks[Config.levelTracks.length - 1])) {
				saveAction(1, selectedIndex);
			}
		}
	}

	/**
	 * Changes menuMode, builds that mode's layout, and on a real change runs the transition;
	 * goingBack picks whether a saved cursor is restored.
	 */
	public static void setMode(int mode, boolean goingBack) {
		previousMode = menuMode;
		menuMode = mode;
		if (menuMode == 0) {
			setupMainLayout();
		} else if (menuMode == 5) {
			setupAboutLayout();
		} else if (menuMode == 4) {
			setupHelpLayout();
		} else if (menuMode == 3) {
			setupSettingsLayout();
		} else if (menuMode == 10) {
			setupGridLayout();
		} else if (menuMode == 1) {
			// Demo cannot open the track grid: canvas state 30 is set and the method returns
			// before any transition, with menuMode already 1.
			if (GameSession.isDemo()) {
				GameCanvas.state = 30;
				return;
			}
			setupLevelLayout();
		} else if (menuMode == 6) {
			setupUpsellLayout();
		} else if (menuMode == 12) {
			setupInfoLayout();
		}
		if (previousMode != menuMode) {
			if (goingBack) {
				finishTransition(false);
				return;
			}
			finishTransition(true);
		}
	}

	/**
	 * With start false (going back) the cursor is restored or reset. A forward move keeps
	 * selectedIndex as the setup layout left it.
	 */
	private static void finishTransition(boolean start) {
		transitioning = start;
		if (!transitioning) {
			// restore the selection saved together with the page being returned to
			if (pageStackSP + 1 == selectionStackSP) {
				selectedIndex = popSelection();
			} else {
				selectedIndex = 0;
			}
		}
		// transitioning is always false on return, whatever start was.
		transitioning = false;
	}

	/**
	 * Draws the screen for screenState; in state 0 each menuMode clears and paints its own page.
	 */
	public static void paint(Graphics g) {
		switch (screenState) {
		case 0:
			if (menuMode == 0) {
				GameCanvas.clearScreen(g, 0);
				drawMainMenu(g);
				return;
			}
			if (menuMode == 1) {
				GameCanvas.clearScreen(g, 0);
				drawGridMenu(g);
				return;
			}
			if (menuMode == 4) {
				GameCanvas.clearScreen(g, 0);
				drawCounterMenu(g);
				return;
			}
			if (menuMode == 6) {
				GameCanvas.clearScreen(g, 0);
				drawTextScroll(g);
				return;
			}
			if (menuMode == 12) {
				GameCanvas.clearScreen(g, 0);
				drawCreditsScroll(g);
				return;
			}
			if (menuMode == 5) {
				GameCanvas.clearScreen(g, 0);
				drawAboutScroll(g);
				return;
			}
			if (menuMode == 3) {
				GameCanvas.clearScreen(g, 0);
				drawOptionsMenu(g);
				return;
			}
			break;
		// The list and results screens call drawConfirmPopup here and again inside their own draw
		// method after painting the background.
		case 200:
			drawConfirmPopup(g);
			drawStatusBar(g);
			drawPauseMenu(g);
			return;
		case 300:
			drawConfirmPopup(g);
			drawStatusBar(g);
			drawTabMenu(g);
			return;
		case 400:
			GameCanvas.clearScreen(g, 0);
			drawInfoMenu(g);
			break;
		default:
			break;
		}
	}

	private static void drawBackground(Graphics g) {
		g.setColor(37119);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
	}

	/**
	 * Main menu: striped panel, highlight bar under the cursor row, labels through the text
	 * lookup, then the slide bar, popup, status bar and soft keys.
	 */
	private static void drawMainMenu(Graphics g) {
		drawBackground(g);
		drawPanel(g, 13, 33);
		int headerOffset = 0;
		// In demo a header row sits above the items, so every item row and the highlight move down
		// by one row; with selectedIndex -1 the highlight lands on the header.
		if (GameSession.isDemo()) {
			headerOffset = rowHeight;
		}
		g.setColor(20110);
		g.fillRect(panelX + borders[3] + 1, headerOffset + contentY + rowHeight * selectedIndex,
				panelWidth - (borders[3] << 1) - 2, rowHeight);
		if (GameSession.isDemo()) {
			if (selectedIndex == -1) {
				TextRenderer.drawText(5, g, 65, Config.centerX, contentY + 0, 17);
			} else {
				TextRenderer.drawText(1, g, 65, Config.centerX, contentY + 0, 17);
			}
		}
		for (int row = 0; row < itemCount; row++) {
			int rowY = headerOffset + rowHeight * row + contentY;
			int mapOffset = 0;
			if (GameSession.isDemo()) {
				mapOffset = 2;
			}
			// itemTextMap[2] belongs only to the demo header layout. Demo starts at offset 2, and
			// non-demo rows from 2 on skip that entry. With upsell off, row 4 uses +1 and rows
			// from 5 use +2, which skips itemTextMap[6].
			int textId = itemTextIds[itemTextMap[row + mapOffset]];
			// Non-demo row 2 reads itemTextMap[3] = 3, so the label is itemTextIds[3] = 16; demo
			// row 0 reads itemTextMap[2] = 11, giving 66.
			if (!GameSession.isDemo() && row >= 2) {
				textId = itemTextIds[itemTextMap[row + mapOffset + 1]];
			}
			if (!upsellEnabled) {
				if (row >= 5) {
					textId = itemTextIds[itemTextMap[row + mapOffset + 2]];
				} else if (row == 4) {
					textId = itemTextIds[itemTextMap[row + mapOffset + 1]];
				}
			}
			// With upsell off, selectedIndex 5 also highlights row 6.
			if (row == selectedIndex) {
				TextRenderer.drawText(5, g, textId, Config.centerX, rowY, 17);
			} else if (row == 6 && !upsellEnabled && selectedIndex == 5) {
				TextRenderer.drawText(5, g, textId, Config.centerX, rowY, 17);
			} else {
				TextRenderer.drawText(1, g, textId, Config.centerX, rowY, 17);
			}
		}
		drawSlideOverlay(g);
		drawConfirmPopup(g);
		drawStatusBar(g);
		if (menuMode == 0) {
			GameCanvas.drawSoftKeys(g, 2);
			return;
		}
		GameCanvas.drawSoftKeys(g, 3);
	}

	/**
	 * Paged help text: a page counter sits at the header's right edge, and arrow marks show when
	 * earlier or later pages exist.
	 */
	private static void drawCounterMenu(Graphics g) {
		drawBackground(g);
		drawPanel(g, 18, 33);
		TextRenderer.drawText(3, g, new StringBuffer().append(pageIndex).append("/").append(maxPages).toString(),
				panelX + contentWidth - borders[3], panelY, 40);
		g.setClip(panelX, contentY, contentWidth, contentHeight);
		g.setColor(11131647);
		g.fillRect(panelX + borders[3] + 1, contentY + 1, contentWidth - ((borders[3] + 1) << 1), contentHeight - 1);
		if (pageIndex != 1) {
			TextRenderer.drawText(2, g, "<", panelX + 1 + borders[3], Config.centerY, 6);
		}
		if (pageIndex != maxPages) {
			TextRenderer.drawText(2, g, ">", panelX + contentWidth - borders[3], Config.centerY, 10);
		}
		String[] arr = wrappedText;
		int n2 = Config.centerX;
		// Each page is the next contentHeight slice of the wrapped text: with contentHeight 100 on
		// page 3, the text starts at contentY - 199 and the clip shows only its third slice.
		int n3 = contentY - (pageIndex - 1) * contentHeight - 0 + 1;
		TextRenderer.charWidth(2, '<');
		TextRenderer.drawLines(2, g, arr, n2, n3, 17);
		// Clip is restored to the full screen so later drawing is not cut to the panel.
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		drawStatusBar(g);
		GameCanvas.drawSoftKeys(g, 1);
	}

	/**
	 * Info screen: text 35 wrapped to the content width less one row height and drawn at the
	 * screen centre.
	 */
	private static void drawInfoMenu(Graphics g) {
		drawBackground(g);
		drawPanel(g, 34, 33);
		g.setColor(11131647);
		g.fillRect(panelX + borders[3] + 1, contentY + 1, contentWidth - ((borders[3] + 1) << 1), contentHeight - 1);
		TextRenderer.drawWrappedText(2, g, 35, Config.centerX, Config.centerY, contentWidth - rowHeight, 3);
		drawStatusBar(g);
		GameCanvas.drawSoftKeys(g, 2);
	}

	/**
	 * Upsell text scrolling up from the panel's vertical middle, clipped to the content area.
	 */
	private static void drawTextScroll(Graphics g) {
		drawBackground(g);
		drawPanel(g, 58, 33);
		g.setColor(11131647);
		g.fillRect(panelX + borders[3] + 1, contentY + 1, contentWidth - ((borders[3] + 1) << 1), contentHeight - 1);
		g.setClip(panelX, contentY, contentWidth, contentHeight);
		// Once the text has moved past its height plus half the panel, the offset resets to 15.
		// While above 5 it loses 2 per frame without drawing (15 to 14, 13 to 12, down to 6), so
		// about five blank frames pass before it reappears.
		textScrollY = textScrollY - 1 < -totalHeight - (contentHeight >> 1) ? 15 : textScrollY - 1;
		if (textScrollY > 5) {
			textScrollY--;
		} else {
			TextRenderer.drawLines(2, g, wrappedText, Config.centerX,
					contentY + (contentHeight >> 1) + textScrollY, 17);
		}
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		drawStatusBar(g);
		GameCanvas.drawSoftKeys(g, 1);
	}

	/**
	 * Scrolls the info text with the same offset rules as drawTextScroll.
	 */
	private static void drawCreditsScroll(Graphics g) {
		drawBackground(g);
		drawPanel(g, 58, 33);
		g.setColor(11131647);
		g.fillRect(panelX + borders[3] + 1, contentY + 1, contentWidth - ((borders[3] + 1) << 1), contentHeight - 1);
		g.setClip(panelX, contentY, contentWidth, contentHeight);
		textScrollY = textScrollY - 1 < -totalHeight - (contentHeight >> 1) ? 15 : textScrollY - 1;
		if (textScrollY > 5) {
			textScrollY--;
		} else {
			TextRenderer.drawLines(2, g, wrappedText, Config.centerX,
					contentY + (contentHeight >> 1) + textScrollY, 17);
		}
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		drawStatusBar(g);
		GameCanvas.drawSoftKeys(g, 1);
	}

	/**
	 * Track grid: one square per level track in a row, unlocked squares numbered from 1, short
	 * bars linking neighbours, a frame on the cursor, the track name above and text 4 below.
	 */
	private static void drawGridMenu(Graphics g) {
		drawBackground(g);
		drawPanel(g, 14, 33);
		int cellHeight = rowHeight >> 1;
		g.setColor(37119);
		g.fillRect(panelX + borders[3] + 1, contentY + rowHeight, contentWidth - ((borders[3] + 1) << 1),
				contentHeight - (rowHeight << 1));
		g.setColor(11131647);
		g.fillRect(panelX + borders[3] + 1, contentY + rowHeight, contentWidth - ((borders[3] + 1) << 1), cellHeight);
		g.setColor(20110);
		g.fillRect(panelX + borders[3] + 1, contentY + (rowHeight << 2) + rowHeight,
				contentWidth - ((borders[3] + 1) << 1), rowHeight);
		g.fillRect(panelX + borders[3] + 1, contentY + (rowHeight << 2) + rowHeight - cellHeight,
				contentWidth - ((borders[3] + 1) << 1), cellHeight);
		int gap;
		// n squares of 4 units plus n-1 gaps of 1 unit need 5n-1 units: width 170 with 10 tracks
		// gives 170/49 = 3, so squares are 12 px; the cap keeps squares no taller than 2*rowHeight
		// - 6.
		if ((gap = contentWidth / (5 * itemCount - 1)) << 2 > (rowHeight << 1) - 6) {
			gap = ((rowHeight << 1) - 6) >> 2;
		}
		int cellWidth = gap << 2;
		// Centres the row: with width 170, ten 12 px squares and nine 3 px gaps, (170-120-27)/2 =
		// 11 px margin.
		int gridX = panelX + ((contentWidth - cellWidth * itemCount - gap * (itemCount - 1)) >> 1);
		int gridY = contentY + rowHeight + ((contentHeight - (rowHeight << 1) - cellWidth) >> 1);
		for (int i = 0; i < Config.levelTracks.length; i++) {
			if (!isLocked(Config.levelTracks[i])) {
				g.setColor(11131647);
			} else {
				g.setColor(4868682);
			}
			g.fillRect(gridX + (cellWidth + gap) * i, gridY, cellWidth, cellWidth);
			if (!isLocked(Config.levelTracks[i])) {
				TextRenderer.drawText(1, g, new StringBuffer().append("").append(i + 1).toString(),
						gridX + (cellWidth + gap) * i + (cellWidth >> 1), gridY + cellWidth - (gap << 1), 3);
			}
			// The bar fills the gap to the left of square i, at the square's vertical middle.
			if (i != 0) {
				g.setColor(20110);
				g.fillRect(gridX + cellWidth + (cellWidth + gap) * (i - 1), gridY + (cellWidth >> 1) - 1, gap, 2);
			}
		}
		g.setColor(20110);
		// Two nested rectangles give a 2 px frame around the cursor's square.
		g.drawRect(gridX + (cellWidth + gap) * selectedIndex - 1, gridY - 1, cellWidth + 1, cellWidth + 1);
		g.drawRect(gridX + (cellWidth + gap) * selectedIndex, gridY, cellWidth - 1, cellWidth - 1);
		TextRenderer.drawText(1, g,
				Config.trackNames[Config.trackNameIndex[Config.levelTracks[selectedIndex]]],
				Config.centerX, contentY + (cellHeight + rowHeight >> 1), 3);
		TextRenderer.drawText(5, g, 4, Config.centerX, contentY + contentHeight - (cellHeight + rowHeight >> 1), 3);
		drawStatusBar(g);
		GameCanvas.drawSoftKeys(g, 3);
	}

	/**
	 * About text scrolling up from the bottom of the content area; it restarts at 5 once it passes
	 * its height plus the panel height.
	 */
	private static void drawAboutScroll(Graphics g) {
		drawBackground(g);
		drawPanel(g, 17, 33);
		g.setClip(panelX, contentY, contentWidth, contentHeight);
		g.setColor(11131647);
		g.fillRect(panelX + borders[3] + 1, contentY + 1, contentWidth - ((borders[3] + 1) << 1), contentHeight - 1);
		aboutScrollY = aboutScrollY - 1 < -aboutHeight - contentHeight ? 5 : aboutScrollY - 1;
		try {
			// Any exception from line drawing is printed, so the clip reset and the rest of the
			// frame still run.
			TextRenderer.drawLines(2, g, aboutLines, Config.centerX, aboutScrollY + contentY + contentHeight, 17);
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		drawStatusBar(g);
		GameCanvas.drawSoftKeys(g, 1);
	}

	/**
	 * Options page: labels on the left and, for sound and vibration, a "< on/off >" value centred
	 * at four fifths of the panel width.
	 */
	private static void drawOptionsMenu(Graphics g) {
		drawBackground(g);
		drawPanel(g, 16, 33);
		g.setColor(20110);
		g.fillRect(panelX + borders[3] + 1, contentY + rowHeight * optionIndex, panelWidth - (borders[3] << 1) - 2,
				rowHeight);
		int y0 = panelY + borders[0] + borders[1] + 0;
		int labelX = panelX + borders[3] + 2;
		int valueX = panelX - borders[3] + ((panelWidth / 5) << 2);
		for (int i = 0; i < options.length; i++) {
			int style;
			if (i == optionIndex) {
				style = 5;
			} else {
				style = 1;
			}
			TextRenderer.drawText(style, g, options[i], labelX, y0 + rowHeight * i, 20);
			if (options[i] == 21) {
				textRow = GameCanvas.soundOn ? 24 : 25;
				TextRenderer.drawText(style, g, new StringBuffer().append("< ").append(GameCanvas.texts[textRow])
						.append(" >").toString(), valueX, y0 + rowHeight * i, 17);
			} else if (options[i] == 22) {
				textRow = GameCanvas.vibrationOn ? 24 : 25;
				TextRenderer.drawText(style, g, new StringBuffer().append("< ").append(GameCanvas.texts[textRow])
						.append(" >").toString(), valueX, y0 + rowHeight * i, 17);
			}
		}
		drawSlideOverlay(g);
		drawConfirmPopup(g);
		drawStatusBar(g);
		// Soft keys are drawn only while no slide bar is showing; an open popup switches them to
		// set 2.
		if (slideMode == 0) {
			if (popupFlags == 0) {
				GameCanvas.drawSoftKeys(g, 3);
				return;
			}
			GameCanvas.drawSoftKeys(g, 2);
		}
	}

	/**
	 * Shared panel frame: header strip, white body with inset border and alternating stripes, and
	 * the title text. Label 13 (main menu) gets no header or title.
	 */
	private static void drawPanel(Graphics g, int label, int anchor) {
		if (label != 13) {
			g.setColor(20110);
			g.fillRect(panelX, panelY - TextRenderer.fontHeights[0] - 0, contentWidth, TextRenderer.fontHeights[0] + 0);
		}
		g.setColor(16777215);
		g.fillRect(panelX, panelY, contentWidth - 1, contentHeight + (borders[2] << 1));
		int bottomOffset = 0;
		// The results menu (label 46) has three stat rows above its choices, so the stripes start
		// three rows lower.
		if (label == 46) {
			bottomOffset = rowHeight * 3;
		}
		int visible = itemCount;
		// Demo's extra header row on the main menu needs one more stripe.
		if (GameSession.isDemo() && screenState == 0) {
			visible++;
		}
		for (int i = 0; i < visible; i++) {
			if (i % 2 == 0) {
				g.setColor(11131647);
				g.fillRect(panelX + borders[3], contentY + i * rowHeight + bottomOffset,
						contentWidth - (borders[3] << 1) - 1, rowHeight);
			}
		}
		if (label != 13) {
			g.setColor(0);
			g.drawRect(panelX, panelY - TextRenderer.fontHeights[0] - 0, contentWidth - 1,
					TextRenderer.fontHeights[0] + 0);
		}
		g.drawRect(panelX, panelY, contentWidth - 1, contentHeight + (borders[2] << 1));
		g.setColor(17792);
		g.drawRect(panelX + borders[3], panelY + borders[1], contentWidth - (borders[3] << 1) - 1, contentHeight);
		// With anchor bit 1 set the title is placed at the screen's centre x; otherwise it starts
		// at the panel's left edge.
		if (label >= 0 && label != 13) {
			if ((anchor & 1) != 0) {
				TextRenderer.drawText(0, g, label, Config.centerX, panelY, anchor);
				return;
			}
			TextRenderer.drawText(0, g, label, panelX, panelY, anchor);
		}
	}

	/**
	 * Lays out the in-race list from Config.settingsItems and puts the cursor on row 0; it is also
	 * called after a popup closes, because the popup overwrote these fields.
	 */
	public static void loadItems() {
		currentList = Config.settingsItems;
		listLength = currentList.length;
		itemCount = listLength;
		panelWidth = Config.screenWidth - 6;
		rowHeight = TextRenderer.fontHeights[1] + 0;
		contentWidth = panelWidth;
		contentHeight = itemCount * rowHeight;
		panelX = (Config.screenWidth - contentWidth) >> 1;
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
		contentY = panelY + borders[0] + borders[1];
		listIndex = 0;
	}

	/**
	 * Called before entering state 200 from a race: state 200 reads the pause list in list view.
	 */
	public static void suspendRace() {
		pauseView = 1;
		loadItems();
	}

	/**
	 * In-race list screen: list view draws the rows with live sound and vibration values; help
	 * view reuses the paged help drawing.
	 */
	private static void drawPauseMenu(Graphics g) {
		drawBackground(g);
		// While setupHelpLayout is running, the list is not drawn.
		if (!layoutInProgress && (pauseView & 1) != 0) {
			drawPanel(g, 41, 33);
			g.setColor(20110);
			g.fillRect(panelX + borders[3] + 1, contentY + rowHeight * listIndex,
					panelWidth - ((borders[3] + 1) << 1), rowHeight);
			for (int i = 0; i < listLength; i++) {
				int yy = rowHeight * i + contentY + 0;
				if (currentList[i] == 21) {
					TextRenderer.drawText(1, g,
							new StringBuffer().append(GameCanvas.texts[currentList[i]]).append(" < ")
									.append(GameCanvas.texts[GameCanvas.soundOn ? 24 : 25]).append(" > ")
									.toString(), Config.centerX, yy, 17);
				} else if (currentList[i] == 22) {
					TextRenderer.drawText(1, g,
							new StringBuffer().append(GameCanvas.texts[currentList[i]]).append(" < ")
									.append(GameCanvas.texts[GameCanvas.vibrationOn ? 24 : 25]).append(" > ")
									.toString(), Config.centerX, yy, 17);
				} else {
					TextRenderer.drawText(1, g, currentList[i], Config.centerX, yy, 17);
				}
			}
			drawSlideOverlay(g);
			drawConfirmPopup(g);
			drawStatusBar(g);
			GameCanvas.drawSoftKeys(g, 3);
			return;
		}
		if ((pauseView & 2) != 0) {
			drawCounterMenu(g);
			GameCanvas.drawSoftKeys(g, 1);
		}
	}

	/**
	 * Results menu layout: three choices plus three stat rows, so contentHeight is six rows.
	 */
	public static void setupTabLayout() {
		tabCount = 3;
		itemCount = tabCount;
		panelWidth = Config.screenWidth - 6;
		rowHeight = TextRenderer.fontHeights[1] + 0;
		contentWidth = panelWidth;
		contentHeight = (itemCount + 3) * rowHeight;
		panelX = (Config.screenWidth - contentWidth) >> 1;
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
		contentY = panelY + borders[0] + borders[1];
	}

	/**
	 * Results menu: points, finish position and formatted finish time, then choices 47, 43 and 13,
	 * with the highlight offset by the three stat rows.
	 */
	private static void drawTabMenu(Graphics g) {
		drawBackground(g);
		drawPanel(g, 46, 33);
		g.setColor(37119);
		g.fillRect(panelX + borders[3] + 1, contentY + 1, contentWidth - ((borders[3] + 1) << 1),
				contentHeight - rowHeight * itemCount - 1);
		g.setColor(20110);
		g.drawLine(panelX + borders[3] + 1, contentY + rowHeight * itemCount,
				panelX + contentWidth - (borders[3] + 1), contentY + rowHeight * itemCount);
		int row1Y = contentY + 0;
		int labelX = panelX + borders[3] + 2;
		int valueX = panelX + contentWidth - borders[3] - 2;
		g.setColor(20110);
		g.fillRect(panelX + borders[3] + 1, contentY + rowHeight * 3 + rowHeight * tabMenuSelected,
				panelWidth - ((borders[3] + 1) << 1), rowHeight);
		TextRenderer.drawText(1, g, 48, labelX, row1Y + 1, 20);
		TextRenderer.drawText(1, g, new StringBuffer().append("").append(RaceScreen.points).toString(), valueX, row1Y + 1, 24);
		row1Y += rowHeight;
		TextRenderer.drawText(1, g, 51, labelX, row1Y, 20);
		TextRenderer.drawText(1, g, "" + RaceScreen.finishPosition, valueX, row1Y, 24);
		row1Y += rowHeight;
		TextRenderer.drawText(1, g, 49, labelX, row1Y, 20);
		TextRenderer.drawText(1, g,
				new StringBuffer().append("").append(RaceScreen.formatTime(RaceScreen.finishFrames, true)).toString(), valueX,
				row1Y, 24);
		row1Y += rowHeight + 0;
		// Choices 43 and 13 use the same ids the in-race list acts on for restart and return to
		// menu.
		TextRenderer.drawText(1, g, 47, Config.centerX, row1Y, 17);
		row1Y += rowHeight;
		TextRenderer.drawText(1, g, 43, Config.centerX, row1Y, 17);
		row1Y += rowHeight;
		TextRenderer.drawText(1, g, 13, Config.centerX, row1Y, 17);
		drawSlideOverlay(g);
		drawConfirmPopup(g);
		drawStatusBar(g);
		GameCanvas.drawSoftKeys(g, 2);
	}

	/**
	 * Steps the cache states, then builds the main menu layout.
	 */
	private static void refreshLayout() {
		try {
			updateCacheStates();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setupMainLayout();
	}

	/**
	 * Upsell stays on only if the ms-upSellUrl property is present and non-empty and ms-upSell is
	 * not 0.
	 */
	private static void loadUpsellConfig() {
		upsellFlag = GameCanvas.getIntProperty("ms-upSell");
		if (GameCanvas.getAppProperty2("ms-upSellUrl") == null || GameCanvas.getAppProperty2("ms-upSellUrl").equals("")
				|| upsellFlag == 0) {
			upsellEnabled = false;
		}
	}

	/**
	 * Main menu rows: 7 with upsell, 6 without, one fewer in demo. Demo then adds the header row
	 * to the height, so 7 with upsell in demo still spans 7 rows.
	 */
	private static void setupMainLayout() {
		itemCount = upsellEnabled ? menuSizes[0] - 1 : menuSizes[0] - 2;
		if (GameSession.isDemo()) {
			itemCount--;
		}
		panelWidth = Config.screenWidth - 6;
		rowHeight = TextRenderer.fontHeights[1] + 0;
		contentWidth = panelWidth;
		int visible = itemCount;
		if (GameSession.isDemo()) {
			visible++;
		}
		contentHeight = visible * rowHeight;
		panelX = (Config.screenWidth - contentWidth) >> 1;
		// The panel sits 5 px above centre.
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1] - 5;
		contentY = panelY + borders[0] + borders[1] + 0;
	}

	/**
	 * Reuses panelWidth and rowHeight from an earlier layout and starts the about scroll at 5.
	 */
	private static void setupAboutLayout() {
		itemCount = menuSizes[5];
		contentWidth = panelWidth;
		contentHeight = itemCount * rowHeight;
		panelX = (Config.screenWidth - contentWidth) >> 1;
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
		contentY = panelY + borders[0] + borders[1];
		aboutScrollY = 5;
		selectedIndex = 0;
	}

	/**
	 * Builds the upsell page: text 59 formatted with the ms-upSellUrl property, measured and
	 * wrapped 20 px narrower than the content.
	 */
	private static void setupUpsellLayout() {
		itemCount = menuSizes[5];
		panelWidth = Config.screenWidth - 6;
		rowHeight = TextRenderer.fontHeights[1] + 0;
		contentWidth = panelWidth;
		contentHeight = itemCount * rowHeight;
		panelX = (Config.screenWidth - contentWidth) >> 1;
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
		contentY = panelY + borders[0] + borders[1];
		textScrollY = 5;
		String text = GameCanvas.getFormattedText(59, GameCanvas.getAppProperty2("ms-upSellUrl"));
		totalHeight = TextRenderer.textHeight(2, text, contentWidth - 20);
		wrappedText = GameCanvas.wrapText(text, contentWidth - 20, 2);
		selectedIndex = 0;
	}

	/**
	 * Same layout as the upsell page, using text 63.
	 */
	private static void setupInfoLayout() {
		itemCount = menuSizes[5];
		panelWidth = Config.screenWidth - 6;
		rowHeight = TextRenderer.fontHeights[1] + 0;
		contentWidth = panelWidth;
		contentHeight = itemCount * rowHeight;
		panelX = (Config.screenWidth - contentWidth) >> 1;
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
		contentY = panelY + borders[0] + borders[1];
		textScrollY = 5;
		String text = GameCanvas.getText(63);
		totalHeight = TextRenderer.textHeight(2, text, contentWidth - 20);
		wrappedText = GameCanvas.wrapText(text, contentWidth - 20, 2);
		selectedIndex = 0;
	}

	/**
	 * Options layout: one row per entry of Config.optionList plus a spare row, with both cursors
	 * reset to 0. Panel width and x are kept from the previous layout.
	 */
	private static void setupSettingsLayout() {
		options = Config.optionList;
		optionCount = options.length;
		itemCount = optionCount;
		contentHeight = (itemCount + 1) * rowHeight;
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
		contentY = panelY + borders[0] + borders[1];
		selectedIndex = 0;
		optionIndex = 0;
	}

	/**
	 * Takes its row count from menuSizes slot 10 and adds four rows of height; panel width and x
	 * are kept.
	 */
	private static void setupGridLayout() {
		itemCount = menuSizes[10];
		contentHeight = (itemCount + 4) * rowHeight;
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
		contentY = panelY + borders[0] + borders[1];
		selectedIndex = 0;
	}

	/**
	 * Track grid: one square per level track inside a fixed six-row panel.
	 */
	private static void setupLevelLayout() {
		itemCount = Config.levelTracks.length;
		contentHeight = 6 * rowHeight;
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
		contentY = panelY + borders[0] + borders[1];
		selectedIndex = 0;
	}

	/**
	 * Help text split into pages of contentHeight. The width leaves room for two arrow marks and
	 * 20 px.
	 */
	private static void setupHelpLayout() {
		layoutInProgress = true;
		itemCount = menuSizes[4];
		contentWidth = panelWidth;
		contentHeight = (itemCount + 1) * rowHeight;
		panelX = (Config.screenWidth - contentWidth) >> 1;
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1];
		contentY = panelY + borders[0] + borders[1];
		totalHeight = TextRenderer.textHeight(2, 28, contentWidth - (TextRenderer.charWidth(2, '<') << 1) - 20);
		wrappedText = GameCanvas.wrapText(GameCanvas.texts[28],
				contentWidth - (TextRenderer.charWidth(2, '<') << 1) - 20, 2);
		// Ceiling division with a minimum of 1: text 200 px tall in an 84 px panel gives 2 full
		// pages plus a remainder, so maxPages is 3.
		if (totalHeight <= contentHeight) {
			maxPages = 1;
		} else if (totalHeight % contentHeight == 0) {
			maxPages = totalHeight / contentHeight;
		} else {
			maxPages = (totalHeight / contentHeight) + 1;
		}
		selectedIndex = 0;
		pageIndex = 1;
		layoutInProgress = false;
	}

	/**
	 * Info screen layout: five rows, raised by half the soft-key bar height; contentWidth is kept
	 * from the previous layout.
	 */
	private static void setupMessageLayout() {
		itemCount = menuSizes[4];
		rowHeight = TextRenderer.fontHeights[1] + 0;
		contentHeight = 5 * rowHeight;
		panelX = (Config.screenWidth - contentWidth) >> 1;
		panelY = Config.centerY - (contentHeight >> 1) - borders[0] - borders[1]
				- (GameCanvas.getSoftKeyHeight() >> 1);
		contentY = panelY + borders[0] + borders[1];
	}

	/**
	 * -1 for an index past the row's end, as on the one-entry help row after a page turn moved
	 * the cursor; row 7 is empty.
	 */
	private static int getMenuItem(int menuType, int index) {
		return index < menuItemIds[menuType].length ? menuItemIds[menuType][index] : -1;
	}

	/**
	 * Allocates the stack and fills every slot with -1; resetMenu calls it before anything is
	 * pushed.
	 */
	private static void initPages() {
		pageStack = new int[20];
		clearPageStack();
	}

	private static void initSelections() {
		selectionStack = new int[20];
		clearSelectionStack();
	}

	/**
	 * Also resets pageStackSP, so it empties both stacks' pointers at once.
	 */
	public static void clearSelectionStack() {
		for (int i = 0; i < 20; i++) {
			selectionStack[i] = -1;
		}
		pageStackSP = 0;
		selectionStackSP = 0;
	}

	/**
	 * Resets only the page stack. The leave-race paths follow it with clearSelectionStack so the
	 * two pointers stay in step.
	 */
	public static void clearPageStack() {
		for (int i = 0; i < 20; i++) {
			pageStack[i] = -1;
		}
		pageStackSP = 0;
	}

	/**
	 * A push is dropped when the stack already holds 19 entries, so one of the 20 slots is never
	 * used.
	 */
	private static void pushSelection(int val) {
		if (selectionStackSP + 1 < 20) {
			selectionStack[selectionStackSP] = val;
			selectionStackSP++;
		}
	}

	/**
	 * Returns -1 on an empty stack and writes -1 into the freed slot.
	 */
	private static int popSelection() {
		int val = -1;
		if (selectionStackSP > 0) {
			selectionStackSP--;
			val = selectionStack[selectionStackSP];
			selectionStack[selectionStackSP] = -1;
		}
		return val;
	}

	private static void pushPage(int val) {
		if (pageStackSP + 1 < 20) {
			pageStack[pageStackSP] = val;
			pageStackSP++;
		}
	}

	private static int popPage() {
		int val = -1;
		if (pageStackSP > 0) {
			pageStackSP--;
			val = pageStack[pageStackSP];
			pageStack[pageStackSP] = -1;
		}
		return val;
	}

	/**
	 * Takes a track id (a value from Config.levelTracks), not a grid position.
	 */
	public static boolean isLocked(int index) {
		return Config.trackLocked[index];
	}

	public static void setLocked(int index, boolean locked) {
		Config.trackLocked[index] = locked;
	}

	/**
	 * Fills the soft-key strip at the screen bottom and draws a dividing line just above it.
	 */
	private static void drawStatusBar(Graphics g) {
		g.setColor(20110);
		g.fillRect(0, Config.screenHeight - GameCanvas.getSoftKeyHeight(), Config.screenWidth,
				GameCanvas.getSoftKeyHeight());
		g.setColor(0);
		g.drawLine(0, Config.screenHeight - GameCanvas.getSoftKeyHeight() - 1, Config.screenWidth,
				Config.screenHeight - GameCanvas.getSoftKeyHeight() - 1);
	}

	// sliding message bar above the soft keys
	private static void drawSlideOverlay(Graphics g) {
		// The bar's resting place is above the soft-key bar, and each frame moves it by
		// slideHeight/8 px. With slideHeight 16 it rises in 8 frames and falls, at double speed,
		// in 4.
		if (slideMode != 0) {
			int bottom = Config.screenHeight - GameCanvas.getSoftKeyHeight();
			// Lowering phase: the bar drops to the bottom edge first; once there, the text x
			// resets to 5.
			if (slideLowering != 0) {
				slideY = slideY + slideHeight / 8 > bottom ? bottom : slideY + slideHeight / 8;
				if (slideY == bottom) {
					slideLowering = 0;
					tickerX = 5;
				}
			} else {
				if ((slideMode & 1) != 0) {
					slideY = slideY - slideHeight / 8 < bottom - slideHeight ? bottom - slideHeight
							: slideY - slideHeight / 8;
				} else if ((slideMode & 2) != 0) {
					// On reaching the bottom, resetSlide clears the text mode together with the -1
					// index, so no text is drawn from that index.
					slideY = slideY + ((slideHeight / 8) << 1) > bottom ? bottom : slideY + ((slideHeight / 8) << 1);
					if (slideY == bottom) {
						resetSlide();
						slideMode = 0;
						slideTextMode = 0;
					}
					// On the grid with the last level track unlocked, or on the options page, an
					// auto-closing bar is reset at once instead of finishing its drop.
					if (menuMode == 1 && slideAutoClose == 1) {
						if (!isLocked(Config.levelTracks[Config.levelTracks.length - 1])) {
							resetSlide();
						}
					} else if (menuMode == 3 && slideAutoClose == 1) {
						resetSlide();
					}
				}
				// Ticker text scrolls only while the bar is fully raised.
				if ((slideTextMode & 1) != 0 && slideY == bottom - slideHeight) {
					tickerX -= 3;
					if (tickerX < -TextRenderer.textWidth(1, slideTextIds[slideTextIndex])) {
						tickerX = Config.screenWidth;
					}
				}
				// The timer counts down from 80; when it passes below 0 the bar is switched to
				// dropping. Zeroing it from the back key makes this happen on the next frame.
				if (slideAutoClose == 1) {
					slideTimer--;
					if (slideTimer < 0) {
						setSlide(1, 2, 2, slideTextIndex);
					}
				}
			}
			g.setColor(20110);
			g.fillRect(0, slideY, Config.screenWidth, slideHeight);
			// Text mode 2 draws wrapped text centred in the bar; mode 1 draws the single-line
			// ticker at tickerX.
			if ((slideTextMode & 2) != 0) {
				TextRenderer.drawWrappedText(1, g, slideTextIds[slideTextIndex], tickerX, slideY + slideHeight / 2,
						Config.screenWidth - (tickerX << 1), 6);
				return;
			}
			if ((slideTextMode & 1) != 0) {
				TextRenderer.drawText(1, g, slideTextIds[slideTextIndex], tickerX, slideY + 1, 20);
			}
		}
	}

	/**
	 * Starts a slide. An auto-closing rising bar gets the 80-frame timer; a manual rising bar gets
	 * no timer and starts its ticker at the right edge.
	 */
	private static void setSlide(int autoClose, int mode, int textMode, int textIndex) {
		slideAutoClose = autoClose;
		if (slideAutoClose == 1 && mode == 1) {
			slideTimer = 80;
			slideHeight = SLIDE_HEIGHT;
		} else if (slideAutoClose == 0 && mode == 1) {
			slideTimer = 0;
			tickerX = Config.screenWidth;
			slideHeight = slideHeightDefault;
		}
		// An auto-closing bar begins by dropping to the bottom before rising, since slideLowering
		// takes the autoClose value.
		slideLowering = slideAutoClose;
		slideMode = mode;
		slideTextMode = textMode;
		slideTextIndex = textIndex;
	}

	// yes/no confirmation dialog
	private static void drawConfirmPopup(Graphics g) {
		// Yes/no popup: title at the panel top, two answer rows, highlight on buttonIndex+1; the
		// caller must have set a 4-row layout before opening it.
		if (popupFlags != 0) {
			int keyBarHeight = 0;
			if (screenState != 200 && screenState != 300) {
				if (screenState == 0) {
					keyBarHeight = GameCanvas.getSoftKeyHeight();
				}
			} else {
				keyBarHeight = 0;
			}
			// popupY moves up by a quarter of POPUP_HEIGHT per frame until it rests above the
			// soft-key bar (in state 0) or the screen bottom.
			if ((popupFlags & 1) != 0) {
				popupY = popupY - POPUP_HEIGHT / 4 < Config.screenHeight - keyBarHeight - POPUP_HEIGHT
						? Config.screenHeight - keyBarHeight - POPUP_HEIGHT
						: popupY - POPUP_HEIGHT / 4;
			} else if ((popupFlags & 2) != 0) {
				// Closing frame: the flag is cleared, but the box is still painted this one frame
				// unless the pending action is 7, which returns here.
				popupFlags = 0;
				if (pendingResult == 7) {
					return;
				}
				if (pendingNotice) {
					pendingNotice = false;
					setSlide(1, 1, 2, 0);
				}
			}
			drawBackground(g);
			g.setColor(20110);
			g.fillRect(panelX, panelY - TextRenderer.fontHeights[0] - 0, contentWidth, TextRenderer.fontHeights[0] + 0);
			g.setColor(16777215);
			g.fillRect(panelX, panelY, contentWidth - 1, contentHeight + (borders[2] << 1));
			for (int i = 0; i < itemCount; i++) {
				if (i % 2 == 0) {
					g.setColor(11131647);
					g.fillRect(panelX + borders[3], contentY + i * rowHeight, contentWidth - (borders[3] << 1) - 1,
							rowHeight);
				}
			}
			g.setColor(0);
			g.drawRect(panelX, panelY - TextRenderer.fontHeights[0] - 0, contentWidth - 1,
					TextRenderer.fontHeights[0] + 0);
			g.drawRect(panelX, panelY, contentWidth - 1, contentHeight + (borders[2] << 1));
			g.setColor(17792);
			g.drawRect(panelX + borders[3], panelY + borders[1], contentWidth - (borders[3] << 1) - 1, contentHeight);
			g.setColor(20110);
			g.fillRect(panelX + borders[3] + 1, contentY + rowHeight * (buttonIndex + 1),
					panelWidth - (borders[3] << 1) - 2, rowHeight);
			TextRenderer.drawText(5, g, popupTitleIds[popupTitle], Config.centerX, panelY, 33);
			int iconY = rowHeight + contentY + 0;
			int row1Style;
			if (buttonIndex == 0) {
				row1Style = 5;
			} else {
				row1Style = 1;
			}
			TextRenderer.drawText(row1Style, g, 53, Config.centerX, iconY, 17);
			iconY += rowHeight;
			int row2Style;
			if (buttonIndex == 1) {
				row2Style = 5;
			} else {
				row2Style = 1;
			}
			TextRenderer.drawText(row2Style, g, 54, Config.centerX, iconY, 17);
		}
	}

	/**
	 * Flag 1 opens the popup and flag 2 starts closing it; either way the title index is stored.
	 */
	private static void showConfirmPopup(int flag, int titleIndex) {
		popupFlags = flag;
		popupTitle = titleIndex;
		if ((popupFlags & 1) != 0) {
			if (screenState != 200 && screenState != 300) {
				if (screenState == 0) {
					popupY = Config.screenHeight - GameCanvas.getSoftKeyHeight();
				}
			} else {
				popupY = Config.screenHeight - 0;
			}
			// A new popup always starts on the second answer row, the cancel path.
			buttonIndex = 1;
		}
	}

	/**
	 * Closes at once with no closing frame, so a pending notice is not shown by this path.
	 */
	public static void clearPopup() {
		popupFlags = 0;
		popupTitle = -1;
		popupY = Config.screenHeight - 0;
	}

	/**
	 * Hides the slide bar and clears its text mode and index together.
	 */
	private static void resetSlide() {
		slideAutoClose = 0;
		slideLowering = 0;
		slideMode = 0;
		slideTextMode = 0;
		slideTextIndex = -1;
	}
}
