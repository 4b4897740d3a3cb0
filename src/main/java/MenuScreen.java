/*
 * Runs a five-item main menu that first shows a sliding carousel along the bottom edge (phase 0)
 * and, once an item is entered, a full screen for that item (phase 1). processInput reads one key
 * value from Input.pressedKeys, updates the shared fields and then clears that value. paint draws
 * from those fields, and it also advances the carousel animation, swaps music tracks and, once
 * exitPending is set, releases resources and calls Input.changeState(2). Outside a level the play
 * screens follow the static menuStage, and inside one they follow subMenu. Progress lives in both
 * stage.stageIndex and GameScreen.stage, which the two setLevel tables keep in step; the screen
 * height, above 220 or not, picks the table.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Display2 {
	/**
	 * Carousel art loaded from menu1.png, menu2.png and menu3.png in the constructor; a failed
	 * load leaves the fields not yet loaded null, and releaseResources nulls them again.
	 */
	private Image panelImage = null;
	private Image arrowImage = null;
	private Image borderImage = null;

	/**
	 * Carousel item 0..4, wrapped around by paint when a slide finishes: 0 play screens, 1 music
	 * and vibration options, 2 three-choice text screen, 3 two-page screen, 4 the item whose
	 * select key calls the quit handler.
	 */
	private int selectedItem = 0;

	/**
	 * 0 shows the carousel and 1 the screen of selectedItem; key values 1, 2 and 64 act only in
	 * phase 1.
	 */
	private int phase = 0;

	/**
	 * Pixel distance of the two arrows from the screen centre. While idle, paint adds 20 per frame
	 * until the value is at least 35, so it runs 0, 20, 40 and rests at 40; a slide then takes it
	 * 40, 20, 0 before the item changes.
	 */
	private int slideOffset = 0;

	/**
	 * 0 idle, 1 move to the previous item, 2 move to the next; set by key values 4 and 8 in phase
	 * 0 and cleared by paint once slideOffset reaches 0.
	 */
	private int slideDirection = 0;

	/**
	 * Set when item 0 is entered. While it is false, processInput keeps menuResources in phase 1
	 * and renderOffscreen draws menuResources; backing out to the carousel clears it again.
	 */
	private boolean started = false;

	/**
	 * Once true, the next paint releases this screen's resources and switches Input to state 2;
	 * nothing here sets it back to false.
	 */
	private boolean exitPending = false;

	/**
	 * Number of text rows from textRenderer.countRows for the paragraph shown in a panel; the
	 * panel and its clip are rowCount * 17 + 30 pixels tall. Each play-screen back step outside a
	 * level resets it to 0.
	 */
	private int rowCount;

	/**
	 * True only while menuStage is 5; the back step out of that stage clears it.
	 */
	public static boolean transitionActive = false;

	/**
	 * Result of the last drawPaged call. While false, the right arrow is drawn and key value 8 may
	 * scroll further, so the value seen by a key press comes from the frame painted before it.
	 */
	private boolean scrollDone = false;

	/**
	 * Highlighted row of the two-row panels, 0 top and 1 bottom, on the play and options screens;
	 * key values 1 and 2 set it.
	 */
	private int cursorPos = 0;

	/**
	 * 1 means music on and 2 off; the options screen draws text 7 or 8 for it.
	 */
	private int musicOption = 0;

	/**
	 * Same 1/2 coding for vibration; it starts at 2 whatever MainMIDlet.vibrationEnabled holds.
	 */
	private int vibrateOption = 0;

	private boolean quitRequested = false;

	/**
	 * Scroll position shared by items 2 and 3. On item 2's paged text it moves in steps of 5 and
	 * the page shown is scrollAmount / 5 + 1, so 10 shows page 3; on item 3 it is the page index,
	 * 0 or 1.
	 */
	private int scrollAmount = 0;

	/**
	 * Play-screen stage outside a level: 0 and 4 draw resetMenuState and exit on key value 64, 1
	 * shows a two-row choice, 2 the scene, 3 paragraph 27 in a panel, and 5 the level paragraph
	 * over the scene. Being static, it keeps its value across MenuScreen instances.
	 */
	public static int menuStage = 0;

	/**
	 * Play-screen stage inside a level: 0 two-row choice, 1 scene with stage picker, 2 paragraph
	 * 27 in a panel, 3 level paragraph over the scene. Back moves 3 to 1, 2 to 0, 1 to 0, and 0 to
	 * the carousel.
	 */
	private int subMenu = 0;

	/**
	 * Holds the line count from countLines for item 2's paged text; the total page count shown is
	 * textWidth / 5 + 1, so 12 lines give 3 pages.
	 */
	private int textWidth = 0;

	/**
	 * Extra top margin for item 3's first page: 7 on screens wider than 200, otherwise 0.
	 */
	private int yOffset = 0;

	/**
	 * Item 2 choice 0..2, stepped by key values 1 and 2 with wrap-around. It picks paragraph 68 +
	 * choiceIndex, or the three-image page for choice 1.
	 */
	private int choiceIndex = 0;

	/**
	 * On item 2, false shows the three choices and true the text of the chosen one; key value 16
	 * or 64 sets it, and key value 32 clears it before leaving.
	 */
	private boolean confirmed = false;

	public MenuScreen() {
		background.setColor(7255295);
		// The background object is shared with GameScreen, which turns colour clearing off.
		background.setColorClearEnable(true);
		// Images load in order, so a failure is printed and every image after the failing one
		// stays null.
		try {
			this.panelImage = Image.createImage("/menu1.png");
			this.arrowImage = Image.createImage("/menu2.png");
			this.borderImage = Image.createImage("/menu3.png");

		} catch (Exception ex) {
			System.out.println(new StringBuffer("Error: ").append(ex).toString());
		}

		camera.setPerspective(60.0F, 1.0F, 100000.0F);
		camera.reset();
		// musicOption follows GameConfig.soundEnabled at construction; stage.musicState is set to
		// 1 here only when sound is already on.
		if (GameConfig.soundEnabled) {
			musicOption = 1;
			stage.musicState = 1;
		} else {
			musicOption = 2;
		}

		// Vibration always starts shown as off (2), whatever the MIDlet flag holds.
		vibrateOption = 2;
		if (GameConfig.soundEnabled) {
			GameConfig.soundManager.applySettings();
		}

		// A musicState of 1 with sound off turns music back on from track 0.
		if (stage.musicState == 1 && !GameConfig.soundEnabled) {
			GameConfig.soundEnabled = true;
			GameConfig.musicTrack = 0;
			GameConfig.soundManager.startMusic();
			GameConfig.soundManager.applySettings();
			stage.musicState = 1;
			musicOption = 1;
		}

		// Initialize MenuResources if not already loaded
		if (menuResources == null) {
			menuResources = new MenuResources();
			menuResources.load(0);
		}

		// A new scene object is assigned on every construction; item 0 loads it on entry and the
		// start-over paths unload it.
		AssetLoader.gameScene = new GameScene2();

		lastTime = System.currentTimeMillis();
	}

	/**
	 * Acts on one key value per call and then clears Input.pressedKeys, so a value is handled once
	 * until Input sets it again. Only the exact values 1, 2, 4, 8, 16, 32 and 64 have cases; any
	 * other value, including a sum of them, does nothing but is still cleared.
	 */
	public final void processInput() {
		if (!started)
			menuResources.setPhase(1);

		switch (Input.pressedKeys) {
			// Key value 1 selects the top row on the two-row panels and steps choiceIndex back; in
			// phase 0 it does nothing.
			case 1: {
				if (this.phase == 1) {
					if (this.selectedItem == 0 && menuStage == 1) {
						cursorPos = 0;
					} else if (this.selectedItem == 1) {
						cursorPos = 0;
					}
					if (stage.inLevel && this.subMenu == 0) {
						cursorPos = 0;
					}
					// Only before confirmation, so the chosen text stays fixed while it is shown;
					// stepping back from 0 gives -1, which wraps to 2.
					if (selectedItem == 2 && !confirmed) {
						choiceIndex--;
						if (choiceIndex < 0) {
							choiceIndex = 2;
						}
					}
				}
				break;
			}
			case 2: {
				if (this.phase == 1) {
					if (this.selectedItem == 0 && menuStage == 1) {
						cursorPos = 1;
					} else if (this.selectedItem == 1) {
						cursorPos = 1;
					}
					if (stage.inLevel && this.subMenu == 0) {
						cursorPos = 1;
					}
					if (selectedItem == 2 && !confirmed) {
						choiceIndex++;
						if (choiceIndex > 2) {
							choiceIndex = 0;
						}
					}
				}
				break;
			}
			case 4: {
				// In phase 0 the direction only starts the animation; paint changes selectedItem
				// once the arrows have closed in.
				if (this.phase == 0) {
					slideDirection = 1;
				}

				if (this.phase == 1) {
					// On the in-level stage picker, stageIndex moves down one and the table for
					// this screen height then sets GameScreen.stage and the scroll offsets; for
					// example, going from stageIndex 3 to 2 gives GameScreen.stage 4.
					if (this.selectedItem == 0 && stage.inLevel && subMenu == 1) {
						// stageIndex is kept within 0..5, the range both setLevel tables cover.
						if (stage.stageIndex > 0) {
							stage.stageIndex--;
						}

						if (GameConfig.height > 220) {
							setLevelTallScreen();
						} else {
							setLevelShortScreen();
						}
					}
					// Going back through confirmed paged text moves five lines at a time, and only
					// while scrollAmount is above 0.
					if (selectedItem == 2 && scrollAmount > 0 && confirmed && scrollAmount > 0) {
						scrollAmount -= 5;
					}
					// Item 3 has pages 0 and 1, so this key only leaves page 1.
					if (selectedItem == 3 && scrollAmount > 0) {
						scrollAmount--;
					}
				}
				break;
			}
			case 8: {
				if (this.phase == 0) {
					slideDirection = 2;
				}
				if (this.phase == 1) {
					if (this.selectedItem == 0 && stage.inLevel && subMenu == 1) {
						if (stage.stageIndex < 5) {
							stage.stageIndex++;
						}
						if (GameConfig.height > 220) {
							setLevelTallScreen();
						} else {
							setLevelShortScreen();
						}
					}
					// Forward paging adds 5 only while the last drawn page reported more text.
					if (selectedItem == 2 && !scrollDone && confirmed && !scrollDone) {
						scrollAmount += 5;
					}
					if (selectedItem == 3 && scrollAmount < 1) {
						scrollAmount++;
					}
				}
				break;
			}
			case 16: {
				// Key value 16 in phase 0 enters the selected item; in phase 1 it confirms on item
				// 2 and toggles options on item 1, as key value 64 does.
				if (this.phase == 0) {
					this.phase = 1;
					// On entering item 0 the scene is loaded first, and a stage.pending of 1 puts
					// the menu into in-level mode before the branch below is chosen.
					if (this.selectedItem == 0) {
						// When entering with menuStage 0 while progress is still marked, the bar
						// height goes back to 100 and progressInit to 0.
						if (menuStage == 0 && stage.progressInit != 0) {
							stage.barHeight = 100;
							stage.progressInit = 0;
						}

						AssetLoader.gameScene.load();
						if (stage.pending == 1) {
							stage.inLevel = true;
						}

						if (!stage.inLevel) {
							// Runs on each entry made while started is false, which a back step to
							// the carousel restores.
							if (!started) {
								started = true;
								stage.levelStarted = true;
								// A GameScreen.stage above 1 skips the opening stage, and
								// stageIndex is synced from GameScreen.stage.
								if (GameScreen.stage > 1) {
									menuStage = 1;
									if (GameConfig.height > 220) {
										setLevelTallScreen();
									} else {
										setLevelShortScreen();
									}

									// A pending load request switches the flags to the needs-init,
									// paused state and loads the character images through
									// loadState 1 when they are missing; confirming a level in
									// subMenu 3 runs the same steps.
									if (stage.loadRequested) {
										stage.loadRequested = false;
										stage.reload = false;
										stage.needsInit = true;
										stage.paused = true;
										if (stage.characterImages == null) {
											stage.loadState = 1;
											stage.loadStage();
										}
									}
								}
							}
						} else {
							started = true;
							// Stage 1 becomes 2 before the tables run; for stageIndex 0..5 they
							// then set it again from stageIndex.
							if (GameScreen.stage == 1) {
								GameScreen.stage = 2;
							}

							if (GameConfig.height > 220) {
								setLevelTallScreen();
							} else {
								setLevelShortScreen();
							}
						}
					}
				} else {
					if (this.selectedItem == 2) {
						confirmed = true;
					}

					if (this.selectedItem == 1) {
						if (cursorPos == 0) {
							// musicOption 1 means on and 2 means off, mirrored in
							// stage.musicState. The sound calls run only when
							// GameConfig.soundEnabled actually changes, so repeated toggles never
							// start music twice.
							if (musicOption == 1) {
								musicOption = 2;
								if (GameConfig.soundEnabled) {
									GameConfig.soundManager.stopMusic();
									GameConfig.soundEnabled = false;
									stage.musicState = 2;
								}
							} else {
								musicOption = 1;
								if (!GameConfig.soundEnabled) {
									GameConfig.soundEnabled = true;
									GameConfig.soundManager.startMusic();
									GameConfig.soundManager.applySettings();
									stage.musicState = 1;
								}
							}
						} else if (vibrateOption == 2) {
							if (!MainMIDlet.vibrationEnabled) {
								vibrateOption = 1;
								MainMIDlet.vibrationEnabled = true;
								MainMIDlet.vibrate();
								stage.vibrateState = 1;
							}
						} else if (MainMIDlet.vibrationEnabled) {
							vibrateOption = 2;
							MainMIDlet.vibrationEnabled = false;
							stage.vibrateState = 2;
						}
					}
				}
				break;
			}
			case 32: {
				// Key value 32 steps back one level and, unlike the other keys, runs whatever the
				// phase. For item 0 outside a level, menuStage 0 or 1 returns to the carousel, 2
				// and 3 go to 1, 5 goes to 2, and 4 keeps its stage.
				if (this.selectedItem == 0) {
					if (!stage.inLevel) {
						if (menuStage == 0 || menuStage == 1) {
							this.phase = 0;
							started = false;
						} else if (menuStage == 2) {
							// Leaving the scene stage restores music track 0 if track 3 is
							// playing, undoing the switch that paint makes on scene views.
							if (stage.musicState == 1 && GameConfig.musicTrack == 3) {
								GameConfig.soundManager.stopMusic();
								GameConfig.musicTrack = 0;
								GameConfig.soundManager.startMusic();
								GameConfig.soundManager.applySettings();
								stage.musicState = 1;
							}
							menuStage = 1;
						} else if (menuStage == 3) {
							menuStage = 1;
						} else if (menuStage == 5) {
							menuStage = 2;
							transitionActive = false;
						}
						// rowCount stays 0 until a key value 64 step counts rows for the next
						// panel.
						rowCount = 0;
					} else if (subMenu == 0) {
						this.phase = 0;
						started = false;
					} else if (subMenu == 1) {
						// Leaving the in-level scene restores track 0 in the same way as leaving
						// menuStage 2.
						if (stage.musicState == 1 && GameConfig.musicTrack == 3) {
							GameConfig.soundManager.stopMusic();
							GameConfig.musicTrack = 0;
							GameConfig.soundManager.startMusic();
							GameConfig.soundManager.applySettings();
							stage.musicState = 1;
						}
						subMenu = 0;
					} else if (subMenu == 2) {
						subMenu = 0;
					} else if (subMenu == 3) {
						subMenu = 1;
					}
				} else if (this.selectedItem == 2) {
					// On item 2 the first back step closes the shown text and a second one returns
					// to the carousel; either way paging starts again at 0.
					if (this.confirmed) {
						this.confirmed = false;
					} else {
						this.phase = 0;
					}
					this.scrollAmount = 0;
				} else {
					this.phase = 0;
					// About shares scrollAmount with Help: its back step resets it too
					this.scrollAmount = 0;
				}
				break;
			}
			case 64: {
				// Key value 64 is the selecting key and acts only in phase 1.
				if (this.phase == 1) {
					if (this.selectedItem == 0) {
						if (!stage.inLevel) {
							// menuStage 0, 4 and 5 all set exitPending, so the next paint hands
							// control on to Input state 2.
							if (menuStage == 0 || menuStage == 4 || menuStage == 5) {
								this.exitPending = true;
							} else if (menuStage == 1) {
								if (cursorPos == 0) {
									menuStage = 2;
									// The scene's water layer is loaded on demand through
									// loadState 3 while it is still null; the in-level picker does
									// the same.
									if (stage.waterLayer == null) {
										stage.loadState = 3;
										stage.loadStage();
									}
								} else {
									menuStage = 3;
									// Because >> binds after subtraction, the third argument is
									// ((height >> 1) - inner * 17) >> 1. With height 320 and an
									// inner count of 4, that is (160 - 68) >> 1 = 46; the outer
									// count for paragraph 27 then becomes rowCount.
									this.rowCount = textRenderer.countRows(27, 20,
											(GameConfig.height >> 1) - textRenderer.countRows(27, 20,
													(GameConfig.height >> 1) - 55) * 17 >> 1);
									stage.barHeight = 75;
								}
							} else if (menuStage == 2 && stage.shown) {
								menuStage = 5;
								transitionActive = true;
								this.rowCount = textRenderer.countRows(27, 20,
										(GameConfig.height >> 1) - textRenderer.countRows(27, 20,
												(GameConfig.height >> 1) - 55) * 17 >> 1);
								stage.barHeight = 75;
							} else if (menuStage == 3) {
								// Starting over unloads the scene and returns progress to
								// stageIndex 0 and GameScreen.stage 1. With stage 1 and no level,
								// setLevel* match no branch and change nothing.
								menuStage = 4;
								AssetLoader.gameScene.unload();
								stage.loadRequested = true;
								stage.needsInit = false;
								stage.paused = false;
								GameScreen.stage = 1;
								stage.progressInit = 0;
								stage.stageIndex = 0;
								if (GameConfig.height > 220) {
									setLevelTallScreen();
								} else {
									setLevelShortScreen();
								}
								stage.barHeight = 100;
							}
						} else if (this.subMenu == 3) {
							// Confirming a level sets exitPending for the next paint, puts the
							// flags in the needs-init, paused state, loads the character images
							// when missing and marks the level as started.
							this.exitPending = true;
							stage.loadRequested = false;
							stage.reload = false;
							stage.needsInit = true;
							stage.paused = true;
							if (stage.characterImages == null) {
								stage.loadState = 1;
								stage.loadStage();
							}

							stage.levelStarted = true;
						} else if (this.subMenu == 2) {
							// Quitting a level returns everything to the start: menuStage 0, not
							// in a level, scene unloaded, all offsets zero, GameScreen.stage 1 and
							// stageIndex 0. With inLevel false and stage 1, the setLevel call that
							// follows changes nothing.
							menuStage = 0;
							stage.levelStarted = false;
							GameScreen.stage = 1;
							stage.inLevel = false;
							stage.pending = 0;
							AssetLoader.gameScene.unload();
							if (stage.characterImages == null) {
								stage.loadState = 1;
								stage.loadStage();
							}

							stage.slideX = 0;
							stage.slideY = 0;
							stage.scrollX = 0;
							stage.scrollY = 0;
							stage.progressInit = 0;
							stage.loadRequested = true;
							stage.needsInit = false;
							stage.paused = false;
							GameScreen.stage = 1;
							stage.stageIndex = 0;
							if (GameConfig.height > 220) {
								setLevelTallScreen();
							} else {
								setLevelShortScreen();
							}

							stage.barHeight = 100;
						} else if (this.subMenu == 1) {
							this.subMenu = 3;
							// The outer count uses paragraph 62 + stageIndex, the same paragraph
							// paint draws for this level; the inner count still uses paragraph 27.
							this.rowCount = textRenderer.countRows(62 + stage.stageIndex, 20,
									(GameConfig.height >> 1) - textRenderer.countRows(27, 20,
											(GameConfig.height >> 1) - 55) * 17 >> 1);
						} else {
							// In subMenu 0 the top row opens the stage picker, loading the water
							// layer when missing, and the bottom row opens paragraph 27 in subMenu
							// 2.
							if (this.subMenu == 0) {
								if (this.cursorPos == 0) {
									this.subMenu = 1;
									if (stage.waterLayer == null) {
										stage.loadState = 3;
										stage.loadStage();
									}
								} else {
									this.subMenu = 2;
									this.rowCount = textRenderer.countRows(27, 20,
											(GameConfig.height >> 1) - textRenderer.countRows(27, 20,
													(GameConfig.height >> 1) - 55) * 17 >> 1);
								}
							}
						}
					}
					// Same music and vibration toggles as under key value 16.
					if (this.selectedItem == 1) {
						if (cursorPos == 0) {
							if (musicOption == 1) {
								musicOption = 2;
								if (GameConfig.soundEnabled) {
									GameConfig.soundManager.stopMusic();
									GameConfig.soundEnabled = false;
									stage.musicState = 2;
								}
							} else {
								musicOption = 1;
								if (!GameConfig.soundEnabled) {
									GameConfig.soundEnabled = true;
									GameConfig.soundManager.startMusic();
									GameConfig.soundManager.applySettings();
									stage.musicState = 1;
								}
							}
						} else if (vibrateOption == 2) {
							if (!MainMIDlet.vibrationEnabled) {
								vibrateOption = 1;
								MainMIDlet.vibrationEnabled = true;
								MainMIDlet.vibrate();
								stage.vibrateState = 1;
							}
						} else if (MainMIDlet.vibrationEnabled) {
							vibrateOption = 2;
							MainMIDlet.vibrationEnabled = false;
							stage.vibrateState = 2;
						}
					} else if (selectedItem == 4) {
						// quitRequested is set and then read straight away, so item 4 calls
						// Input.quitHandler.quit on the first press.
						quitRequested = true;
						if (quitRequested) {
							Input.quitHandler.quit();
						}
					} else if (selectedItem == 2) {
						confirmed = true;
					}
				}
				break;
			}
		}
		// Cleared even when no case matched, so a value never carries into the next call.
		Input.pressedKeys = 0;
	}

	/**
	 * Binds graphics as the render target, clears it with background and draws menuResources only
	 * until an item is entered. The finally block releases the target even when rendering throws;
	 * exceptions are printed, not rethrown.
	 */
	public final void renderOffscreen() {
		try {
			// Render to the offscreen target using the engine's renderer
			renderer.bindTarget(graphics);
			renderer.clear(background);
			if (!started) {
				menuResources.render();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			renderer.releaseTarget();
		}
	}

	/**
	 * Draws one frame from the current state. It also changes state: it advances the carousel
	 * slide, switches music to track 3 on scene views and ends with the exit hand-over when
	 * exitPending is set.
	 */
	public final void paint() {

		if (this.phase == 0) {
			// Draw the bottom menu bar
			graphics.drawImage(stage.transImage, (GameConfig.width >> 1) - 88, GameConfig.height - 30, 0);
			// The item label is text number selectedItem, centred by its wide width and moved 3
			// pixels left.
			textRenderer.drawText(this.selectedItem,
					(GameConfig.width >> 1) - (textRenderer.wideTextWidth(this.selectedItem) >> 1) - 3,
					GameConfig.height - 23);
			// Transform 2 mirrors the arrow, so one 42×19 image serves both sides; each arrow sits
			// slideOffset pixels from the centre.
			graphics.drawRegion(this.arrowImage, 0, 0, 42, 19, 2, (GameConfig.width >> 1) - 42 - this.slideOffset,
					GameConfig.height - 19 - 6, 0);
			graphics.drawImage(this.arrowImage, (GameConfig.width >> 1) + this.slideOffset,
					GameConfig.height - 19 - 6, 0);

			// The same mirroring gives the two 79-pixel panel halves that meet at the centre.
			graphics.drawRegion(this.panelImage, 0, 0, 79, 67, 2, (GameConfig.width >> 1) - 79,
					GameConfig.height - 67, 0);
			graphics.drawImage(this.panelImage, GameConfig.width >> 1, GameConfig.height - 67, 0);

			// Ten 12-pixel border tiles on each side extend the bar 120 pixels beyond each panel
			// half.
			for (int i = 0; i < 10; ++i) {
				graphics.drawImage(this.borderImage, (GameConfig.width >> 1) - 79 - 12 - i * 12,
						GameConfig.height - 36, 0);
				graphics.drawImage(this.borderImage, (GameConfig.width >> 1) + 79 + i * 12, GameConfig.height - 36, 0);
			}

			// One animation step per paint. With slideOffset at 40 and direction 1, frames give
			// 20, then 0, and then the item changes; item 0 wraps to 4 going back, and item 4
			// wraps to 0 going forward.
			if (this.slideDirection == 0) {
				if (this.slideOffset < 35) {
					this.slideOffset += 20;
				}
			} else if (this.slideDirection == 1) {
				if (this.slideOffset > 0) {
					this.slideOffset -= 20;
				} else {
					--this.selectedItem;
					if (this.selectedItem < 0) {
						this.selectedItem = 4;
					}

					this.slideDirection = 0;
				}
			} else if (this.slideDirection == 2) {
				if (this.slideOffset > 0) {
					this.slideOffset -= 20;
				} else {
					++this.selectedItem;
					if (this.selectedItem > 4) {
						this.selectedItem = 0;
					}

					this.slideDirection = 0;
				}
			}
		} else if (this.phase == 1) {
			switch (this.selectedItem) {
				case 0: {
					// Item 0 fills the whole screen first, so every view below draws over a solid
					// background.
					graphics.setColor(3540229);
					graphics.fillRect(0, 0, GameConfig.width, GameConfig.height);
					if (!stage.inLevel) {
						if (menuStage == 0) {
							// resetMenuState runs on every frame of menuStage 0 and 4, so
							// stageIndex and the offsets stay zero while these views show.
							resetMenuState();
						} else if (menuStage == 1) {
							// The cursorPos row is drawn with drawText and the other with
							// drawDimText, which gives one highlighted and one dimmed row.
							StageScreen.drawPanel(stage.rowLeft, stage.rowMid, stage.rowRight,
									(GameConfig.height >> 1) - 17 - 16, 2);
							if (this.cursorPos == 0) {
								textRenderer.drawText(10, (GameConfig.width >> 1)
										- (textRenderer.textWidth(10) >> 1),
										(GameConfig.height >> 1) - 16 - 6);
								textRenderer.drawDimText(11, (GameConfig.width >> 1)
										- (textRenderer.textWidth(11) >> 1),
										(GameConfig.height >> 1) + 27 - 16);
							} else {
								textRenderer.drawDimText(10, (GameConfig.width >> 1)
										- (textRenderer.textWidth(10) >> 1),
										(GameConfig.height >> 1) - 16 - 6);
								textRenderer.drawText(11, (GameConfig.width >> 1)
										- (textRenderer.textWidth(11) >> 1),
										(GameConfig.height >> 1) + 27 - 16);
							}
						} else if (menuStage == 2) {
							// Scene views switch music from track 0 to track 3 when music is on;
							// the track check stops the switch from repeating each frame, and the
							// back steps restore track 0.
							if (stage.musicState == 1 && GameConfig.musicTrack == 0) {
								GameConfig.soundManager.stopMusic();
								GameConfig.musicTrack = 3;
								GameConfig.soundManager.startMusic();
								GameConfig.soundManager.applySettings();
								stage.musicState = 1;
							}
							stage.drawScene();
						} else if (menuStage == 3) {
							// The clip keeps the panel to rowCount * 17 + 30 pixels centred
							// vertically and is reset to the full screen before anything else
							// draws. With height 320 and rowCount 4, the panel spans y 111 to 209.
							graphics.setClip(0,
									(GameConfig.height >> 1)
											- (this.rowCount * 17 >> 1) - 15,
									GameConfig.width, this.rowCount * 17 + 30);
							StageScreen.drawPanel(stage.panelMid, stage.panelLeft, stage.panelRight,
									(GameConfig.height >> 1)
											- (this.rowCount * 17 >> 1) - 15,
									10);
							graphics.setClip(0, 0, GameConfig.width, GameConfig.height);

							// width / 41 + 1 tiles of 41 pixels cover the width; for example, 240
							// / 41 + 1 = 6 tiles reach 246 pixels. One row of tiles sits at the
							// panel top and one at its bottom.
							for (int i = 0; i < GameConfig.width / 41 + 1; ++i) {
								graphics.drawImage(stage.barTile, i * 41,
										(GameConfig.height >> 1)
												- (this.rowCount * 17 >> 1) - 15,
										0);
								graphics.drawImage(stage.barTile, i * 41,
										(GameConfig.height >> 1)
												+ (this.rowCount * 17 >> 1) + 15,
										0);
							}


							// Text starts 11 pixels below the panel top, at 160 - 34 - 4 = 122 in
							// the same example.
							textRenderer.drawWrappedText(27, 20,
									(GameConfig.height >> 1)
											- (this.rowCount * 17 >> 1) - 4);
						} else if (menuStage == 4) {
							resetMenuState();
						} else if (menuStage == 5) {
							if (stage.musicState == 1 && GameConfig.musicTrack == 0) {
								GameConfig.soundManager.stopMusic();
								GameConfig.musicTrack = 3;
								GameConfig.soundManager.startMusic();
								GameConfig.soundManager.applySettings();
								stage.musicState = 1;
							}
							stage.drawScene();
							// At GameScreen.stage 5 the panel is 10 pixels taller, the bottom bar
							// 10 pixels lower and the text 5 pixels higher than on other stages.
							if (GameScreen.stage == 5) {
								graphics.setClip(0,
										(GameConfig.height >> 1)
												- (this.rowCount * 17 >> 1) - 15,
										GameConfig.width, this.rowCount * 17 + 40);
							} else {
								graphics.setClip(0,
										(GameConfig.height >> 1)
												- (this.rowCount * 17 >> 1) - 15,
										GameConfig.width, this.rowCount * 17 + 30);
							}
							StageScreen.drawPanel(stage.panelMid, stage.panelLeft, stage.panelRight,
									(GameConfig.height >> 1)
											- (this.rowCount * 17 >> 1) - 15,
									10);
							graphics.setClip(0, 0, GameConfig.width, GameConfig.height);

							for (int i = 0; i < GameConfig.width / 41 + 1; ++i) {
								graphics.drawImage(stage.barTile, i * 41,
										(GameConfig.height >> 1)
												- (this.rowCount * 17 >> 1) - 15,
										0);
								if (GameScreen.stage == 5) {
									graphics.drawImage(stage.barTile, i * 41,
											(GameConfig.height >> 1)
													+ (this.rowCount * 17 >> 1) + 15 + 10,
											0);
								} else {
									graphics.drawImage(stage.barTile, i * 41,
											(GameConfig.height >> 1)
													+ (this.rowCount * 17 >> 1) + 15,
											0);
								}
							}
							if (GameScreen.stage == 5) {
								textRenderer.drawWrappedText(62 + stage.stageIndex, 20,
										(GameConfig.height >> 1)
												- (this.rowCount * 17 >> 1) - 4 - 5);
							} else {
								textRenderer.drawWrappedText(62 + stage.stageIndex, 20,
										(GameConfig.height >> 1)
												- (this.rowCount * 17 >> 1) - 4);
							}
						}
					} else if (this.subMenu == 0) {
						// In-level two-row panel, laid out like menuStage 1 but with text 44 on
						// the top row.
						StageScreen.drawPanel(stage.rowLeft, stage.rowMid, stage.rowRight,
								(GameConfig.height >> 1) - 17 - 16, 2);
						if (this.cursorPos == 0) {
							textRenderer.drawText(44, (GameConfig.width >> 1)
									- (textRenderer.textWidth(44) >> 1),
									(GameConfig.height >> 1) - 16 - 6);
							textRenderer.drawDimText(11, (GameConfig.width >> 1)
									- (textRenderer.textWidth(11) >> 1),
									(GameConfig.height >> 1) + 27 - 16);
						} else {
							textRenderer.drawDimText(44, (GameConfig.width >> 1)
									- (textRenderer.textWidth(44) >> 1),
									(GameConfig.height >> 1) - 16 - 6);
							textRenderer.drawText(11, (GameConfig.width >> 1)
									- (textRenderer.textWidth(11) >> 1),
									(GameConfig.height >> 1) + 27 - 16);
						}
					} else if (this.subMenu == 1) {
						if (stage.musicState == 1 && GameConfig.musicTrack == 0) {
							GameConfig.soundManager.stopMusic();
							GameConfig.musicTrack = 3;
							GameConfig.soundManager.startMusic();
							GameConfig.soundManager.applySettings();
							stage.musicState = 1;
						}
						stage.drawScene();
						// Arrows show only the directions in which stageIndex can still move
						// within 0..5.
						if (stage.stageIndex == 5) {
							// Transforms 5 and 4 turn the same 18×18 icon at x 72 into the arrows
							// drawn left and right of centre.
							graphics.drawRegion(stage.selectIcons, 72, 0, 18, 18, 5,
									(GameConfig.width >> 1) - 4 - 24, GameConfig.height - 18, 0);
						} else if (stage.stageIndex == 0) {
							graphics.drawRegion(stage.selectIcons, 72, 0, 18, 18, 4,
									(GameConfig.width >> 1) + (GameConfig.width >> 5) + 12,
									GameConfig.height - 18, 0);
						} else if (stage.stageIndex != 0 || stage.stageIndex != 5) {
							graphics.drawRegion(stage.selectIcons, 72, 0, 18, 18, 5,
									(GameConfig.width >> 1) - 4 - 24, GameConfig.height - 18, 0);
							graphics.drawRegion(stage.selectIcons, 72, 0, 18, 18, 4,
									(GameConfig.width >> 1) + (GameConfig.width >> 5) + 12,
									GameConfig.height - 18, 0);
						}
					} else if (this.subMenu == 2) {
						graphics.setClip(0,
								(GameConfig.height >> 1)
										- (this.rowCount * 17 >> 1) - 15,
								GameConfig.width, this.rowCount * 17 + 30);
						StageScreen.drawPanel(stage.panelMid, stage.panelLeft, stage.panelRight,
								(GameConfig.height >> 1)
										- (this.rowCount * 17 >> 1) - 15,
								10);
						graphics.setClip(0, 0, GameConfig.width, GameConfig.height);

						for (int i = 0; i < GameConfig.width / 41 + 1; ++i) {
							graphics.drawImage(stage.barTile, i * 41,
									(GameConfig.height >> 1)
											- (this.rowCount * 17 >> 1) - 15,
									0);
							graphics.drawImage(stage.barTile, i * 41,
									(GameConfig.height >> 1)
											+ (this.rowCount * 17 >> 1) + 15,
									0);
						}

						textRenderer.drawWrappedText(27, 20,
								(GameConfig.height >> 1)
										- (this.rowCount * 17 >> 1) - 4);
					} else if (this.subMenu == 3) {
						// Same layout as menuStage 5, without the stage-5 adjustments.
						if (stage.musicState == 1 && GameConfig.musicTrack == 0) {
							GameConfig.soundManager.stopMusic();
							GameConfig.musicTrack = 3;
							GameConfig.soundManager.startMusic();
							GameConfig.soundManager.applySettings();
							stage.musicState = 1;
						}

						stage.drawScene();
						graphics.setClip(0,
								(GameConfig.height >> 1)
										- (this.rowCount * 17 >> 1) - 15,
								GameConfig.width, this.rowCount * 17 + 30);
						StageScreen.drawPanel(stage.panelMid, stage.panelLeft, stage.panelRight,
								(GameConfig.height >> 1)
										- (this.rowCount * 17 >> 1) - 15,
								10);
						graphics.setClip(0, 0, GameConfig.width, GameConfig.height);

						for (int i = 0; i < GameConfig.width / 41 + 1; ++i) {
							graphics.drawImage(stage.barTile, i * 41,
									(GameConfig.height >> 1)
											- (this.rowCount * 17 >> 1) - 15,
									0);
							graphics.drawImage(stage.barTile, i * 41,
									(GameConfig.height >> 1)
											+ (this.rowCount * 17 >> 1) + 15,
									0);
						}
						textRenderer.drawWrappedText(62 + stage.stageIndex, 20,
								(GameConfig.height >> 1)
										- (this.rowCount * 17 >> 1) - 4);
					}
					break;
				}
				case 1: {
					// Options screen: cursorPos picks which row is drawn with full text; the value
					// label, 7 or 8, follows musicOption or vibrateOption and is drawn full on the
					// selected row and dim on the other.
					stage.drawTopBar((GameConfig.height >> 1) - 33 - 20);
					textRenderer.drawText(1, (GameConfig.width >> 1)
							- (textRenderer.wideTextWidth(1) >> 1),
							(GameConfig.height >> 1) - 31 - 13);
					StageScreen.drawPanel(stage.rowLeft, stage.rowMid, stage.rowRight,
							(GameConfig.height >> 1) - 17, 2);
					if (this.cursorPos == 0) {
						textRenderer.drawText(6, (GameConfig.width >> 1)
								- textRenderer.wideTextWidth(6), (GameConfig.height >> 1) - 6);
						textRenderer.drawDimText(13, (GameConfig.width >> 1)
								- textRenderer.textWidth(13) + (textRenderer.textWidth(6) >> 2),
								(GameConfig.height >> 1) + 27);
						if (musicOption == 1) {
							textRenderer.drawText(7, (GameConfig.width >> 1)
									+ (textRenderer.wideTextWidth(6) >> 1),
									(GameConfig.height >> 1) - 6);
						} else if (musicOption == 2) {
							textRenderer.drawText(8, (GameConfig.width >> 1)
									+ (textRenderer.wideTextWidth(6) >> 1),
									(GameConfig.height >> 1) - 6);
						}

						if (vibrateOption == 1) {
							textRenderer.drawDimText(7, (GameConfig.width >> 1)
									+ (textRenderer.textWidth(6) >> 1),
									(GameConfig.height >> 1) + 27);
						} else if (vibrateOption == 2) {
							textRenderer.drawDimText(8, (GameConfig.width >> 1)
									+ (textRenderer.textWidth(6) >> 1),
									(GameConfig.height >> 1) + 27);
						}
					} else {
						textRenderer.drawDimText(6, (GameConfig.width >> 1)
								- textRenderer.textWidth(6), (GameConfig.height >> 1) - 6);
						textRenderer.drawText(13, (GameConfig.width >> 1)
								- textRenderer.wideTextWidth(13) + (textRenderer.textWidth(6) >> 2),
								(GameConfig.height >> 1) + 27);
						if (vibrateOption == 1) {
							textRenderer.drawText(7, (GameConfig.width >> 1)
									+ (textRenderer.wideTextWidth(6) >> 1),
									(GameConfig.height >> 1) + 27);
						} else if (vibrateOption == 2) {
							textRenderer.drawText(8, (GameConfig.width >> 1)
									+ (textRenderer.wideTextWidth(6) >> 1),
									(GameConfig.height >> 1) + 27);
						}

						if (musicOption == 1) {
							textRenderer.drawDimText(7, (GameConfig.width >> 1)
									+ (textRenderer.textWidth(6) >> 1),
									(GameConfig.height >> 1) - 6);
						} else if (musicOption == 2) {
							textRenderer.drawDimText(8, (GameConfig.width >> 1)
									+ (textRenderer.textWidth(6) >> 1),
									(GameConfig.height >> 1) - 6);
						}
					}
					break;
				}
				case 2: {
					// Before confirmation, three rows are drawn with the choiceIndex row full and
					// 4 pixels further left; after it, the chosen text is drawn inside a 90-pixel
					// background block.
					stage.drawTopBar(2);
					textRenderer.drawText(2, (GameConfig.width >> 1)
							- (textRenderer.wideTextWidth(2) >> 1), 12);
					if (!this.confirmed) {
						StageScreen.drawPanel(stage.rowLeft, stage.rowMid, stage.rowRight,
								(GameConfig.height >> 1) - 17 - 16, 3);
						if (this.choiceIndex == 0) {
							textRenderer.drawText(22, (GameConfig.width >> 1)
									- (textRenderer.textWidth(22) >> 1) - 4,
									(GameConfig.height >> 1) - 16 - 6);
							textRenderer.drawDimText(23, (GameConfig.width >> 1)
									- (textRenderer.textWidth(23) >> 1),
									(GameConfig.height >> 1) + 27 - 16);
							textRenderer.drawDimText(52, (GameConfig.width >> 1)
									- (textRenderer.textWidth(52) >> 1),
									(GameConfig.height >> 1) + 27 - 16 + 32);
						} else if (this.choiceIndex == 1) {
							textRenderer.drawDimText(22, (GameConfig.width >> 1)
									- (textRenderer.textWidth(22) >> 1),
									(GameConfig.height >> 1) - 16 - 6);
							textRenderer.drawText(23, (GameConfig.width >> 1)
									- (textRenderer.textWidth(23) >> 1) - 4,
									(GameConfig.height >> 1) + 27 - 16);
							textRenderer.drawDimText(52, (GameConfig.width >> 1)
									- (textRenderer.textWidth(52) >> 1),
									(GameConfig.height >> 1) + 27 - 16 + 32);
						} else if (this.choiceIndex == 2) {
							textRenderer.drawDimText(22, (GameConfig.width >> 1)
									- (textRenderer.textWidth(22) >> 1),
									(GameConfig.height >> 1) - 16 - 6);
							textRenderer.drawDimText(23, (GameConfig.width >> 1)
									- (textRenderer.textWidth(23) >> 1),
									(GameConfig.height >> 1) + 27 - 16);
							textRenderer.drawText(52, (GameConfig.width >> 1)
									- (textRenderer.textWidth(52) >> 1) - 4,
									(GameConfig.height >> 1) + 27 - 16 + 32);
						}
					} else {
						stage.drawBackground(stage.transImage,
								(GameConfig.height >> 1) - 45, 90);
						// Choice 1 shows three images at x 10, each with paragraph 71, 72 or 73
						// beside it at x 35, placed 6, 37 and 67 pixels below the block top.
						if (this.choiceIndex == 1) {
							graphics.drawImage(stage.helpImage1, 10,
									(GameConfig.height >> 1) - 45 + 6, 0);
							textRenderer.drawWrappedText(71, 35, (GameConfig.height >> 1) - 45 + 6 + 2);
							graphics.drawImage(stage.helpImage2, 10,
									(GameConfig.height >> 1) - 45 + 6 + 31, 0);
							textRenderer.drawWrappedText(72, 35,
									(GameConfig.height >> 1) - 45 + 6 + 31 + 2);
							graphics.drawImage(stage.helpImage3, 10,
									(GameConfig.height >> 1) - 45 + 6 + 61, 0);
							textRenderer.drawWrappedText(73, 35,
									(GameConfig.height >> 1) - 45 + 6 + 61 + 2);
						} else {
							// The other choices page paragraph 68 + choiceIndex through a 68-pixel
							// window starting at scrollAmount. The left margin is 20 above 300
							// pixels of width, (width >> 1) - 88 from 201 to 300, and 18 at 200 or
							// less; drawPaged's result becomes scrollDone.
							if (GameConfig.width > 200) {
								if (GameConfig.width > 300) {
									this.scrollDone = textRenderer.drawPaged(68 + this.choiceIndex, 20,
											(GameConfig.height >> 1) - 45 + 6,
											(GameConfig.height >> 1) - 45 + 6 + 68,
											this.scrollAmount, (GameConfig.width >> 1) - 30);
									this.textWidth = textRenderer.countLines(68 + this.choiceIndex, 20,
											(GameConfig.height >> 1) - 45 + 6);
								} else {
									this.scrollDone = textRenderer.drawPaged(68 + this.choiceIndex,
											(GameConfig.width >> 1) - 88,
											(GameConfig.height >> 1) - 45 + 6,
											(GameConfig.height >> 1) - 45 + 6 + 68,
											this.scrollAmount,
											(GameConfig.width >> 1) - 30);
									this.textWidth = textRenderer.countLines(68 + this.choiceIndex,
											(GameConfig.width >> 1) - 88,
											(GameConfig.height >> 1) - 45 + 6);
								}
							} else {
								this.scrollDone = textRenderer.drawPaged(68 + this.choiceIndex, 18,
										(GameConfig.height >> 1) - 45 + 6,
										(GameConfig.height >> 1) - 45 + 6 + 68,
										this.scrollAmount, (GameConfig.width >> 1) - 30);
								this.textWidth = textRenderer.countLines(68 + this.choiceIndex, 18,
										(GameConfig.height >> 1) - 45 + 6);
							}

							// Left arrow once scrolled; right arrow while more text remains
							if (this.scrollAmount >= 1) {
								graphics.drawRegion(stage.selectIcons, 72, 0, 18, 18, 5,
										(GameConfig.width >> 1) - 4 - 34,
										(GameConfig.height >> 1) + 45 + 6, 0);
							}
							if (!this.scrollDone) {
								graphics.drawRegion(stage.selectIcons, 72, 0, 18, 18, 4,
										(GameConfig.width >> 1)
												+ (GameConfig.width >> 4) + 22,
										(GameConfig.height >> 1) + 45 + 6, 0);
							}
							// The counter reads current of total: scrollAmount 10 gives page 3,
							// and a line count of 12 gives 12 / 5 + 1 = 3 pages.
							textRenderer.drawNumber(1 + this.scrollAmount / 5,
									GameConfig.width >> 1,
									(GameConfig.height >> 1) + 45 + 7);
							textRenderer.drawText(26, GameConfig.width >> 1,
									(GameConfig.height >> 1) + 45 + 7);
							textRenderer.drawNumber(this.textWidth / 5 + 1,
									(GameConfig.width >> 1)
											+ (GameConfig.width >> 4) + 20,
									(GameConfig.height >> 1) + 45 + 7);
						}
					}
					break;
				}
				case 3: {
					stage.drawTopBar(2);
					textRenderer.drawText(3, (GameConfig.width >> 1)
							- (textRenderer.wideTextWidth(2) >> 1), 12);
					stage.drawBackground(stage.transImage,
							(GameConfig.height >> 1) - 45, 90);
					if (GameConfig.width > 200) {
						this.yOffset = 7;
					} else {
						this.yOffset = 0;
					}
					if (this.scrollAmount == 1) {
						graphics.drawRegion(stage.selectIcons, 72, 0, 18, 18, 5,
								(GameConfig.width >> 1) - 4 - 24,
								(GameConfig.height >> 1) + 45 + 6, 0);
						textRenderer.drawDimText(49, (GameConfig.width >> 1)
								- (textRenderer.textWidth(49) >> 1),
								(GameConfig.height >> 1) - 45 + 6 + 15);
						textRenderer.drawDimText(50, (GameConfig.width >> 1)
								- (textRenderer.textWidth(50) >> 1),
								(GameConfig.height >> 1) - 45 + 6 + 15 + 17);
						textRenderer.drawDimText(51, (GameConfig.width >> 1)
								- (textRenderer.textWidth(51) >> 1),
								(GameConfig.height >> 1) - 45 + 6 + 15 + 17 + 17);
					} else {
						graphics.drawRegion(stage.selectIcons, 72, 0, 18, 18, 4,
								(GameConfig.width >> 1) + (GameConfig.width >> 5) + 12,
								(GameConfig.height >> 1) + 45 + 6, 0);
						textRenderer.drawDimText(45, (GameConfig.width >> 1)
								- (textRenderer.textWidth(45) >> 1),
								this.yOffset + ((GameConfig.height >> 1) - 45 + 6));
						textRenderer.drawDimText(46, (GameConfig.width >> 1)
								- (textRenderer.textWidth(46) >> 1),
								this.yOffset + ((GameConfig.height >> 1) - 45 + 6) + 17);
						textRenderer.drawDimText(47, (GameConfig.width >> 1)
								- (textRenderer.textWidth(47) >> 1),
								this.yOffset + ((GameConfig.height >> 1) - 45 + 6) + 17 + 17);
						// Screens 200 pixels wide or less wrap text 48 from x 7 instead of
						// centring it on one line.
						if (GameConfig.width > 200) {
							textRenderer.drawDimText(48, (GameConfig.width >> 1)
									- (textRenderer.textWidth(48) >> 1), this.yOffset +
									((GameConfig.height >> 1) - 45 + 6) + 17 + 17 + 17);
						} else {
							textRenderer.drawWrappedText(48, 7, this.yOffset + ((GameConfig.height >> 1)
									- 45 + 6) + 17 + 17 + 17);
						}
					}
					// The counter shows page 1 + scrollAmount of a fixed total of 2.
					textRenderer.drawNumber(1 + this.scrollAmount,
							GameConfig.width >> 1,
							(GameConfig.height >> 1) + 45 + 7);
					textRenderer.drawText(26, GameConfig.width >> 1,
							(GameConfig.height >> 1) + 45 + 7);
					textRenderer.drawNumber(2, (GameConfig.width >> 1)
							+ (GameConfig.width >> 5) + 10,
							(GameConfig.height >> 1) + 45 + 7);
					break;
				}
				case 4: {
					// Item 4 shows text 17 in a one-row panel; key value 64 here quits.
					StageScreen.drawPanel(stage.rowLeft, stage.rowMid, stage.rowRight,
							(GameConfig.height >> 1) - 17, 1);
					textRenderer.drawText(17, (GameConfig.width >> 1)
							- (textRenderer.wideTextWidth(17) >> 1),
							(GameConfig.height >> 1) - 7);
				}
			}

			// The soft-key icon at x 18 of the icon strip goes bottom right on items 0, 1 and 4,
			// and on item 2 before confirmation. The icon at x 36 goes bottom left unless
			// menuStage is 4, and that check runs whatever item is selected.
			if (this.selectedItem == 0 || this.selectedItem == 1
					|| this.selectedItem == 4) {
				graphics.drawRegion(stage.selectIcons, 18, 0, 18, 18, 0,
						GameConfig.width - 18, GameConfig.height - 18, 0);
			}
			if (this.selectedItem == 2 && !this.confirmed) {
				graphics.drawRegion(stage.selectIcons, 18, 0, 18, 18, 0,
						GameConfig.width - 18, GameConfig.height - 18, 0);
			}
			if (menuStage != 4) {
				graphics.drawRegion(stage.selectIcons, 36, 0, 18, 18, 0, 0,
						GameConfig.height - 18, 0);
			}
		}

		// Checked after drawing, so the frame that triggers the exit is drawn in full; resources
		// are released before Input switches to state 2.
		if (exitPending) {
			releaseResources();
			Input.changeState(2);
		}
	}

	/**
	 * These three callbacks do nothing; all of this screen's state changes happen in processInput
	 * and paint.
	 */
	public final void onReset() {
	}

	public final void onHide() {
	}

	public final void onStateChange(int state) {
	}

	/**
	 * Keeps stage.stageIndex and GameScreen.stage in step, using the slide and scroll values for
	 * screens taller than 220. In a level, stageIndex 0..5 picks GameScreen.stage 2..7 (index + 2)
	 * and the offsets. Outside a level, GameScreen.stage 2..7 sets stageIndex back. Any other
	 * GameScreen.stage, such as 1 after a reset, leaves every field unchanged.
	 */
	private static void setLevelTallScreen() {
		System.out.println(new StringBuffer(String.valueOf(stage.stageIndex)).append("map values")
				.append(stage.inLevel).toString());
		if (stage.inLevel) {
			if (stage.stageIndex == 0) {
				System.out.println("levelmapCount 00000");
				stage.scrollX = 100;
				stage.scrollY = 0;
				GameScreen.stage = 2;
			} else if (stage.stageIndex == 1) {
				stage.scrollX = 100;
				stage.scrollY = 0;
				GameScreen.stage = 3;
			} else if (stage.stageIndex == 2) {
				stage.scrollX = 300;
				stage.scrollY = 0;
				GameScreen.stage = 4;
			} else if (stage.stageIndex == 3) {
				stage.scrollX = 370;
				stage.scrollY = 0;
				GameScreen.stage = 5;
			} else if (stage.stageIndex == 4) {
				// In a level, only indexes 4 and 5 set slideX and slideY; indexes 0 to 3 keep
				// whatever slide values were there before.
				stage.slideX = 61;
				stage.slideY = -179;
				stage.scrollX = 370;
				stage.scrollY = -70;
				GameScreen.stage = 6;
			} else if (stage.stageIndex == 5) {
				stage.scrollX = 370;
				stage.scrollY = -70;
				stage.slideX = 85;
				stage.slideY = -187;
				GameScreen.stage = 7;
			}
		} else if (GameScreen.stage == 2) {
			System.out.println("jordan");
			stage.stageIndex = 0;
			stage.slideX = 0;
			stage.slideY = 0;
			stage.scrollX = 0;
			stage.scrollY = 0;
		} else if (GameScreen.stage == 3) {
			stage.stageIndex = 1;
			stage.slideX = 14;
			stage.slideY = 1;
			stage.scrollX = 100;
			stage.scrollY = 0;
		} else if (GameScreen.stage == 4) {
			stage.stageIndex = 2;
			stage.slideX = 98;
			stage.slideY = -109;
			stage.scrollX = 100;
			stage.scrollY = 0;
		} else if (GameScreen.stage == 5) {
			stage.stageIndex = 3;
			stage.slideX = -11;
			stage.slideY = -134;
			stage.scrollX = 300;
			stage.scrollY = 0;
		} else if (GameScreen.stage == 6) {
			stage.stageIndex = 4;
			stage.slideX = 76;
			stage.slideY = -14;
			stage.scrollX = 370;
			stage.scrollY = 0;
		} else if (GameScreen.stage == 7) {
			stage.stageIndex = 5;
			stage.slideX = 61;
			stage.slideY = -179;
			stage.scrollX = 370;
			stage.scrollY = -70;
		}

	}

	/**
	 * Same mapping as setLevelTallScreen for screens 220 pixels high or less, with smaller scroll
	 * values; for example, stageIndex 2 in a level gives GameScreen.stage 4 with scrollX 160
	 * instead of 300. Again only indexes 4 and 5 set the slide values in a level, and outside a
	 * level a GameScreen.stage outside 2..7 changes nothing.
	 */
	private static void setLevelShortScreen() {
		if (stage.inLevel) {
			if (stage.stageIndex == 0) {
				stage.scrollX = 50;
				stage.scrollY = 0;
				GameScreen.stage = 2;
			} else if (stage.stageIndex == 1) {
				stage.scrollX = 100;
				stage.scrollY = 0;
				GameScreen.stage = 3;
			} else if (stage.stageIndex == 2) {
				stage.scrollX = 160;
				stage.scrollY = 0;
				GameScreen.stage = 4;
			} else if (stage.stageIndex == 3) {
				stage.scrollX = 160;
				stage.scrollY = 0;
				GameScreen.stage = 5;
			} else if (stage.stageIndex == 4) {
				stage.scrollX = 160;
				stage.scrollY = 0;
				stage.slideX = 93;
				stage.slideY = -103;
				GameScreen.stage = 6;
			} else if (stage.stageIndex == 5) {
				stage.scrollX = 160;
				stage.scrollY = 0;
				stage.slideX = 102;
				stage.slideY = -112;
				GameScreen.stage = 7;
			}
		} else if (GameScreen.stage == 2) {
			stage.stageIndex = 0;
			stage.slideX = 0;
			stage.slideY = 0;
			stage.scrollX = 0;
			stage.scrollY = 0;
		} else if (GameScreen.stage == 3) {
			stage.stageIndex = 1;
			stage.slideX = 20;
			stage.slideY = -7;
			stage.scrollX = 50;
			stage.scrollY = 0;
		} else if (GameScreen.stage == 4) {
			stage.stageIndex = 2;
			stage.slideX = 2;
			stage.slideY = -67;
			stage.scrollX = 100;
			stage.scrollY = 0;
		} else if (GameScreen.stage == 5) {
			stage.stageIndex = 3;
			stage.slideX = 0;
			stage.slideY = -67;
			stage.scrollX = 160;
			stage.scrollY = 0;
		} else if (GameScreen.stage == 6) {
			stage.stageIndex = 4;
			stage.slideX = 87;
			stage.slideY = -18;
			stage.scrollX = 160;
			stage.scrollY = 0;
		} else if (GameScreen.stage == 7) {
			stage.stageIndex = 5;
			stage.slideX = 93;
			stage.slideY = -103;
			stage.scrollX = 160;
			stage.scrollY = 0;
		}

	}

	/**
	 * Zeroes stageIndex and all four offsets, then draws the scroller, the top bar and text 55
	 * followed by the number 1. Because paint calls it on every frame of menuStage 0 and 4, it
	 * both resets and draws.
	 */
	private static void resetMenuState() {
		stage.stageIndex = 0;
		stage.slideX = 0;
		stage.slideY = 0;
		stage.scrollX = 0;
		stage.scrollY = 0;
		if (GameConfig.height > 250) {
			// The scroller's third argument is 100 when the height exceeds 250 and 82 otherwise;
			// with height 320 its y is 80 + 20 = 100.
			stage.drawScroller(61,
					(GameConfig.height >> 2) + (GameConfig.height >> 4), 100, 1,
					1);
		} else {
			stage.drawScroller(61,
					(GameConfig.height >> 2) + (GameConfig.height >> 4), 82, 1,
					1);
		}
		stage.drawTopBar(0);
		textRenderer.drawText(55, (GameConfig.width >> 1) - (textRenderer.textWidth(55) >> 1), 12);
		textRenderer.drawNumber(1,
				(GameConfig.width >> 1) + (textRenderer.textWidth(55) >> 1) + 15, 12);
	}

	/**
	 * Drops this screen's images and the shared MenuResources contents, resets
	 * MenuResources.loadCount and nulls the shared menuResources, so the next MenuScreen
	 * constructor creates and loads a new one. AssetLoader.release is then called with 3 and 4.
	 */
	public final void releaseResources() {
		this.panelImage = null;
		this.arrowImage = null;
		this.borderImage = null;
		menuResources.panelImage = null;
		menuResources.arrowImage = null;
		menuResources.borderImage = null;
		menuResources.selectedIcon = null;
		menuResources.phaseIcon = null;
		menuResources.titleImage = null;
		menuResources.logoImage = null;
		MenuResources.loadCount = 0;
		menuResources.loadedFlags = 0;
		menuResources.owner = null;
		menuResources = null;

		AssetLoader.release(3);
		AssetLoader.release(4);
	}

}
