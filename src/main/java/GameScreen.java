/*
 * Runs the in-game screen. The constructor loads the HUD images, and enter() prepares the shared
 * menu resources and calls initStage(), which builds the player controller, level model and scene
 * for the static stage number. On each frame, update() either advances currentScene or calls the
 * menu-resources routine that stageId picks. render() draws a scrolling backdrop under the 3D
 * level and scene, and renderOverlay() draws the texts, health bars and corner overlays and
 * carries out the exit to the menu. onKey() lets gameState see a key first, handles the confirm,
 * exit and pause keys itself, then forwards the key to currentScene. The stage, stageId, health
 * and scene fields are static, so other classes can read and change them between these calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;

public class GameScreen extends Display2 {
	/**
	 * Every case of initStage() replaces this. update(), render(), renderOverlay() and onKey() all
	 * dereference it, so enter() must have run before the first frame or key.
	 */
	public static GameScene currentScene;

	private Image hudUpBar = null;
	private Image hudDownBar = null;
	private Image playerHealthBar = null;
	private Image enemyHealthBar = null;
	private Image hudEnemyPos = null;
	private Image hudInnerMenu = null;
	private Image soldierImage = null;
	private Image levelBackground = null;

	/**
	 * red overlay drawn into the screen corners
	 */
	public static Image redFilter = null;

	/**
	 * Stages 1, 2, 4, 6 and 7 replace this. render() draws it only while level is non-null and the
	 * stage is neither 3 nor 5.
	 */
	protected static NodeTransform model;
	/**
	 * Stage 1 builds a new controller every time. Stages 2, 4, 6 and 7 reuse the one an earlier
	 * stage left and build one only when it is null. Stages 3 and 5 set it to null.
	 */
	private PlayerController level;

	/**
	 * player and enemy health, drawn as health bar widths (at most 59)
	 */
	public static byte playerHealth = 59;
	public static byte enemyHealth = 59;
	/**
	 * Loaded from asset 34 for stages 3 and 5 and set to null by stages 4 and 6. render() draws it
	 * only in stages 3 and 5.
	 */
	private NodeTransform menuScene;

	/**
	 * loads the HUD images
	 */
	GameScreen() {
		Display2.lastTime = System.currentTimeMillis();

		// All the loads share one try, so a failure skips the remaining loads. The later instance
		// images stay null, redFilter keeps whatever it held before, and the exception is only
		// printed.
		try {
			hudUpBar = Image.createImage("/7s_hudUpBar.png");
			hudDownBar = Image.createImage("/7s_hudDownBar.png");
			hudInnerMenu = Image.createImage("/7s_hudInnerMenu.png");
			hudEnemyPos = Image.createImage("/7s_hudEnemyPos.png");
			playerHealthBar = Image.createImage("/7s_playeHealthBar.png");
			enemyHealthBar = Image.createImage("/7s_enyHealthBar.png");
			soldierImage = Image.createImage("/Soldier.png");
			redFilter = Image.createImage("/filter_red.png");
		} catch (Exception ex) {
			System.out.println(new StringBuffer("images loading ").append(ex).toString());
		}

		// With colour clearing off, renderer.clear() in render() keeps the 2D backdrop drawn just
		// before it. Stages 3, 5, 6 and 7 turn clearing on and stage 4 turns it off again. Stages
		// 1 and 2 keep whatever setting the previous stage left.
		background.setColorClearEnable(false);
	}

	/**
	 * Picks the initStage() case. Values 1 to 7 are handled; any other value builds nothing and
	 * leaves currentScene and level as they were.
	 */
	public static byte stage = (byte)1;

	/** selects which menu-resources routine update() runs */
	public static byte stageId = 0;
	/**
	 * Each accepted confirm press raises this, and it is held at 5 so the byte cannot overflow.
	 * renderOverlay() only checks whether it is still 1, and only in stage 1.
	 */
	private byte hitCount = 1;
	/**
	 * While this is set, the exit key restarts the level instead of opening the exit prompt, and
	 * renderOverlay() draws the restart screen.
	 */
	public static boolean restarting = false;

	/**
	 * menuResources survives between entries and is rebuilt only after renderOverlay() sets it to
	 * null on exit. setScene() receives the scene left by the previous stage (null on the first
	 * entry), because initStage() replaces currentScene only afterwards.
	 */
	public final void enter() {
		if (menuResources == null) {
			menuResources = new MenuResources();
		}
		menuResources.setScene(currentScene);
		initStage();
	}

	// sets the player texture and adds the extra meshes to the model's groups
	private void setupHudMeshes() {
		try {
			// Needs level to be set already. This image becomes the texture of the first
			// appearance of the model's first child mesh; a failure only prints the exception.
			Image2D texture = new Image2D(Image2D.RGB, Image.createImage("/AlexiaTxt.png"));
			((Mesh)((Group)level.model).getChild(0)).getAppearance(0).getTexture(0).setImage(texture);
		} catch (Exception ex) {
			System.out.println(new StringBuffer("AlexiaH texture load     ").append(ex).toString());
		}

		try {
			// Asset 12 is unloaded once it is wrapped. A copy of its mesh is attached to the group
			// with user ID 5 on every call, unlike the guarded additions below.
			NodeTransform marker = new NodeTransform(AssetLoader.load(12));
			AssetLoader.unload(12);

			((Mesh)marker.node).getAppearance(0).getCompositingMode().setBlending(CompositingMode.ALPHA);
			((Group)((Object3D)level.model).find(5)).addChild((Mesh)((Object3D)marker.node).duplicate());

			NodeTransform child = new NodeTransform(AssetLoader.load(2));
			// The same source mesh is moved before each duplicate, so the two copies get different
			// poses. The copy for group 5 needs pendingExtraMeshes and at most 2 children there,
			// and clearing the flag stops a later call from adding it again.
			if (pendingExtraMeshes
				&& ((Group)((Object3D)level.model).find(5)).getChildCount() <= 2) {
				((Mesh)child.node).setOrientation(-90F, 1.0F, 0.0F, 0.0F);
				((Mesh)child.node).setTranslation(0.3F, 0F, -0.3F);
				((Group)((Object3D)level.model).find(5)).addChild((Mesh)((Object3D)child.node).duplicate());
				pendingExtraMeshes = false;
			}
			// Group 3 gets a copy while it has at most 2 children. Each copy raises the count, so
			// repeated calls stop adding once the count passes 2.
			if (((Group)((Object3D)level.model).find(3)).getChildCount() <= 2) {
				((Mesh)child.node).setOrientation(26.5F, 0F, 0F, 1.0F);
				((Mesh)child.node).setTranslation(-0.5F, 0.5F, 0.3F);
				((Group)((Object3D)level.model).find(3)).addChild((Mesh)((Object3D)child.node).duplicate());
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer("Exception  swe ").append(ex).toString());
		}
	}

	/**
	 * sets up the scene, background and models for the current stage
	 */
	public final void initStage() {
		// switch on selected level, load assets on demand
		switch (stage) {
			// Stage 1 starts a fresh controller and its extra meshes every time. It leaves
			// stageActive as it was until the pause screen is left in onKey().
			case 1: {
				background.setColor(0x5499E5);
				try {
					levelBackground = Image.createImage("/L1.png");
				} catch (Exception ex) {}
				reloadLevel = false;
				level = new PlayerController(AssetLoader.load(1));
				setupHudMeshes();
				model = new NodeTransform(AssetLoader.load(22));
				AssetLoader.unload(22);
				model.setTranslation(0.0F, 0.0F, 0.0F);

				currentScene = new BattleStage(level, (byte)3);
				currentScene.startLevel();
				menuResources.setState(3);
				// stageId picks the update() routine. Values 1, 2, 4 and 16 have routines. Stages
				// 5 and 7 set 10, which has none, and stage 3 keeps the previous value.
				stageId = 1;
				break;
			}

			case 2: {
				background.setColor(0x5999E5);
				try {
					levelBackground = Image.createImage("/L2.png");
				} catch (Exception ex) {}
				reloadLevel = false;
				if (level == null) {
					level = new PlayerController(AssetLoader.load(1));
					setupHudMeshes();
				}
				model = new NodeTransform(AssetLoader.load(26));
				model.setTranslation(0.0F, 0.0F, 0.0F);
				currentScene = new Level2Scene(level, (byte)3);
				currentScene.startLevel();
				menuResources.setState(4);
				stageId = 2;
				stageActive = true;
				break;
			}

			// This stage drops the controller, so render() skips the level, and the next stage
			// that needs a controller loads it again through setupHudMeshes(). transitionReady
			// makes renderOverlay() show this stage's hint text.
			case 3: {
				background.setColorClearEnable(true);
				reloadLevel = false;
				background.setColor(0x5CA3E0);
				stageActive = true;
				menuResources.transitionReady = true;
				level = null;
				menuScene = new NodeTransform(AssetLoader.load(34));
				currentScene = new MenuStage(menuScene);
				currentScene.startLevel();
				break;
			}

			case 4: {
				background.setColor(0x5999E5);
				background.setColorClearEnable(false);
				try {
					levelBackground = Image.createImage("/L4.png");
				} catch (Exception ex) {
					System.out.println(new StringBuffer("Couldnt load              ").append(ex).toString());
				}
				// On a reload, this only consumes reloadLevel. Any other entry arms
				// pendingExtraMeshes, which setupHudMeshes() reads only if level is null below.
				if (reloadLevel) {
					reloadLevel = false;
				} else {
					pendingExtraMeshes = true;
				}

				menuScene = null;
				if (level == null) {
					level = new PlayerController(AssetLoader.load(1));
					setupHudMeshes();
				}
				model = new NodeTransform(AssetLoader.load(46));
				model.setTranslation(0.0F, 0.0F, 90F);
				(currentScene = new BossStage(level, (byte)3)).startLevel();
				menuResources.setState(6);
				stageId = 4;
				stageActive = true;
				break;
			}

			// Hiding the HUD sends update() straight to currentScene.update() on unpaused frames.
			case 5: {
				level = null;
				reloadLevel = false;
				background.setColorClearEnable(true);
				background.setColor(0x313445);
				menuScene = new NodeTransform(AssetLoader.load(34));
				currentScene = new CreditsStage(menuScene);
				currentScene.startLevel();
				menuResources.hudVisible = false;
				stageId = 10;
				stageActive = true;
				break;
			}

			// Follows the same reloadLevel rule as stage 4. render() draws no backdrop image for
			// stage 6, and colour clearing is on here.
			case 6: {
				background.setColorClearEnable(true);
				if (reloadLevel) {
					reloadLevel = false;
				} else {
					pendingExtraMeshes = true;
				}

				menuScene = null;
				if (level == null) {
					level = new PlayerController(AssetLoader.load(1));
					setupHudMeshes();
				}
				model = new NodeTransform(AssetLoader.load(53));
				model.setTranslation(0.0F, 0.0F, 0.0F);
				background.setColor(0x535D6A);
				(currentScene = new TimedStage(level, (byte)3)).startLevel();
				menuResources.setState(16);
				stageId = 16;
				MenuResources.menuSelection = 0;
				stageActive = true;
				break;
			}

			case 7: {
				background.setColor(0xEB951C);
				background.setColorClearEnable(true);
				reloadLevel = false;
				if (level == null) {
					level = new PlayerController(AssetLoader.load(1));
					setupHudMeshes();
				}
				model = new NodeTransform(AssetLoader.load(55));
				model.setTranslation(0.0F, 0.0F, 0.0F);
				currentScene = new GameLevel(level, (byte)3);
				currentScene.startLevel();
				stageId = 10;
				stageActive = true;
				break;
			}
		}

		// start the audio if it is not running yet
		if (!GameConfig.soundEnabled && GameConfig.soundState == 1) {
			GameConfig.soundEnabled = true;
			GameConfig.soundManager.startMusic();
			GameConfig.soundManager.applySettings();
			GameConfig.soundState = 1;
		}

		// A pending value of 1 starts the scene at once, with the HUD hidden and both health bars
		// full (59).
		if (gameState.pending == 1) {
			currentScene.active = true;
			menuResources.hudVisible = false;
			playerHealth = 59;
			enemyHealth = 59;
		}
	}

	// set when setupHudMeshes should attach the extra meshes
	private boolean pendingExtraMeshes;

	
 	/**
 	 * renderOverlay() sets this on the exit to the menu; nothing in this class clears it.
 	 */
 	public static boolean returnToMenu;
   /**
    * initStage() reads and clears this. In stages 4 and 6 a set flag skips arming
    * pendingExtraMeshes.
    */
   public static boolean reloadLevel;
   
	/**
	 * Gates currentScene.update() on the paused branch of update(), and renderHud() in
	 * renderOverlay(). Stages 2 to 7 and leaving the pause screen set it; nothing here clears it.
	 */
	private boolean stageActive;

	// ==================== EXIT LEVEL ====================

	public final void release() {
		// The scene is released while currentScene still points to it. The other HUD images and
		// the static redFilter are kept. With level null, render() skips the model.
		currentScene.release();
		currentScene.overlay = null;

		level = null;
		hudUpBar = null;
		hudDownBar = null;
		playerHealthBar = null;
		enemyHealthBar = null;
		model = null;
	}

	// ==================== UPDATE ====================

	public final void update() {
		// There are three branches. Paused frames update the scene only when stageActive is set
		// and there is no open menu, busy input or move mode. Unpaused frames with the HUD visible
		// run the menu-resources routines. All other frames update the scene under the same
		// checks, minus stageActive.
		if (gameState.paused) {
			if (!gameState.menuOpen && !Input.busy && !gameState.moveMode && stageActive) {
				currentScene.update();
				return;
			}
		} else if (menuResources.hudVisible) {
			// The cap writes the shared deltaTime, so anything that reads it afterwards also sees
			// at most 100. For example, a 250 ms frame advances as 100 ms.
			if (deltaTime > 100) {
				deltaTime = 100;
			}
			// The routine for stageId 16 runs even outside inGame and skips updateHud(). stageId
			// 10 and any unmatched value do nothing in this branch.
			switch (stageId) {
			case 1: {
				if (gameState.inGame) {
					menuResources.updateIntro();
				}
				menuResources.updateHud();
				break;
			}

			case 2: {
				if (gameState.inGame) {
					menuResources.updateMenu();
				}
				menuResources.updateHud();
				break;
			}

			case 3: {
				if (gameState.inGame) {
					menuResources.updateGame();
				}
				menuResources.updateHud();
				break;
			}

			case 4: {
				if (gameState.inGame) {
					menuResources.updateSettings();
				}
				menuResources.updateHud();
				break;
			}

			case 16: {
				menuResources.updateBoss();
				break;
			}
			}
		} else {
			if (!gameState.menuOpen && !Input.busy && !gameState.moveMode) {
				currentScene.update();
			}
		}
	}

	// ==================== INPUT ====================

	public final void onKey(int keyCode) {
		// gameState sees the key before the busy and move-mode check below, except while input is
		// busy.
		if (!Input.busy) {
			gameState.onKey(keyCode);
		}

		// While input is busy or the between-levels dialog shows, the scene gets no keys at all.
		if (Input.busy || gameState.moveMode) {
			return;
		}

		switch (keyCode) {

		case -6:
		case -21: {
			// advances the text shown while the scene is inactive
			if (!currentScene.active && menuResources.transitionReady && gameState.atTarget) {
				// In stage 6, presses advance only once currentPos reaches targetPos, and that
				// clears transitionReady, so later presses do nothing.
				if (stage != 6) {
					menuResources.score++;
				} else if (gameState.currentPos == gameState.targetPos) {
					menuResources.score++;
					menuResources.transitionReady = false;
				}
				if (hitCount < 5) {
					hitCount++;
				}
			}
			break;
		}

		case -7:
		case -22: {
			// while playing: open the exit prompt; while restarting: start the level again
			if (currentScene.active && !gameState.paused) {
				if (!restarting) {
					// The exit prompt opens only from resultCode 0. resultCode is reset after every
					// press that is not a restart.
					if (!gameState.menuOpen && gameState.resultCode == 0) {
						gameState.menuOpen = true;
						GameConfig.soundManager.stopMusic();
						currentScene.active = false;
					}
					gameState.resultCode = 0;
				}
			} else {
				// A restart is accepted only once gameOverX has reached half the screen width minus
				// 83 (for a width of 240, that is 37).
				if (restarting && gameState.gameOverX >= (GameConfig.width >> 1) - 83) {
					System.out.println("kim game ");
					restarting = false;
					// startLevel() runs before the flags below are reset. gameOverX goes back to
					// -170, so a later restart must wait for it to climb past the threshold again.
					currentScene.startLevel();
					gameState.waiting = false;
					currentScene.sceneStep = 0;
					currentScene.active = true;
					currentScene.restartPending = true;
					gameState.gameOverImage = null;
					gameState.gameOverStep = 0;
					gameState.gameOverX = -170;
					gameState.gameOverOverlay = null;
					// Outside a replay start, the cached assets are reloaded and health is left as
					// it was. With pending 1, only the health bars are refilled.
					if (gameState.pending != 1) {
						AssetLoader.cache.reloadAll();
					} else {
						playerHealth = 59;
						enemyHealth = 59;
					}
					gameState.loadState = 0;
				}
			}
			break;
		}

		case -5:
		case 53: {
			// leave the pause screen
			if (gameState.paused) {
				stageActive = true;
				gameState.paused = false;
				// the press that leaves the pause screen is not also the player's attack
				Input.pressedKeys = 0;
				currentScene.active = false;

				gameState.flagY = true;
				gameState.inGame = true;
				// loadState is moved off 0 only when no dialog is open, and this happens before
				// loadStage.
				if (gameState.loadState == 0 && gameState.characterImages == null) {
					gameState.loadState = 1;
				}
				gameState.loadStage();
				// A replay start (pending 1) skips the opening, so unless the stage has hints of its
				// own there is nothing to show, and the scene runs at once.
				if (!menuResources.hudVisible && !menuResources.transitionReady) {
					currentScene.active = true;
				}
			}
			break;
		}

		}

		// pass the key on to the active scene
		currentScene.onKey(keyCode);

		// clear the stored key
		Input.lastKey = 0;
	}

	// ==================== RENDER ====================

	public final void render() {
		int phase;
		// Nothing is drawn in 3D while input is busy, the between-levels dialog shows, or the game
		// is paused.
		if (!Input.busy && !gameState.moveMode && !gameState.paused) {
			// background image scrolled by the view angle. levelBackground is still null on the
			// frame the map confirmation moves stage 3 on to 4 in a screen that has loaded none of
			// stages 1, 2 and 4 (a continue at stage 3).
			if ((stage == 1 || stage == 2 || stage == 4) && levelBackground != null) {
				Graphics g = graphics;
				GameScreen screen = this;
				float angleRad = Mathx.angle(camera.matrix[2], camera.matrix[10]);
				// 90 units of angle scroll one screen width. With width 240 and angle 45: (45 +
				// 360) % 360 = 45, and 45 * 240 / 90 = 120. Adding 360 keeps angles down to -360
				// from giving a negative offset.
				int offset = (int) ((angleRad + 360F) % 360F * GameConfig.width / 90F);
				// Tiling starts at the offset modulo the image width. The draw before the loop
				// fills the strip left of x, and the loop tiles rightward. For example, a 256-wide
				// image with x 120 puts tiles at -136 and 120. Anchor 20 is TOP | LEFT.
				int x = offset % screen.levelBackground.getWidth();
				g.setClip(0, 0, GameConfig.width, GameConfig.height);
				for (g.drawImage(screen.levelBackground, x
								- screen.levelBackground.getWidth(), 0, 20);
								x < GameConfig.width; x += screen.levelBackground.getWidth()) {
					g.drawImage(screen.levelBackground, x, 0, 20);
				}
				g.setClip(0, 0, GameConfig.width, GameConfig.height);
			}

			// phase records the last step reached and is printed with a caught exception.
			// releaseTarget() still runs after one.
			phase = 0;
			renderer.bindTarget(graphics);
			renderer.clear(background);
			try {
				phase = 1;
				// The controller and level model are drawn only outside stages 3 and 5, and only
				// while a controller exists.
				if (!gameState.paused && stage != 3 && stage != 5 && level != null) {
					phase = 2;
					model.render();
					level.renderLevel();
				}

				phase = 3;
				currentScene.renderScene();
				// menuScene is still null on the frame the map confirmation moves stage 4 on to 5.
				if (!gameState.paused && menuScene != null && (stage == 3 || stage == 5)) {
					menuScene.render();
				}
			} catch (Exception ex) {
				System.out.println(new StringBuffer().append(ex).append("   ").append(phase).toString());
			}

			renderer.releaseTarget();
		}
	}

	// draws the texts while the scene is inactive and the HUD while it is active
	public final void renderOverlay() {
		// The inactive-scene branch shows one of these: the exit prompt, the restart screen, end
		// text in move mode, or hint text and labels. The active branch draws the pause screen,
		// the overlays and the HUD.
		if (!currentScene.active) {
			if (!gameState.menuOpen) {
				if (!restarting) {
					if (gameState.moveMode) {
						// Stage 7 has no end text, so move mode in stage 7 draws nothing in this
						// branch.
						if (stage == 1) {
							gameState.drawEndText(84, 89, 6);
						} else if (stage == 2) {
							gameState.drawEndText(92, 94, 12);
						} else if (stage == 3) {
							gameState.drawEndText(97, 98, 15);
						} else if (stage == 4) {
							gameState.drawEndText(101, 104, 17);
						} else if (stage == 5) {
							gameState.drawEndText(107, 108, 21);
						} else if (stage == 6) {
							gameState.drawEndText(84, 80, 6);
						}
					} else {
						if (menuResources.transitionReady) {
							if (stage == 1) {
								// The last argument is false only while no confirm press has been
								// counted.
								if (hitCount == 1) {
									gameState.drawHintText(77, 83, 0, false);
								} else {
									gameState.drawHintText(77, 83, 0, true);
								}
							} else if (stage == 2) {
								gameState.drawHintText(90, 91, 11, true);
							} else if (stage == 3) {
								gameState.drawHintText(95, 95, 14, true);
							} else if (stage == 4) {
								gameState.drawHintText(99, 99, 16, true);
							} else if (stage == 5) {
								gameState.drawHintText(105, 105, 20, true);
							} else if (stage == 6) {
								gameState.drawHintText(109, 112, 22, true);
							} else if (stage == 7) {
								// The stage 7 hint follows sceneStep: step 1, steps 22 to 28, and
								// step 29 upward. Steps 2 to 21 show no hint.
								if (currentScene.sceneStep == 1) {
									gameState.drawHintText(113, 113, 25, true);
								} else if (currentScene.sceneStep >= 22 && currentScene.sceneStep <= 28) {
									gameState.drawHintText(115, 119, 26, true);
								} else if (currentScene.sceneStep >= 29) {
									gameState.drawHintText(121, 123, 31, true);
								}
							}
							if (stage < 7 && stage != 3 && stage != 5) {
								fontRenderer.drawText(36, 2, GameConfig.height - 17);
							}
						}
						if (stage < 7 && stage != 3 && stage != 5) {
							// The right-hand label ends 8 px from the edge. With width 240 and
							// text width 40 it starts at 192.
							fontRenderer.drawText(14, GameConfig.width - fontRenderer.textWidth(14) - 8, GameConfig.height - 17);
						}
					}
				} else {
					gameState.drawRestart();
				}
			} else {
				gameState.drawExitPrompt((GameConfig.height >> 1) - 68 - 17, 5);
			}
		} else {
			if (gameState.paused) {
				gameState.drawPause();
			}

			// The bar width is the health value, so playerHealth is held at 0 or more and
			// enemyHealth at 59 or less before drawing.
			if (playerHealth <= 0) {
				playerHealth = 0;
			}
			if (enemyHealth >= 59) {
				enemyHealth = 59;
			}
			// The four corners reuse one 120 × 162 region with transforms 0 (none), 2 (mirror), 1
			// (mirror and rotate 180) and 3 (rotate 180). On screens up to 230 wide, each piece is
			// shifted 20 px off-screen. With width 240, the right-hand pieces start at x 120.
			if (level != null && level.locked && currentScene.bossIntro) {
				if (GameConfig.width > 230) {
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 0, 0, 0, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 2, GameConfig.width - 120, 0, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 1, 0, GameConfig.height - 162, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 3, GameConfig.width - 120, GameConfig.height - 162, 0);
				} else {
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 0, -20, -20, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 2, GameConfig.width - 100, -20, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 1, -20, GameConfig.height - 142, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 3, GameConfig.width - 100, GameConfig.height - 142, 0);
				}
			}
			if ((stage == 3 || stage == 5) && currentScene.showOverlay) {
				if (GameConfig.width > 230) {
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 0, 0, 0, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 2, GameConfig.width - 120, 0, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 1, 0, GameConfig.height - 162, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 3, GameConfig.width - 120, GameConfig.height - 162, 0);
				} else {
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 0, -20, -20, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 2, GameConfig.width - 100, -20, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 1, -20, GameConfig.height - 142, 0);
					graphics.drawRegion(redFilter, 0, 0, 120, 162, 3, GameConfig.width - 100, GameConfig.height - 142, 0);
				}
			}
			// Each bar draws as many of its pixels as the health value, so 30 health shows the
			// left 30 px.
			if (currentScene.showHud) {
				if (GameConfig.width > 230) {
					graphics.drawImage(hudUpBar, 5, 5, 0);
					graphics.drawRegion(playerHealthBar, 0, 0, playerHealth, 6, 0, 30, 8, 0);
					graphics.drawRegion(enemyHealthBar, 0, 0, enemyHealth, 6, 0, 30, 16, 0);
					if (!currentScene.hideInfo) {
						graphics.setColor(0xEECC57);
						graphics.drawRect(GameConfig.width - 51, 9, 49, 17);
						graphics.setColor(0x0);
						graphics.fillRect(GameConfig.width - 50, 10, 48, 16);
						graphics.drawImage(soldierImage, GameConfig.width - 83, 2, 0);
						// Shows spawnCount and unitCap with text 26 between them, inside the
						// framed black box.
						fontRenderer.drawNumber(currentScene.spawnCount, GameConfig.width - 31, 10);
						fontRenderer.drawText(26, GameConfig.width - 31, 10);
						fontRenderer.drawNumber(currentScene.unitCap, GameConfig.width - 4, 10);
					}
				} else {
					graphics.drawImage(hudUpBar, 1, 1, 0);
					graphics.drawRegion(playerHealthBar, 0, 0, playerHealth, 6, 0, 26, 4, 0);
					graphics.drawRegion(enemyHealthBar, 0, 0, enemyHealth, 6, 0, 26, 12, 0);
					if (!currentScene.hideInfo) {
						graphics.setColor(0xFF0000);
						graphics.drawRect(GameConfig.width - 51, 1, 49, 17);
						graphics.setColor(0x0);
						graphics.fillRect(GameConfig.width - 50, 2, 48, 16);
						graphics.drawImage(soldierImage, GameConfig.width - 31, 18, 0);
						fontRenderer.drawNumber(currentScene.spawnCount, GameConfig.width - 31, 2);
						fontRenderer.drawText(26, GameConfig.width - 31, 2);
						fontRenderer.drawNumber(currentScene.unitCap, GameConfig.width - 4, 2);
					}
				}
				if (stage != 3 && stage != 5 && stage != 7) {
					// 36 px tiles repeat width / 36 + 1 times to cover the width: width 240 gives
					// 7 tiles reaching 252 px.
					for (int i = 0; i < GameConfig.width / 36 + 1; i++) {
						graphics.drawImage(hudDownBar, i * 36, GameConfig.height - 19, 0);
					}
					graphics.drawImage(hudEnemyPos, 0, GameConfig.height - 40, 0);
				}
				graphics.drawImage(hudInnerMenu, GameConfig.width - 23, GameConfig.height - 24, 0);
			}
			if (stageActive) {
				currentScene.renderHud();
			}
		}

		// A release requested by the scene runs once, on the first frame of the between-levels dialog.
		if (gameState.moveMode && currentScene.pendingRelease) {
			currentScene.release();
			currentScene.pendingRelease = false;
		}

		// levelStarted is consumed here, so Input.changeState(2) runs once each time it is set.
		if (gameState.levelStarted) {
			Input.changeState(2);
			gameState.levelStarted = false;
		}

		// The exit path releases the screen, drops the cached assets and menuResources (so the
		// next enter() builds a fresh MenuResources), and resets the pause-menu state before
		// clearing Input.gameScreen.
		if (gameState.resultCode == 2) {
			Input.gameScreen.release();
			returnToMenu = true;
			AssetLoader.clear(0);
			menuResources = null;

			gameState.paused = true;
			gameState.inSub = false;
			gameState.menuIndex = 0;
			gameState.menuOpen = false;

			Input.gameScreen = null;
			Input.changeState(2);
		}
	}

	/**
	 * Each stage has one key code that sets musicTrack 2.
	 */
	public static void applyKeyEffect(int keyCode) {
		// A code that does not match the stage, or a stage outside 1 to 7, leaves musicTrack
		// unchanged. The music restart below runs in every case.
		switch (stage) {
		case 1:
			if (keyCode == 3) {
				GameConfig.musicTrack = 2;
			}
			break;
		case 2:
			if (keyCode == 12) {
				GameConfig.musicTrack = 2;
			}
			break;
		case 3:
			if (keyCode == 12) {
				GameConfig.musicTrack = 2;
			}
			break;
		case 4:
			if (keyCode == 14) {
				GameConfig.musicTrack = 2;
			}
			break;
		case 5:
			if (keyCode == 14) {
				GameConfig.musicTrack = 2;
			}
			break;
		case 6:
			if (keyCode == 16) {
				GameConfig.musicTrack = 2;
			}
			break;
		case 7:
			if (keyCode == 15) {
				GameConfig.musicTrack = 2;
			}
			break;
		}

		// The first block sets soundEnabled to false, so the second always runs. The audio is always
		// started again, and soundState ends at 1.
		if (GameConfig.soundEnabled) {
			GameConfig.soundManager.stopMusic();
			GameConfig.soundEnabled = false;
			GameConfig.soundState = 2;
		}

		if (!GameConfig.soundEnabled) {
			GameConfig.soundEnabled = true;
			GameConfig.soundManager.startMusic();
			GameConfig.soundManager.applySettings();
			GameConfig.soundState = 1;
		}
	}

}
