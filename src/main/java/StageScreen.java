/*
 * Draws the screens around play: the animated route map between levels, portrait dialog boxes, a
 * scrolling text window, the game-over slide, the pause hint overlay and the in-game menu with its
 * settings and help pages. It also turns soft-key and number-key presses into changes of that
 * state. loadStage builds images in steps keyed by loadState. drawScene needs the map and clouds
 * built at loadState 3 before it runs, and releaseResources drops them again. onKey writes the
 * dialog counters, stageIndex, confirmOpen and the menu fields that drawHintText, drawEndText,
 * drawScene and drawExitPrompt read on the next frame, all drawing through GameCanvas.graphics and
 * GameCanvas.text.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class StageScreen {
	/**
	 * Height of the dialog box, set on each frame by drawHintText to 50, 60 or 80. It is both the
	 * clip height for the panel and the y of the lower bar strip.
	 */
	protected int barHeight= 0;
	/**
	 * Images for drawTopBar: topTile repeats every 14 px from x 31, and the caps sit at x 0 and at
	 * Device.width - 31.
	 */
	private Image topTile = null, topLeftCap = null, topRightCap = null;
	/**
	 * Every drawPanel call in this class passes these in the order rowLeft, rowMid, rowRight as
	 * its mid, left and right arguments. So rowLeft is the repeated tile and rowMid is drawn at x
	 * 0.
	 */
	protected Image rowLeft = null, rowMid = null, rowRight = null;
	/**
	 * Panel set used by drawHintText, drawScroller, drawEndText and drawPause; panelMid repeats
	 * across the middle and the other two go to the edges.
	 */
	protected Image panelMid = null, panelLeft = null, panelRight = null;
	/**
	 * barTile is laid every 41 px to frame boxes top and bottom. selectIcons is a strip cut into
	 * 18 by 18 cells with drawRegion at x offsets 18, 36 and 72.
	 */
	protected Image barTile = null, transImage = null, selectIcons = null;
	protected Image helpImage1 = null, helpImage2 = null, helpImage3 = null;
	protected boolean pendingFlag = false;
	protected boolean inGame, flagY, waiting, dialogActive, dialogDone, menuPending, frozen;
	/**
	 * Step of the staged loading in loadStage. 1 loads portraits and becomes 2, 3 builds the map
	 * and becomes 4, and 5 loads the game-over art and becomes 6. Any other value loads nothing.
	 */
	protected byte loadState = 0;
	/**
	 * Five animated sprites with 10 by 10 frames that drift right over the map in drawScene.
	 */
	private Sprite[] clouds;
	/**
	 * Map tile layer of 26 columns by 10 rows, filled from mapCells and aligned to the bottom of
	 * the screen.
	 */
	public TiledLayer waterLayer;
	private LayerManager layerManager;
	/**
	 * View-window offset of the map in drawScene; both start at 0. scrollX grows by 10 per step as
	 * the route moves right, and scrollY falls by 10 per step in stage 4 on tall screens.
	 */
	protected int scrollX, scrollY = 0;
	// portrait index for each dialog line
	private byte[] rowTypes = new byte[]{0, 2, 0, 2, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 2, 2, 2, 1, 3,
			1, 3, 1, 1, 0, 1};
	/**
	 * animTick rises by 3 per drawScene call and reshuffles the clouds at 400. frameCount triggers
	 * a sprite frame every fifth call. windMode, 0 to 2, picks how many clouds drift.
	 */
	private int animTick = 0, frameCount, windMode = 2;
	   /**
	    * Pointer offset on the map in screen pixels. Only drawScene changes these, and nothing
	    * resets them between stages, so each stage's route steps start from where the previous
	    * stage stopped.
	    */
	   protected int slideX=0, slideY=0;
	private Image pointerImage = null;
	/**
	 * Tile indexes for waterLayer, stored row by row and kept after loading until
	 * releaseResources.
	 */
	private byte[][] mapCells = null;
	/**
	 * Portraits indexed by rowTypes values; loadStage fills slots 0 to 3, and rowTypes holds only
	 * 0 to 3.
	 */
	public Image[] characterImages;
	/**
	 * Dialog range: currentPos is the line shown, targetPos is where the dialog ends, and
	 * charIndex picks the line's portrait through rowTypes. A currentPos of 0 also marks an unset
	 * range for drawEndText.
	 */
	protected int currentPos = 0, targetPos = 0, charIndex = 0;
	/**
	 * needsInit makes drawHintText take its arguments as the new range. atTarget holds drawTyped's
	 * last result and decides whether the next press moves to the next line or only speeds up the
	 * text.
	 */
	protected boolean needsInit = false, paused = false, atTarget = false;
	/**
	 * Extra typing progress passed to drawTyped. A press while the line is unfinished adds 3, and
	 * moving to a new line clears it.
	 */
	private byte scrollAccum = 0;
	private byte waveState = 0;
	/**
	 * Last result of drawPaged; while it is true, the -4 key does not raise holdTimer.
	 */
	private boolean hovered;
	/**
	 * A value of 0 tells drawScroller to put its text at the bottom of the window on the next
	 * call. drawScroller sets it to 1 and does not clear it.
	 */
	protected int progressInit = 0;
	/**
	 * Current y of the scrolling text in drawScroller. It falls on each call and restarts at the
	 * window bottom.
	 */
	private int listScroll = 0;
	/**
	 * Set by drawScroller each time the text has fully left the top of its window.
	 */
	protected boolean barDone = false;
	/**
	 * Picks which route segment drawScene plays and which message, 62 + stageIndex, the confirm
	 * box shows. onKey keeps it between 0 and 5.
	 */
	protected byte stageIndex;
	private int visibleRows;
	/**
	 * Set once the route animation for the current stage has finished and its panel is drawn. The
	 * confirm press in onKey advances only while this is true, and advancing clears it.
	 */
	protected boolean shown = false;
	/**
	 * gameOverX slides the game-over banner in from -170 by 15 per frame. gameOverStep then opens
	 * the overlay by 2 per frame, up to 10.
	 */
	protected int  gameOverStep = 0, gameOverX = -170;
	/**
	 * gameOverImage is the sliding banner and gameOverOverlay the strip that opens behind it; both
	 * are loaded at loadState 5.
	 */
	protected Image gameOverImage = null, gameOverOverlay = null;
	/**
	 * Current size of the pulsing zoom marker, shared by every drawZoomSprite call. zoomPhase 0
	 * grows the marker and 1 shrinks it.
	 */
	private int zoomW = 11;
	private int zoomH = 10;
	private byte zoomPhase = 0;
	private Image zoomImage = null;
	/**
	 * Chooses what the soft keys do while the menu is closed. When true they drive the dialog and
	 * the map confirm; when false they hand off through Display2.menuResources or
	 * GameScreen.currentScene.
	 */
	protected boolean moveMode =false;
	/**
	 * Set when a confirm press moves on to the next stage.
	 */
	protected boolean levelStarted;
	/**
	 * Set by menu choices: 1 by the soft-key resume, 0 by the select-key resume, and 2 by menu
	 * item 3.
	 */
	protected byte resultCode = 0;
	protected boolean reload;
	protected boolean ready = false;
	protected boolean inLevel = false;
	/**
	 * When above 0, choosing menu item 3 also sets stageIndex back to 0.
	 */
	protected int pending = 0;
	/**
	 * Confirm box state. The first confirm press after the dialog opens it, and the next one, once
	 * shown is true, moves to the next stage.
	 */
	private boolean confirmOpen = false;
	/**
	 * Hint frame, 1 to 6, and its step timer for drawPause.
	 */
	private int fadeFrame = 0;
	private int fadeStep = 0;
	protected boolean loadRequested = true;
	/**
	 * Blink timer for drawPause, counted in GameCanvas.deltaTime units.
	 */
	private int idleTimer = 0;
	/**
	 * menuOpen shows the in-game menu. inSub shows the page of menuIndex (0 to 4, wrapping)
	 * instead of the list.
	 */
	protected boolean menuOpen = false;
	protected boolean inSub = false;
	protected byte menuIndex = 0;
	private static boolean quitFlag = false;
	/**
	 * 0 selects the music row in settings. The down key sets 38, which selects the vibration row,
	 * as any non-zero value does.
	 */
	private int subMenu = 0;
	/**
	 * drawExitPrompt shows text 7 for 1, text 8 for 2 and nothing for 3.
	 */
	protected byte musicState = 3;
	/**
	 * 1 is on and 2 is off; the settings toggle keeps it in step with MainMIDlet.vibrationEnabled.
	 */
	protected byte vibrateState = 2;
	/**
	 * Help page offset in steps of 5. The page number shown is 1 + holdTimer / 5, so 10 shows page
	 * 3.
	 */
	private int holdTimer = 0;
	/**
	 * cursorX keeps the countLines result of the open help topic, and the page total is shown as
	 * cursorX / 5 + 1. cursorY is the highlighted help topic, 0 to 2.
	 */
	private int cursorX = 0;
	private int cursorY = 0;
	/**
	 * True while a help topic is open rather than the topic list. It freezes cursorY and enables
	 * paging.
	 */
	private boolean choiceLocked = false;

	/**
	 * All fifteen loads share one try block, so the first image that fails stops the rest, which
	 * stay null. The exception is only printed.
	 */
	public StageScreen() {
		try {
			topTile = Image.createImage("/7s_designImg.png");
			topLeftCap = Image.createImage("/7s_designImg1.png");
			topRightCap = Image.createImage("/7s_designImg2.png");
			rowLeft = Image.createImage("/7s_designImg3.png");
			rowMid = Image.createImage("/7s_designImg4.png");
			rowRight = Image.createImage("/7s_designImg5.png");
			panelMid = Image.createImage("/7s_designImg6.png");
			panelLeft = Image.createImage("/7s_designImg7.png");
			panelRight = Image.createImage("/7s_designImg7.png");
			barTile = Image.createImage("/7s_designBar.png");
			transImage = Image.createImage("/7s_designTrans.png");
			selectIcons = Image.createImage("/7s_selectYesNo.png");
			helpImage1 = Image.createImage("/7s_helpImg1.png");
			helpImage2 = Image.createImage("/7s_helpImg2.png");
			helpImage3 = Image.createImage("/7s_helpImg3.png");
		} catch (Exception e) {
			System.out.println(new StringBuffer("Error: ").append(e).toString());
		}
	}

	protected static void init() {
	}

	/**
	 * Tiles the bar from x 31 in 14 px steps, (width - 31) / 14 - 1 times, then draws the caps
	 * over both ends. At width 176 that is 9 tiles ending at x 157, and the right cap starts at
	 * 145.
	 */
	protected final void drawTopBar(int topY) {
		for (int i = 0; i < (Device.width - 31) / 14 - 1; i++) {
			GameCanvas.graphics.drawImage(topTile, 31 + i * 14, topY, 0);
		}

		GameCanvas.graphics.drawImage(topLeftCap, 0, topY, 0);
		GameCanvas.graphics.drawImage(topRightCap, Device.width - 31, topY, 0);
	}

	/**
	 * Same layout as drawTopBar, repeated for tiles rows, each row 32 px below the last (t << 5).
	 * Because it is static, it works on whichever image set the caller passes.
	 */
	protected static void drawPanel(Image mid, Image left, Image right, int startY, int tiles) {
		for (int t = 0; t < tiles; t++) {
			for (int i = 0; i < (Device.width - 31) / 14 - 1; i++) {
				GameCanvas.graphics.drawImage(mid, 31 + i * 14, startY + (t << 5), 0);
			}

			GameCanvas.graphics.drawImage(left, 0, startY + (t << 5), 0);
			GameCanvas.graphics.drawImage(right, Device.width - 31, startY + (t << 5), 0);
		}
	}

	/**
	 * Stacks bg three times 30 px apart and adds a second column at x 176 on screens wider than
	 * 176. It then frames the 90 px block with bar tiles at top and at top + 90; width / 41 + 1
	 * tiles let the last one run past the right edge.
	 */
	protected final void drawBackground(Image bg, int top, int h) {
		for (int i = 0; i < 3; i++) {
			GameCanvas.graphics.drawImage(bg, 0, top + i * 30, 0);

			if (Device.width > 176) {
				GameCanvas.graphics.drawImage(bg, 176, top + i * 30, 0);
			}
		}

		for (int i = 0; i < Device.width / 41 + 1; i++) {
			GameCanvas.graphics.drawImage(barTile, i * 41, top, 0);
			GameCanvas.graphics.drawImage(barTile, i * 41, top + 90, 0);
		}
	}

	/**
	 * Each call does at most one step, chosen by loadState. It moves loadState on even when an
	 * image failed, so a failed load leaves null images behind.
	 */
	protected final void loadStage() {
		if (loadState == 1) {
			try {
				this.characterImages = new Image[5];
				this.characterImages[0] = Image.createImage("/7s_monk.png");
				this.characterImages[1] = Image.createImage("/7s_alexia.png");
				this.characterImages[2] = Image.createImage("/7s_soldier.png");
				this.characterImages[3] = Image.createImage("/7s_ringba.png");
			} catch (Exception e) {
			}

			this.loadState = 2;
		} else if (loadState != 3) {
			if (loadState == 5) {
				try {
					this.gameOverImage = Image.createImage("/7s_game_over_Swad.png");
					this.gameOverOverlay = Image.createImage("/game-over.png");
				} catch (Exception e) {
				}

				this.loadState = (byte) 6;
			}
		} else {
			try {
				this.clouds = new Sprite[5];
				this.pointerImage = Image.createImage("/7s_mapPointer.png");
				this.zoomImage = Image.createImage("/7s_gameZoom.png");
				// Tall screens use the tile sheet at 32 px. Other screens scale it to 378 by 18
				// and cut 18 px tiles, 21 per row, so the 26 by 10 grid is 468 by 180 px instead
				// of 832 by 320.
				if (Device.height > 220) {
					this.waterLayer = new TiledLayer(26, 10, Image.createImage("/Water.png"), 32, 32);
				} else {
					Image frames = AssetLoader.resizeImage(Image.createImage("/Water.png"), 378, 18);
					this.waterLayer = new TiledLayer(26, 10, frames, 18, 18);
				}

				// Aligns the layer's bottom with the screen bottom; at height 208 with 18 px tiles
				// it sits at y 208 - 180 = 28.
				this.waterLayer.setPosition(0, Device.height - this.waterLayer.getHeight());
				this.clouds[0] = new Sprite(Image.createImage("/7s_bo.png"), 10, 10);
				this.clouds[1] = new Sprite(Image.createImage("/7s_bo.png"), 10, 10);
				this.clouds[2] = new Sprite(Image.createImage("/7s_bo.png"), 10, 10);
				this.clouds[3] = new Sprite(Image.createImage("/7s_bo.png"), 10, 10);
				this.clouds[4] = new Sprite(Image.createImage("/7s_bo.png"), 10, 10);
			} catch (Exception e) {
			}

			// Places the clouds as a column 10 px apart, from y 80 to 120, with the middle one
			// furthest right. drawScene repeats this layout at a random height.
			this.clouds[2].setPosition(-20, 80);
			this.clouds[1].setPosition(-10, 90);
			this.clouds[0].setPosition(0, 100);
			this.clouds[3].setPosition(-10, 110);
			this.clouds[4].setPosition(-20, 120);
			// Row 0 is all zeros, which a TiledLayer leaves empty; the other values are tile
			// indexes into the loaded sheet.
			this.mapCells = new byte[][]{
					new byte[26],
					{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 1, 1, 2, 0, 0, 0, 0, 0, 5, 1, 2, 0},
					{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2, 5, 4, 18, 11, 3, 1, 21, 16, 5, 1, 4, 19, 3, 1},
					{0, 0, 0, 0, 0, 0, 5, 1, 2, 5, 4, 3, 4, 17, 17, 17, 7, 7, 3, 1, 4, 17, 9, 17, 9, 14},
					{0, 0, 0, 0, 0, 5, 4, 17, 3, 4, 12, 11, 7, 15, 17, 17, 7, 9, 17, 11, 14, 9, 18, 9, 18, 8},
					{0, 0, 0, 5, 1, 4, 11, 7, 11, 18, 7, 18, 17, 18, 18, 7, 18, 7, 17, 19, 9, 17, 9, 9, 17, 8},
					{0, 0, 5, 4, 17, 20, 17, 17, 18, 17, 7, 7, 11, 11, 7, 7, 11, 7, 7, 8, 9, 18, 9, 18, 19, 8},
					{0, 5, 4, 11, 7, 7, 7, 18, 17, 11, 7, 11, 7, 17, 9, 7, 7, 14, 13, 8, 9, 19, 19, 17, 19, 8},
					new byte[]{1, 4, 18, 11, 6, 17, 9, 18, 10, 7, 11, 19, 18, 19, 19, 19, 19, 8, 8, 8, 9, 18, 19, 19, 18, 8},
					new byte[]{7, 17, 19, 19, 19, 17, 19, 18, 19, 19, 19, 8, 19, 8, 8, 8, 8, 8, 8, 8, 9, 8, 8, 8, 8, 8}
			};

			// setCell takes column then row, while mapCells is indexed row then column.
			for (int row = 0; row < 10; row++) {
				for (int col = 0; col < 26; col++) {
					this.waterLayer.setCell(col, row, this.mapCells[row][col]);
				}
			}

			// The clouds are appended first, and LayerManager paints lower indexes on top, so they
			// appear over the water.
			this.layerManager = new LayerManager();

			for (int i = 0; i < 5; i++) {
				this.layerManager.append(this.clouds[i]);
			}

			this.layerManager.append(this.waterLayer);
			this.loadState = 4;
		}
	}

	/**
	 * Drops the map, clouds, zoom marker and game-over images but keeps the panel images and
	 * portraits. drawScene needs loadStage to rebuild them at loadState 3 before its next call.
	 */
	public final void releaseResources() {
		this.clouds[0] = null;
		this.clouds[1] = null;
		this.clouds[2] = null;
		this.clouds[3] = null;
		this.clouds[4] = null;
		this.clouds = null;
		this.pointerImage = null;
		this.zoomImage = null;
		this.waterLayer = null;
		this.layerManager = null;
		this.mapCells = null;
		this.gameOverImage = null;
		this.gameOverOverlay = null;
		System.gc();
	}

	/**
	 * Each call paints one map frame: clouds, water, pointer and, once the route step for
	 * stageIndex is done, the zoom marker, top panel and text 55 with the number stageIndex + 2.
	 * With inLevel false, a call moves the pointer or scrolls the map by one step and returns
	 * early. With inLevel true, it draws the end position at once. Tall screens (above 220) and
	 * smaller ones use separate coordinates.
	 */
	protected final void drawScene() {
		// The window is 18 px wider than the screen and is painted at x -18, so the first 18 px of
		// the view fall off the left edge. At width 240 the window is 258 px wide and fills x -18
		// to 240.
		this.layerManager.setViewWindow(this.scrollX, 0 + this.scrollY, Device.width + 18, Device.height);
		GameCanvas.graphics.setColor(1330276);
		GameCanvas.graphics.fillRect(0, 0, Device.width, Device.height);
		// frameCount wraps at 5, so the cloud sprites change frame on every fifth call.
		++this.frameCount;
		this.animTick += 3;
		if (this.frameCount % 5 == 0) {
			this.clouds[0].nextFrame();
			this.clouds[1].nextFrame();
			this.clouds[2].nextFrame();
			this.clouds[3].nextFrame();
			this.clouds[4].nextFrame();
			this.frameCount = 0;
		}

		// animTick reaches 400 on the 134th call (134 * 3 = 402). A new windMode of 0 to 2 is then
		// drawn, and the cloud column moves to a random baseY. baseY runs from minus the cloud
		// height up to just under half the screen height, e.g. -10 to 149 at height 320.
		if (this.animTick >= 400) {
			this.animTick = 0;
			this.windMode = Math.abs(Device.random.nextInt() % 3);
			int baseY = Math.abs(Device.random.nextInt() % (Device.height >> 1)) - this.clouds[0].getHeight();
			this.clouds[2].setPosition(-20, 80 + baseY);
			this.clouds[1].setPosition(-10, 90 + baseY);
			this.clouds[0].setPosition(0, 100 + baseY);
			this.clouds[3].setPosition(-10, 110 + baseY);
			this.clouds[4].setPosition(-20, 120 + baseY);
		} else if (this.windMode == 0) {
			this.clouds[0].move(3, 0);
		} else if (this.windMode == 1) {
			this.clouds[1].move(3, 0);
			this.clouds[0].move(3, 0);
			this.clouds[3].move(3, 0);
		} else if (this.windMode == 2) {
			this.clouds[2].move(3, 0);
			this.clouds[1].move(3, 0);
			this.clouds[0].move(3, 0);
			this.clouds[3].move(3, 0);
			this.clouds[4].move(3, 0);
		}

		this.layerManager.paint(GameCanvas.graphics, -18, 0);
		// Tall-screen coordinates: the pointer sits at 128 + slideX, and the markers pulse between
		// 32 and 60 px.
		if (Device.height > 220) {
			   if (!inLevel) {
			
				// The pointer is drawn before any early return, so it shows on every step of the
				// route. Its x ignores scrollX, so every step that adds 10 to scrollX also takes
				// 10 from slideX; this keeps the pointer on the same map spot while the map
				// slides.
				GameCanvas.graphics.drawImage(pointerImage, 128+slideX, Device.height-59+slideY-scrollY, 0); 
				// Stage 0 from (0, 0): up 7 steps to (14, -35), right by 4 to 42, then diagonally
				// by 2 and 1 to (114, 1). Ten scroll steps then bring scrollX to 100 and slideX
				// back to 14. Each phase's test fails once its target is met, so the next phase
				// takes over on the following call.
				if (stageIndex == 0) {
					if(slideY>-35&&slideX<40&&scrollX==0){slideX+=2;slideY-=5;
					drawZoomSprite(128+(zoomImage.getWidth() >> 2) -5, Device.height - (32+(zoomImage.getHeight() >> 2)+2), 60, 32);
					return;}
					if(slideX<40&&scrollX==0){slideX+=4;
					drawZoomSprite(128+(zoomImage.getWidth() >> 2) -5, Device.height - (32+(zoomImage.getHeight() >> 2)+2), 60, 32);
					return;}
					else if(slideX>=40&&slideX<114&&scrollX==0){
					drawZoomSprite(128+(zoomImage.getWidth() >> 2) -5, Device.height - (32+(zoomImage.getHeight() >> 2)+2), 60, 32);
					slideX+=2; slideY+=1;
						return;}
					else if(scrollX<100){scrollX+=10;slideX-=10; return;}
			// End of the route: the marker at the reached node, the panel and the stage number.
			// shown is set so that a confirm press can advance.
			drawZoomSprite(160+(zoomImage.getWidth() >> 2) -13, Device.height - (32+(zoomImage.getHeight() >> 2)), 60, 32);
			drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
			GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
			GameCanvas.text.drawNumber( 2 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
		
		if (!shown)shown=true;
		
			}
								else if (stageIndex==1) {
			       // Stage 1 starts where stage 0 stopped, and slideY is exactly 1 there. So the
			       // first phase runs slideX from 14 to 76, and the second climbs 5 per step until
			       // slideY reaches -109, ending at x 98.
			       if(slideY==1&&slideX<75){slideX+=2;
						drawZoomSprite(160+(zoomImage.getWidth() >> 2) -13, Device.height - (32+(zoomImage.getHeight() >> 2)), 60, 32);
						return;}
				if(slideY>-105){ slideX+=1;slideY-=5;
				drawZoomSprite(160+(zoomImage.getWidth() >> 2) -13, Device.height - (32+(zoomImage.getHeight() >> 2)), 60, 32);
						return;} 
				
				
				drawZoomSprite(224+(zoomImage.getWidth() >> 2) -13, Device.height - (160+(zoomImage.getHeight() >> 2)), 60, 32);
				drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
				GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
				GameCanvas.text.drawNumber( 3 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
				if (!shown)shown=true;
		
			}
				else if (stageIndex==2) {
									 // Stage 2 from (98, -109) at scrollX 100: up to x 114, a
									 // scroll to 200, right to x 89, then a scroll to 300. This
									 // leaves slideX at -11 and slideY at -134.
									 if(slideX<114&&scrollX==100){slideX+=2;slideY-=5;
									drawZoomSprite(224+(zoomImage.getWidth() >> 2) -13, Device.height - (160+(zoomImage.getHeight() >> 2)), 60, 32);
						return;} 
									else if(scrollX<200&&scrollX>=100){scrollX+=10;slideX-=10; return;}
									else if(scrollX==200&&slideX<85){slideX+=5;slideY+=1; return;}
									else if(scrollX<300&&scrollX>=200){scrollX+=10;slideX-=10; return;}
									
												drawZoomSprite(96+(zoomImage.getWidth() >> 1) , Device.height - (160+(zoomImage.getHeight() >> 2)), 60, 32);
												drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
												GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
												GameCanvas.text.drawNumber( 4 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
												if (!shown)shown=true;
										
				}
				else if (stageIndex==3) {
					 // Stage 3 from (-11, -134) at scrollX 300: down 5 per step to -74, diagonally
					 // to (76, -14), right to 146, then a scroll to 370 that leaves slideX at 76.
					 if(slideY<-75&&scrollX==300){slideX+=1;slideY+=5;
					drawZoomSprite(96+(zoomImage.getWidth() >> 1) , Device.height - (160+(zoomImage.getHeight() >> 2)), 60, 32);
							return;}
					 if(slideY<-15&&scrollX==300){slideX+=5;slideY+=4;
								drawZoomSprite(96+(zoomImage.getWidth() >> 1) , Device.height - (160+(zoomImage.getHeight() >> 2)), 60, 32);
										return;}
															 if(slideX<145&&scrollX==300){slideX+=5;
																drawZoomSprite(96+(zoomImage.getWidth() >> 1) , Device.height - (160+(zoomImage.getHeight() >> 2)), 60, 32);
																		return;}
															 else if(scrollX<370&&scrollX>=300){scrollX+=10;slideX-=10; return;}
															drawZoomSprite(192+(zoomImage.getWidth() >> 1) , Device.height - (64+(zoomImage.getHeight() >> 2)), 60, 32);
															drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
															GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
															GameCanvas.text.drawNumber( 5 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
															if (!shown)shown=true;
					
			}
				else if (stageIndex==4) {
									 // Stage 4 from (76, -14) at scrollX 370: up and left to (13,
									 // -119), up and right to (49, -179), right to 61, then
									 // scrollY falls to -70. The final marker subtracts scrollY so
									 // that it follows the map.
									 if(slideY>-115&&scrollX==370){slideX-=3;slideY-=5;
													drawZoomSprite(192+(zoomImage.getWidth() >> 1) , Device.height - (64+(zoomImage.getHeight() >> 2)), 60, 32);
													return;}
														 else if(slideY>-175&&scrollX==370){slideX+=3;slideY-=5;
																drawZoomSprite(192+(zoomImage.getWidth() >> 1) , Device.height - (64+(zoomImage.getHeight() >> 2)), 60, 32);
																return;}
														 else if(slideX<60){slideX+=3;
														drawZoomSprite(192+(zoomImage.getWidth() >> 1) , Device.height - (64+(zoomImage.getHeight() >> 2)), 60, 32);
														return;  }
														 else if(scrollY>-70){scrollY-=10; return;}
											drawZoomSprite(192+(zoomImage.getWidth() >> 1)-16 , Device.height - (224+(zoomImage.getHeight() >> 2))-scrollY, 60, 32);
											drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
											GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
											GameCanvas.text.drawNumber( 6 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
											if (!shown)shown=true;
							
											
				}
				else if (stageIndex==5) {
										 // Stage 5 moves from x 61 to 85 in 8 steps with no marker
										 // drawn, then shows the final node.
										 if(slideX<85){slideX+=3; slideY-=1; return;}
													drawZoomSprite(192+(zoomImage.getWidth() >> 1)+20 , Device.height - (224+(zoomImage.getHeight() >> 2))-scrollY, 60, 32);
													drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
													GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
													GameCanvas.text.drawNumber( 7 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);	
													    if (!shown)shown=true; 
				}	
				// Every stage branch ends here. When inLevel is true, the else branch draws each
				// stage's final view without animation instead; stage 0 forces scrollX to 100
				// there, and only stages 4 and 5 redraw the pointer.
				return;
		
				   }	
			else {if(stageIndex ==0){ scrollX=100;	drawZoomSprite(160+(zoomImage.getWidth() >> 2) -13, Device.height - (32+(zoomImage.getHeight() >> 2)), 60, 32);
			drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
			GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
			GameCanvas.text.drawNumber( 2 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
			}
			else if (stageIndex==1) {
			drawZoomSprite(224+(zoomImage.getWidth() >> 2) -13, Device.height - (160+(zoomImage.getHeight() >> 2)), 60, 32);
			drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
			GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
			GameCanvas.text.drawNumber( 3 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
															
			}
			else if (stageIndex==2) {
								drawZoomSprite(96+(zoomImage.getWidth() >> 1) , Device.height - (160+(zoomImage.getHeight() >> 2)), 60, 32);
								drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
								GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
								GameCanvas.text.drawNumber( 4 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
						
			}
			else if (stageIndex==3) {
								drawZoomSprite(192+(zoomImage.getWidth() >> 1) , Device.height - (64+(zoomImage.getHeight() >> 2)), 60, 32);
								drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
								GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
								GameCanvas.text.drawNumber( 5 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
										
			}
			else if (stageIndex==4) {
									drawZoomSprite(192+(zoomImage.getWidth() >> 1)-16 , Device.height - (224+(zoomImage.getHeight() >> 2))-scrollY, 60, 32);
									drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
									GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
									GameCanvas.text.drawNumber( 6 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
									GameCanvas.graphics.drawImage(pointerImage, 128+slideX, Device.height-59+slideY-scrollY, 0); 
					
			}
			else if (stageIndex==5) {
							drawZoomSprite(192+(zoomImage.getWidth() >> 1)+20 , Device.height - (224+(zoomImage.getHeight() >> 2))-scrollY, 60, 32);
							drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
							GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(55) >> 1), 12);
							GameCanvas.text.drawNumber( 7 , (Device.width >> 1) + (GameCanvas.text.wideTextWidth(55) >> 1) +15, 12);
							GameCanvas.graphics.drawImage(pointerImage, 128+slideX, Device.height-59+slideY-scrollY, 0); 
											
			}
			
	    			}
		} else {
				   // Small-screen version of the same route with its own steps. The pointer sits
				   // at 56 + slideX, markers pulse between 12 and 40 px, and text widths come from
				   // textWidth rather than wideTextWidth.
				   if (!inLevel) {
					
			GameCanvas.graphics.drawImage(pointerImage, 56+slideX, Device.height-31+slideY-scrollY, 0); 
						// Stage 0 here: up to (8, -20), right by 4 to 32, diagonally to (70, -1),
						// then a scroll to 50 that leaves slideX at 20. Stage 1's first test
						// expects this slideY of -1.
						if (stageIndex == 0) {
							if(slideY>-20&&slideX<40&&scrollX==0){slideX+=2;slideY-=5;
		
			drawZoomSprite(66 , Device.height - 18, 40, 12);	
			 return;} 
						if(slideX<30&&scrollX==0){slideX+=4;drawZoomSprite(66 , Device.height - 18, 40, 12);	return;} 
						else  if(slideX>=30&&slideX<70&&scrollX==0){
		
									drawZoomSprite(66 , Device.height - 18, 40, 12);	slideX+=2; slideY+=1;
										return;
									}				 
						else if(scrollX<50){scrollX+=10;slideX-=10; return;}
				drawZoomSprite( 87 , Device.height - 18, 40, 12);
				drawPanel( rowLeft, rowMid, rowRight, 2, 1);
				GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
				GameCanvas.text.drawNumber( 2 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
			if (!shown)shown=true;

										 
					}
										else if (stageIndex==1) {
											  // From (20, -1): right to 40, up 5 per step to (53,
											  // -66), then a scroll to 100 that leaves slideX at
											  // 3.
											  if(slideY==-1&&slideX<40){slideX+=2;
												drawZoomSprite(87 , Device.height - 18, 40, 12);	return;
												} 
										   if(slideY>-65){ slideX+=1;slideY-=5;
											drawZoomSprite(87 , Device.height - 18, 40, 12);
												return;} 
										   if(scrollX<100){scrollX+=10;slideX-=10; return;}
						
						
						drawZoomSprite(72 , Device.height - 90, 40, 12);
						drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
						GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
						GameCanvas.text.drawNumber( 3 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
						if (!shown)shown=true;
		
					}
										else if (stageIndex==2) {
																	 // From slideX 3: right to 61, then a scroll to 160
																	 // that leaves slideX at 1.
																	 if (slideX < 60 && scrollX == 100){slideX+=2;
																	drawZoomSprite(72 , Device.height - 90, 40, 12);	return;
																	} else if(scrollX<160){scrollX+=10;slideX-=10; return;}
														drawZoomSprite(66 , Device.height - 90, 40, 12);
														drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
														GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
														GameCanvas.text.drawNumber( 4 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
														if (!shown)shown=true;
								
									}
										else if (stageIndex==3) {
										 // From (1, -66) at scrollX 160: down to (6, -41),
										 // diagonally to (36, -17), then right to 86.
										 if(slideY<-45&&scrollX==160){slideX+=1;slideY+=5;
										  drawZoomSprite(66 , Device.height - 90, 40, 12);return;}
										 if(slideY<-20&&scrollX==160){slideX+=5;slideY+=4;
										  drawZoomSprite(66 , Device.height - 90, 40, 12);return;}
										 if(slideX<85&&scrollX==160){slideX+=5;
											 drawZoomSprite(66 , Device.height - 90, 40, 12);return;}
										
						drawZoomSprite(156 , Device.height - 36, 40, 12);
						drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
						GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
						GameCanvas.text.drawNumber( 5 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
					if (!shown)shown=true;
		
					}
										else if (stageIndex==4) {
								// From (86, -17) both values fall by 1 for 21 steps to (65, -38).
								// Then the pointer moves up and right to (91, -103).
								if(slideX>65&&slideY>-38){slideX--;slideY--;
								 drawZoomSprite(156 , Device.height - 36, 40, 12);return;}
							 else if(slideY>-100&&slideY<-36){slideX+=2;slideY-=5;
							 drawZoomSprite(156 , Device.height - 36, 40, 12);return;}
					drawZoomSprite(148 , Device.height - 126, 40, 12);
					drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
						GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
					GameCanvas.text.drawNumber( 6 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
												if (!shown)shown=true;
									
										}	
										else if (stageIndex==5) {
						// From slideY -103 the pointer moves one up and one right per step to
						// (100, -112) with no marker, and then the last node is shown.
						if(slideY>-112&&slideY<-95){slideX++;slideY--;
													return;} 
											drawZoomSprite(172, Device.height - 126, 40, 12);
											drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
											GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
											GameCanvas.text.drawNumber( 7 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);	
											    if (!shown)shown=true; 
				}
					// Same early return as on the tall-screen path; the inLevel views follow in
					// the else branch.
					return;  
					}
					else {
					if(stageIndex ==0){ drawZoomSprite(87 , Device.height - 18, 40, 12);
						drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
					GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
					GameCanvas.text.drawNumber( 2 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
					
					
							
					}
					else if (stageIndex==1) {
					drawZoomSprite(72 , Device.height - 90, 40, 12);
					drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
					GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
					GameCanvas.text.drawNumber( 3 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
					
					}
					else if (stageIndex==2) {
											drawZoomSprite(66 , Device.height - 90, 40, 12);
											drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
											GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
											GameCanvas.text.drawNumber( 4 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
									
					}
					else if (stageIndex==3) {
											drawZoomSprite(156 , Device.height - 36, 40, 12);
											drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
											GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
											GameCanvas.text.drawNumber( 5 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
										
					}
					else if (stageIndex==4) {
											drawZoomSprite(148 , Device.height - 126, 40, 12);
											drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
											GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
											GameCanvas.text.drawNumber( 6 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
													GameCanvas.graphics.drawImage(pointerImage, 56+slideX, Device.height-31+slideY-scrollY, 0); 
									
									}	
					else if (stageIndex==5) {
									drawZoomSprite(172, Device.height - 126, 40, 12);
									drawPanel( rowLeft,  rowMid,  rowRight, 2, 1);
									GameCanvas.text.drawText( 55, (Device.width >> 1) - (GameCanvas.text.textWidth(55) >> 1), 12);
									GameCanvas.text.drawNumber( 7 , (Device.width >> 1) + (GameCanvas.text.textWidth(55) >> 1) +15, 12);
									GameCanvas.graphics.drawImage(pointerImage, 56+slideX, Device.height-31+slideY-scrollY, 0); 
									
									}
					return;}
		}
	}

	/**
	 * When needsInit is set, the arguments become the new range. Otherwise they are ignored, and
	 * the stored currentPos, targetPos and charIndex, which onKey advances, are used.
	 */
	protected final void drawHintText(int begin, int end, int charIdx, boolean showCharacter) {
		if (this.needsInit) {
			this.currentPos = begin;
			this.targetPos = end;
			this.charIndex = charIdx;
			this.needsInit = false;
			this.scrollAccum = 0;
		}

		// The box grows with the line count of the current text: 2 gives 60, more than 3 gives 80,
		// and 0, 1 or 3 give 50. A scrollAccum of exactly 3, after one speed-up press, forces 50.
		this.waveState = (byte) GameCanvas.text.countLines(this.currentPos, 45, 7);
		if (this.waveState > 1 && this.waveState < 3) {
			this.barHeight = 60;
		} else if (this.waveState > 3) {
			this.barHeight = 80;
		} else {
			this.barHeight = 50;
		}

		if (this.scrollAccum == 3) {
			this.barHeight = 50;
		}

		// The three 32 px panel rows (96 px) are clipped to barHeight. The full clip is restored
		// before the bars and text so that later drawing is not cut.
		GameCanvas.graphics.setClip(0, 0, Device.width, this.barHeight);
		drawPanel(this.panelMid, this.panelLeft, this.panelRight, 0, 3);
		GameCanvas.graphics.setClip(0, 0, Device.width, Device.height);

		for (int i = 0; i < Device.width / 41 + 1; i++) {
			GameCanvas.graphics.drawImage(barTile, i * 41, 0, 0);
			GameCanvas.graphics.drawImage(barTile, i * 41, this.barHeight, 0);
		}

		if (showCharacter) {
			// Portrait for the current line, picked through rowTypes; charIndex must stay within
			// rowTypes' 34 entries.
			GameCanvas.graphics.drawImage(this.characterImages[this.rowTypes[this.charIndex]], 0, 8, 0);
		}

		// drawTyped's result is kept for onKey. While it is false, a press adds 3 to scrollAccum
		// instead of moving to the next line.
		this.atTarget = GameCanvas.text.drawTyped(this.currentPos, 45, 5, 55, this.scrollAccum);
		// Soft-key label 14 is hidden in levels 3 and 5, and in level 7 until sceneStep reaches
		// 22.
		if (GameScreen.stage == 7) {
			if (GameScreen.currentScene.sceneStep >= 22) {
				GameCanvas.text.drawText(14, Device.width - GameCanvas.text.textWidth(14) - 8, Device.height - 17);
				GameCanvas.text.drawText(36, 2, Device.height - 17);
			}
		} else if (GameScreen.stage != 3 && GameScreen.stage != 5) {
			GameCanvas.text.drawText(14, Device.width - GameCanvas.text.textWidth(14) - 8, Device.height - 17);
		}

	}

	/**
	 * Scrolls text id lines upward, scrollStep px per call, through a window from topY that is
	 * clipHeight px tall, or 14 px shorter on screens 250 high or less. barDone is set each time
	 * the text has fully passed, and the text restarts from the bottom.
	 */
	protected final void drawScroller(int lines, int topY, int clipHeight, int scrollStep, int spare) {
		if (this.progressInit == 0) {
			if (Device.height > 250) {
				this.listScroll = topY + clipHeight;
			} else {
				this.listScroll = topY + clipHeight - 14;
			}

			this.progressInit = 1;
		}

		// Panel rows go down before the text and the colour masks after it, so the text shows only
		// inside the window.
		if (Device.height > 250) {
			drawPanel(this.panelMid, this.panelLeft, this.panelRight, topY, 3);
		} else {
			drawPanel(this.panelMid, this.panelLeft, this.panelRight, topY, 2);
		}

		GameCanvas.text.drawScrollText(lines, 17, this.listScroll);
		// The areas above and below the window are filled with one colour drawn over the text,
		// hiding the parts that have scrolled out.
		GameCanvas.graphics.setColor(3540229);
		GameCanvas.graphics.fillRect(0, 0, Device.width, topY);
		if (Device.height > 250) {
			GameCanvas.graphics.fillRect(0, topY + clipHeight, Device.width, Device.height - (topY + clipHeight));
		} else {
			GameCanvas.graphics.fillRect(0, topY + clipHeight - 14, Device.width, Device.height - (topY + clipHeight - 14));
		}

		// Scrolling continues while listScroll is above topY minus the text height minus one row.
		// With topY 40 and a count of 10 rows, it stops once listScroll reaches 40 - 170 - 17 =
		// -147.
		if (this.listScroll > topY - GameCanvas.text.countRows(lines, 20, this.listScroll) * 17 - 17) {
			this.listScroll -= scrollStep;
		} else {
			this.barDone = true;
			if (Device.height > 250) {
				this.listScroll = topY + clipHeight;
			} else {
				this.listScroll = topY + clipHeight - 14;
			}
		}

		for (int i = 0; i < Device.width / 41 + 1; i++) {
			GameCanvas.graphics.drawImage(barTile, i * 41, topY, 0);
			if (Device.height > 250) {
				GameCanvas.graphics.drawImage(barTile, i * 41, topY + clipHeight, 0);
			} else {
				GameCanvas.graphics.drawImage(barTile, i * 41, topY + clipHeight - 14, 0);
			}
		}

		// Sleeps 50 ms on the calling thread on each call, which slows the scroll and the whole
		// frame.
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}

	}

	/**
	 * A currentPos of 0 counts as unset, so the first call stores the range. While lines remain it
	 * shows the dialog. After that it shows the map and, when confirmOpen is set, a box with
	 * message 62 + stageIndex. loadStage runs on every call but loads only when loadState is 1, 3
	 * or 5.
	 */
	public final void drawEndText(int current, int target, int charIndex) {
		if (this.currentPos == 0) {
			this.currentPos = current;
			this.targetPos = target;
			this.charIndex = charIndex;
		}

		if (this.currentPos < this.targetPos) {
			this.loadStage();
			// The raw arguments are passed on, but drawHintText uses them only when needsInit is
			// set.
			this.drawHintText(current, target, charIndex, true);
			GameCanvas.text.drawText(36, 2, Device.height - 17);
		} else {
			this.loadStage();
			this.drawScene();
			// Text 36 waits until the route animation has finished.
			if (shown)
				GameCanvas.text.drawText(36, 2, Device.height - 17);

			if (this.confirmOpen) {

				// The shift binds more loosely than the minus, so the inner value is (height / 2 -
				// rows * 17) / 2. The outer countRows then gives the rows the message needs from
				// that y.
				this.visibleRows = GameCanvas.text.countRows(27, 20,
						(Device.height >> 1) - GameCanvas.text.countRows(27, 20, (Device.height >> 1) - 55) * 17 >> 1);
				if (GameScreen.stage == 4) {
					// The box top is the centre minus half the text height minus 15, and its
					// height is rows * 17 + 30, or + 40 in stage 4. At height 320 with 4 rows, the
					// top is 111, the height 98 and the lower bar at 209; stage 4 moves the bar to
					// 219 to match its taller clip.
					GameCanvas.graphics.setClip(0, (Device.height >> 1) - (this.visibleRows * 17 >> 1) - 15, Device.width, this.visibleRows * 17 + 40);
				} else {
					GameCanvas.graphics.setClip(0, (Device.height >> 1) - (this.visibleRows * 17 >> 1) - 15, Device.width, this.visibleRows * 17 + 30);
				}

				// Ten panel rows are drawn, and the clip cuts them down to the box.
				drawPanel(this.panelMid, this.panelLeft, this.panelRight, (Device.height >> 1) - (this.visibleRows * 17 >> 1) - 15, 10);
				GameCanvas.graphics.setClip(0, 0, Device.width, Device.height);

				for (int i = 0; i < Device.width / 41 + 1; i++) {
					GameCanvas.graphics.drawImage(barTile, i * 41,
							(Device.height >> 1) - (this.visibleRows * 17 >> 1) - 15, 0);
					if (GameScreen.stage == 4) {
						GameCanvas.graphics.drawImage(barTile, i * 41,
								(Device.height >> 1) + (this.visibleRows * 17 >> 1) + 15 + 10, 0);
					} else {
						GameCanvas.graphics.drawImage(barTile, i * 41,
								(Device.height >> 1) + (this.visibleRows * 17 >> 1) + 15, 0);
					}
				}

				// Stage 4's text starts 5 px higher, inside its 10 px taller box.
				if (GameScreen.stage == 4) {
					GameCanvas.text.drawWrappedText(62 + this.stageIndex, 20,
							(Device.height >> 1) - (this.visibleRows * 17 >> 1) - 4 - 5);
				} else {
					GameCanvas.text.drawWrappedText(62 + this.stageIndex, 20, (Device.height >> 1) - (this.visibleRows * 17 >> 1) - 4);
				}

			}
		}
	}

	/**
	 * The banner and its flipped copy first slide in from the left, 15 px per frame, until
	 * gameOverX reaches width / 2 - 83, which centres the 166 px image; at width 240 that takes 14
	 * frames, from -170 to 40. The overlay then opens from its middle row: gameOverStep 0, 2, ...,
	 * 10 shows 1 to 21 rows. Meanwhile the banner moves up by gameOverStep and the copy down by
	 * half as much.
	 */
	protected final void drawRestart() {
		if (this.gameOverX < (Device.width >> 1) - 83) {
			GameCanvas.graphics.drawImage(this.gameOverImage, this.gameOverX, (Device.height >> 3) - 11, 0);
			// TRANS_MIRROR_ROT180 flips the top 21 rows of the banner vertically, and the copy is
			// drawn 20 px below the banner.
			GameCanvas.graphics.drawRegion(this.gameOverImage, 0, 0, 166, 21, Sprite.TRANS_MIRROR_ROT180, this.gameOverX, (Device.height >> 3) + 9, 0);
			this.gameOverX += 15;
		} else {
			GameCanvas.graphics.drawRegion(this.gameOverOverlay, 0, 10 - this.gameOverStep, 125, 2 * this.gameOverStep + 1, Sprite.TRANS_NONE,
					(Device.width >> 1) - 46, (Device.height >> 3) + 4 - this.gameOverStep, 0);
			GameCanvas.graphics.drawImage(this.gameOverImage, (Device.width >> 1) - 83, (Device.height >> 3) - 17 - this.gameOverStep, 0);
			GameCanvas.graphics.drawRegion(this.gameOverImage, 0, 0, 166, 21, Sprite.TRANS_MIRROR_ROT180,
					(Device.width >> 1) - 83, (Device.height >> 3) + 10 + (this.gameOverStep >> 1), 0);
			GameCanvas.text.drawText(37, Device.width - GameCanvas.text.wideTextWidth(37) - 8, Device.height - 17);
			if (this.gameOverStep < 10) {
				this.gameOverStep += 2;
			}
		}

	}

	// pulses the zoom marker between the two sizes
	private void drawZoomSprite(int centerX, int centerY, int maxW, int minW) {

		// A new scaled image is made on every call. Width grows 5 px per call until it reaches
		// maxW, then shrinks while above minW; height follows and stays 1 px smaller. From 11 by
		// 10 with 60 and 32: up to 61 in 10 steps, down to 31, then between 31 and 61. The call
		// that flips the phase draws without resizing.
		Image zoomed = AssetLoader.resizeImage(this.zoomImage, this.zoomW, this.zoomH);
		// Centred on centerX and drawn 10 px above centerY, shifted 1 px to the left.
		GameCanvas.graphics.drawImage(zoomed, centerX - (zoomed.getWidth() >> 1) - 1, centerY - (zoomed.getHeight() >> 1) - 10, 0);
		// zoomW and zoomH are shared by all callers. With 40 and 12, as on small screens, the
		// width cycles between 11 and 41.
		if (this.zoomPhase == 0) {
			if (this.zoomW < maxW) {
				this.zoomW += 5;
				this.zoomH += 5;
				return;
			}

			this.zoomPhase = 1;
		} else if (this.zoomPhase == 1) {
			if (this.zoomW > minW) {
				this.zoomW -= 5;
				this.zoomH -= 5;
				return;
			}

			this.zoomPhase = 0;
		}

	}

	/**
	 * 50, 53 and 56 are Canvas KEY_NUM2, KEY_NUM5 and KEY_NUM8, each sharing a case with a
	 * negative device code. Soft-key cases do nothing while GameScreen.currentScene.active is set. lastKey
	 * is cleared after every call, handled or not.
	 */
	public final void onKey(int keyCode) {
		switch (keyCode) {
			case -22:
			case -7:
				if (GameScreen.currentScene.active) {
					break;
				}

				// With the menu closed, this key in moveMode skips the rest of the dialog and goes
				// straight to the map with the music switch. Otherwise it passes control on
				// according to stage.
				if (!this.menuOpen) {
					if (this.moveMode) {
						this.currentPos = this.targetPos;
						if (MenuScreen.transitionActive) {
							// During a menu transition, stage 2 gives stageIndex 1, up to stage 5
							// giving 4; other stages leave stageIndex unchanged.
							if (GameScreen.stage == 2) {
								this.stageIndex = 1;
							} else if (GameScreen.stage == 3) {
								this.stageIndex = 2;
							} else if (GameScreen.stage == 4) {
								this.stageIndex = 3;
							} else if (GameScreen.stage == 5) {
								this.stageIndex = 4;
							}
						}

						this.scrollAccum = 0;
						// loadState 3 makes the next loadStage call build the map for drawScene.
						this.loadState = 3;
						this.reload = true;
						// These two checks run in order. The first stops track 2 and clears
						// soundEnabled, which lets the second load and start track 3 in the same call.
						// Both need musicState 1.
						if (Device.soundEnabled && Device.musicTrack == 2 && this.musicState == 1) {
							Device.musicTrack = 3;
							Device.soundManager.stopMusic();
							Device.soundEnabled = false;
						}

						if (!Device.soundEnabled && Device.musicTrack == 3 && this.musicState == 1) {
							Device.soundEnabled = true;
							Device.soundManager.startMusic();
							Device.soundManager.applySettings();
							this.musicState = 1;
						}
					} else {
						if (MenuScreen.transitionActive) {
							if (GameScreen.stage == 2) {
								this.stageIndex = 1;
							} else if (GameScreen.stage == 3) {
								this.stageIndex = 2;
							} else if (GameScreen.stage == 4) {
								this.stageIndex = 3;
							} else if (GameScreen.stage == 5) {
								this.stageIndex = 4;
							}
						}

						// Stages 3 and 5 change nothing here. In stage 7 the key moves sceneStep
						// forward: 22 to 27 jump to 28, 29 to 32 jump to 33, and 28 itself is left
						// as it is.
						if (GameScreen.stage == 1) {
							Display2.menuResources.state = 10;
						} else if (GameScreen.stage == 2) {
							Display2.menuResources.state = 3;
						} else if (GameScreen.stage == 4) {
							Display2.menuResources.state = 3;
						} else if (GameScreen.stage == 6) {
							Display2.menuResources.state = 4;
						} else if (GameScreen.stage == 7) {
							if (GameScreen.currentScene.sceneStep >= 22 && GameScreen.currentScene.sceneStep < 28) {
								GameScreen.currentScene.sceneStep = 28;
							}

							if (GameScreen.currentScene.sceneStep > 28 && GameScreen.currentScene.sceneStep < 33) {
								GameScreen.currentScene.sceneStep = 33;
							}
						}
					}
				} else if (this.inSub) {
					if (this.menuIndex == 2) {
						this.choiceLocked = true;
					}

					if (this.menuIndex == 1) {
						// Music toggle: 1 becomes 2 and stops the music if it is playing; 2 or 3
						// become 1 and start it if it is off.
						if (this.subMenu == 0) {
							if (this.musicState == 1) {
								this.musicState = 2;
								if (Device.soundEnabled) {
									Device.soundManager.stopMusic();
									Device.soundEnabled = false;
								}
							} else {
								this.musicState = 1;
								if (!Device.soundEnabled) {
									Device.soundEnabled = true;
									Device.soundManager.startMusic();
									Device.soundManager.applySettings();
								}
							}
						} else if (this.vibrateState == 2) {
							if (!MainMIDlet.vibrationEnabled) {
								this.vibrateState = 1;
								MainMIDlet.vibrationEnabled = true;
								MainMIDlet.vibrate();
							}
						} else if (MainMIDlet.vibrationEnabled) {
							this.vibrateState = 2;
							MainMIDlet.vibrationEnabled = false;
						}
					}
					if (this.menuIndex == 3) {
						this.resultCode = 2;
						// With pending above 0, stageIndex goes back to 0 as well.
						if (this.pending > 0){
							this.stageIndex = 0;}
						}
						if (this.menuIndex == 4) {
							quitFlag = true;

							if (quitFlag == true) {
								Input.quitHandler.quit();
							}
					}
				} else if (this.menuIndex == 0) {
					this.menuOpen = false;
					Device.soundManager.applySettings();
					GameScreen.currentScene.active = true;
					this.resultCode = 1;
				} else {

					this.inSub = true;
					// musicState 3 means not yet known. It is taken from Device.soundEnabled the first
					// time a submenu opens; after that 1 is on and 2 is off.
					if (this.musicState == 3) {
						if (Device.soundEnabled) {
							this.musicState = 1;
						} else {
							this.musicState = 2;
						}
					}

				}

				break;
			case -21:
			case -6:
				if (GameScreen.currentScene.active) {
					break;
				}

				// With the menu closed, this key in moveMode advances the dialog a line at a time,
				// then opens the confirm box, then moves to the next stage.
				if (!this.menuOpen) {
					if (this.moveMode) {
						if (this.currentPos < this.targetPos) {
							// A finished line moves on and resets scrollAccum; an unfinished one
							// only speeds up by 3.
							if (this.atTarget) {
								++this.currentPos;
								++this.charIndex;
								this.scrollAccum = 0;
							} else {
								this.scrollAccum = (byte) (this.scrollAccum + 3);
							}

							// Reaching the last line by pressing has the same effect as the skip
							// key: the map is loaded and the music switched.
							if (this.currentPos == this.targetPos) {
								this.loadState = 3;
								this.reload = true;
								if (Device.soundEnabled && Device.musicTrack == 2 && this.musicState == 1) {
									Device.musicTrack = 3;
									Device.soundManager.stopMusic();
									Device.soundEnabled = false;
								}

								if (!Device.soundEnabled && Device.musicTrack == 3 && this.musicState == 1) {
									Device.soundEnabled = true;
									Device.soundManager.startMusic();
									Device.soundManager.applySettings();
									this.musicState = 1;
								}
							}

							if (MenuScreen.transitionActive) {
								if (GameScreen.stage == 2) {
									this.stageIndex = 1;
								} else if (GameScreen.stage == 3) {
									this.stageIndex = 2;
								} else if (GameScreen.stage == 4) {
									this.stageIndex = 3;
								} else if (GameScreen.stage == 5) {
									this.stageIndex = 4;
								}
							}
						} else if (this.confirmOpen) {
							if (this.shown) {
								// GameScreen.stage is raised before saveProgress runs. stageIndex stops
								// at 5, the last stage drawScene has a branch for.
								++GameScreen.stage;
								Util.instance.saveProgress();
								this.confirmOpen = false;
								MenuScreen.transitionActive = false;
								if (this.stageIndex < 5) {
									++this.stageIndex;
								}

								// loadState 1 reloads the portraits at once. The dialog state is
								// then cleared, and needsInit makes the next drawHintText take
								// fresh positions.
								this.loadState = 1;
								this.loadStage();
								GameScreen.currentScene.bossTimer = 0;
								this.moveMode = false;
								this.loadRequested = false;
								this.currentPos = 0;
								this.targetPos = 0;
								this.charIndex = 0;
								this.needsInit = true;
								this.levelStarted = true;
								this.shown = false;
							}
						} else {
							this.confirmOpen = true;
						}
					} else if (Display2.menuResources.transitionReady && this.currentPos < this.targetPos) {
						if (this.atTarget) {
							++this.currentPos;
							++this.charIndex;
							this.scrollAccum = 0;
						} else {
							this.scrollAccum = (byte) (this.scrollAccum + 3);
						}
					}
				} else if (this.inSub) {
					// Back goes from an open help topic to the topic list, and otherwise out of
					// the submenu. Leaving other pages also refreshes the sound manager, and the
					// help page offset is cleared either way.
					if (this.menuIndex == 2) {
						if (this.choiceLocked) {
							this.choiceLocked = false;
						} else {
							this.inSub = false;
						}

						this.holdTimer = 0;
					} else {
						this.inSub = false;
						Device.soundManager.refresh();
					}

					this.holdTimer = 0;
				}
				break;
			case -5:
			// The select key does the same page actions as the first soft key for items 1 and 2.
			// Items 3 and 4 do nothing here, and item 0 resumes with resultCode 0.
			case 53:
				if (this.menuOpen) {
					if (this.inSub) {
						if (this.menuIndex == 2) {
							this.choiceLocked = true;
						}

						if (this.menuIndex == 1) {
							if (this.subMenu == 0) {
								if (this.musicState == 1) {
									this.musicState = 2;
									if (Device.soundEnabled) {
										Device.soundManager.stopMusic();
										Device.soundEnabled = false;
									}
								} else {
									this.musicState = 1;
									if (!Device.soundEnabled) {
										Device.soundEnabled = true;
										Device.soundManager.startMusic();
										Device.soundManager.applySettings();
									}
								}
							} else if (this.vibrateState == 2) {
								if (!MainMIDlet.vibrationEnabled) {
									this.vibrateState = 1;
									MainMIDlet.vibrationEnabled = true;
									MainMIDlet.vibrate();
								}
							} else if (MainMIDlet.vibrationEnabled) {
								this.vibrateState = 2;
								MainMIDlet.vibrationEnabled = false;
							}
						}
					} else if (this.menuIndex == 0) {
						this.menuOpen = false;
						Device.soundManager.applySettings();
						GameScreen.currentScene.active = true;
						// the press that resumes the game is the menu's, not the player's attack
						Input.pressedKeys = 0;
						this.resultCode = 0;
						this.inSub = false;
						this.holdTimer = 0;
					} else {
						this.inSub = true;
						if (this.musicState == 3) {
							if (Device.soundEnabled) {
								this.musicState = 1;
							} else {
								this.musicState = 2;
							}
						}
					}
				}
				break;
			case -4:
				// Next page of the open help topic, 5 at a time, unless the last drawPaged result
				// was true.
				if (this.inSub && this.menuIndex == 2 && !hovered && this.choiceLocked) {
					this.holdTimer += 5;
				}

				break;
			case -3:
				// Previous page. holdTimer moves in steps of 5 and is checked to be above 0, so it
				// stops at 0.
				if (this.inSub && this.menuIndex == 2 && this.holdTimer > 0) {
					if (this.choiceLocked) {
						this.holdTimer -= 5;
					}
				}

				break;
			case -2:
			// Down selects the vibration row in settings, moves cursorY in the help list with 2
			// wrapping to 0, and moves menuIndex in the main list with 4 wrapping to 0.
			case 56:
				if (this.menuOpen) {
					if (this.inSub) {
						if (this.menuIndex == 1) {
							this.subMenu = 38;
						}

						if (this.menuIndex == 2 && !this.choiceLocked) {
							++this.cursorY;
							if (this.cursorY > 2) {
								this.cursorY = 0;
							}
						}
					} else {
						++this.menuIndex;
						if (this.menuIndex > 4) {
							this.menuIndex = 0;
						}
					}
				}
				break;
			case -1:
			// Up mirrors down: it returns settings to the music row and wraps 0 to 2 in the help
			// list and 0 to 4 in the main list.
			case 50:
				if (this.menuOpen) {
					if (this.inSub) {
						if (this.menuIndex == 1) {
							this.subMenu = 0;
						}

						if (this.menuIndex == 2 && !this.choiceLocked) {
							--this.cursorY;
							if (this.cursorY < 0) {
								this.cursorY = 2;
							}
						}
					} else {
						--this.menuIndex;
						if (this.menuIndex < 0) {
							this.menuIndex = 4;
						}
					}
				}

				break;
			default:
				break;
		}

		Input.lastKey = 0;
	}

	/**
	 * idleTimer adds GameCanvas.deltaTime on each call. Text 53 shows while idleTimer is below 800
	 * and stays hidden up to 1600, then the cycle restarts.
	 */
	protected final void drawPause() {
		// Covers the screen with height / 37 + 4 panel rows of 32 px, which is 12 rows (384 px) at
		// height 320.
		drawPanel(this.panelMid, this.panelLeft, this.panelRight, 0, Device.height / 37 + 4);
		this.idleTimer += GameCanvas.deltaTime;
		if (this.idleTimer < 800) {
			GameCanvas.text.drawDimText(53, (Device.width >> 1) - (GameCanvas.text.textWidth(53) >> 1), (Device.height >> 1) - 17);
		} else if (this.idleTimer > 1600) {
			this.idleTimer = 0;
		}

		final int letterTiming = 150;
		final int letterDelay = 5;
		// Each hint frame lasts 32 calls: one call sets fadeStep to 1, thirty add 5 up to 151, and
		// one resets it. Frame 6 draws nothing, and the != 6 test cuts it to two calls, after
		// which the cycle restarts at 1.
		if (this.fadeStep == 0) {
			if (this.fadeFrame < 6) {
				++this.fadeFrame;
			} else {
				this.fadeFrame = 1;
			}

			this.fadeStep = 1;
		} else if (this.fadeStep < letterTiming && this.fadeFrame != 6) {
			this.fadeStep += letterDelay;
		} else {
			this.fadeStep = 0;
		}

		// Frames 1 to 5 each draw an arrow of black lines pointing at a screen area, with its
		// label, texts 38 to 42.
		GameCanvas.graphics.setColor(0);
		if (this.fadeFrame == 1) {
			GameCanvas.graphics.drawLine(35, 20, 35, 60);
			GameCanvas.graphics.drawLine(35, 60, 65, 60);
			GameCanvas.graphics.drawLine(60, 55, 65, 60);
			GameCanvas.graphics.drawLine(65, 60, 60, 65);
			GameCanvas.text.drawDimText(38, 66, 52);
		} else if (this.fadeFrame == 2) {
			GameCanvas.graphics.drawLine(90, 5, 110, 5);
			GameCanvas.graphics.drawLine(110, 5, 110, 60);
			GameCanvas.graphics.drawLine(105, 55, 110, 60);
			GameCanvas.graphics.drawLine(115, 55, 110, 60);
			GameCanvas.text.drawDimText(39, 95, 60);
		} else if (this.fadeFrame == 3) {
			// Frame 3's arrow sits 20 px further left on screens wider than 230, while its label
			// keeps the same position on all widths.
			if (Device.width > 230) {
				GameCanvas.graphics.drawLine(Device.width - 51, 17, Device.width - 91, 17);
				GameCanvas.graphics.drawLine(Device.width - 91, 17, Device.width - 91, 57);
				GameCanvas.graphics.drawLine(Device.width - 91 - 5, 52, Device.width - 91, 57);
				GameCanvas.graphics.drawLine(Device.width - 91 + 5, 52, Device.width - 91, 57);
			} else {
				GameCanvas.graphics.drawLine(Device.width - 51, 17, Device.width - 71, 17);
				GameCanvas.graphics.drawLine(Device.width - 71, 17, Device.width - 71, 57);
				GameCanvas.graphics.drawLine(Device.width - 71 - 5, 52, Device.width - 71, 57);
				GameCanvas.graphics.drawLine(Device.width - 71 + 5, 52, Device.width - 71, 57);
			}

			GameCanvas.text.drawDimText(40, Device.width - 71 - (GameCanvas.text.textWidth(40) >> 1) + 2, 52);
		} else if (this.fadeFrame == 4) {
			GameCanvas.graphics.drawLine(Device.width - 20, Device.height - 50, Device.width - 20, Device.height - 20);
			GameCanvas.graphics.drawLine(Device.width - 20, Device.height - 50, Device.width - 20 - 5, Device.height - 50 + 5);
			GameCanvas.graphics.drawLine(Device.width - 20, Device.height - 50, Device.width - 20 + 5, Device.height - 50 + 5);
			GameCanvas.text.drawWrappedText(41, Device.width - (GameCanvas.text.textWidth(41) + 4), Device.height - 60);
		} else if (this.fadeFrame == 5) {
			GameCanvas.graphics.drawLine(10, Device.height - 50, 10, Device.height - 20);
			GameCanvas.graphics.drawLine(10, Device.height - 50, 60, Device.height - 50);
			GameCanvas.graphics.drawLine(55, Device.height - 55, 60, Device.height - 50);
			GameCanvas.graphics.drawLine(55, Device.height - 45, 60, Device.height - 50);
			GameCanvas.text.drawLabel(42, 60, Device.height - 50 - 10);
		}

	}

	/**
	 * Draws the in-game menu: the five-entry list when inSub is false, otherwise the page of
	 * menuIndex. It reads the fields that onKey changes, so each key press shows on the next call.
	 */
	protected final void drawExitPrompt(int topY, int clipHeight) {
		int topBarPosY;
		int panelPosY;
		if (this.inSub) {
			topBarPosY = (Device.height >> 1) - 33;
			panelPosY = topBarPosY - 20;
			switch (this.menuIndex) {
				case 0:
				default:
					break;
				// Settings page: the row chosen by subMenu uses drawText and the other uses
				// drawDimText. Each row shows text 7 for state 1 and text 8 for state 2.
				case 1:
					this.drawTopBar(panelPosY);
					GameCanvas.text.drawText(1, (Device.width >> 1) - (GameCanvas.text.textWidth(1) >> 1), (Device.height >> 1) - 31 - 13);
					drawPanel(this.rowLeft, this.rowMid, this.rowRight, (Device.height >> 1) - 17, 2);
					if (this.subMenu == 0) {
						GameCanvas.text.drawText(6, (Device.width >> 1) - GameCanvas.text.textWidth(6), (Device.height >> 1) - 6);
						GameCanvas.text.drawDimText(13, (Device.width >> 1) - GameCanvas.text.textWidth(13) + (GameCanvas.text.textWidth(6) >> 2), (Device.height >> 1) + 31 - 4);
						if (this.musicState == 1) {
							GameCanvas.text.drawText(7, (Device.width >> 1) + (GameCanvas.text.textWidth(6) >> 1), (Device.height >> 1) - 6);
						} else if (this.musicState == 2) {
							GameCanvas.text.drawText(8, (Device.width >> 1) + (GameCanvas.text.textWidth(6) >> 1), (Device.height >> 1) - 6);
						}

						if (this.vibrateState == 1) {
							GameCanvas.text.drawDimText(7, (Device.width >> 1) + (GameCanvas.text.textWidth(6) >> 1), (Device.height >> 1) + 31 - 4);
						} else if (this.vibrateState == 2) {
							GameCanvas.text.drawDimText(8, (Device.width >> 1) + (GameCanvas.text.textWidth(6) >> 1), (Device.height >> 1) + 31 - 4);
						}
					} else {
						GameCanvas.text.drawDimText(6, (Device.width >> 1) - GameCanvas.text.textWidth(6), (Device.height >> 1) - 6);
						GameCanvas.text.drawText(13, (Device.width >> 1) - GameCanvas.text.textWidth(13) + (GameCanvas.text.textWidth(6) >> 2), (Device.height >> 1) + 31 - 4);
						if (this.vibrateState == 1) {
							GameCanvas.text.drawText(7, (Device.width >> 1) + (GameCanvas.text.textWidth(6) >> 1), (Device.height >> 1) + 31 - 4);
						} else if (this.vibrateState == 2) {
							GameCanvas.text.drawText(8, (Device.width >> 1) + (GameCanvas.text.textWidth(6) >> 1), (Device.height >> 1) + 31 - 4);
						}

						if (this.musicState == 1) {
							GameCanvas.text.drawDimText(7, (Device.width >> 1) + (GameCanvas.text.textWidth(6) >> 1), (Device.height >> 1) - 6);
						} else if (this.musicState == 2) {
							GameCanvas.text.drawDimText(8, (Device.width >> 1) + (GameCanvas.text.textWidth(6) >> 1), (Device.height >> 1) - 6);
						}
					}

					GameCanvas.graphics.drawRegion(this.selectIcons, 18, 0, 18, 18, 0, Device.width - 18, Device.height - 18, 0);
					break;
				// Help page. Without choiceLocked it lists three topics (22, 23, 52), with
				// cursorY's entry bright and 4 px to the left. With choiceLocked, topic 1 shows
				// three images with texts 71 to 73, and topics 0 and 2 show paged text 68 +
				// cursorY.
				case 2:
					this.drawTopBar(2);
					GameCanvas.text.drawText(2, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(2) >> 1), 12);
					if (!this.choiceLocked) {
						drawPanel(this.rowLeft, this.rowMid, this.rowRight, (Device.height >> 1) - 17 - 16, 3);
						if (this.cursorY == 0) {
							GameCanvas.text.drawText(22, (Device.width >> 1) - (GameCanvas.text.textWidth(22) >> 1) - 4, (Device.height >> 1) - 16 - 6);
							GameCanvas.text.drawDimText(23, (Device.width >> 1) - (GameCanvas.text.textWidth(23) >> 1), (Device.height >> 1) + 27 - 16);
							GameCanvas.text.drawDimText(52, (Device.width >> 1) - (GameCanvas.text.textWidth(52) >> 1), (Device.height >> 1) + 27 - 16 + 32);
						} else if (this.cursorY == 1) {
							GameCanvas.text.drawDimText(22, (Device.width >> 1) - (GameCanvas.text.textWidth(22) >> 1), (Device.height >> 1) - 16 - 6);
							GameCanvas.text.drawText(23, (Device.width >> 1) - (GameCanvas.text.textWidth(23) >> 1) - 4, (Device.height >> 1) + 27 - 16);
							GameCanvas.text.drawDimText(52, (Device.width >> 1) - (GameCanvas.text.textWidth(52) >> 1), (Device.height >> 1) + 27 - 16 + 32);
						} else if (this.cursorY == 2) {
							GameCanvas.text.drawDimText(22, (Device.width >> 1) - (GameCanvas.text.textWidth(22) >> 1), (Device.height >> 1) - 16 - 6);
							GameCanvas.text.drawDimText(23, (Device.width >> 1) - (GameCanvas.text.textWidth(23) >> 1), (Device.height >> 1) + 27 - 16);
							GameCanvas.text.drawText(52, (Device.width >> 1) - (GameCanvas.text.textWidth(52) >> 1) - 4, (Device.height >> 1) + 27 - 16 + 32);
						}
					} else {
						// Lays the 90 px framed background, centred on the screen, under the topic
						// content.
						this.drawBackground(this.transImage, (Device.height >> 1) - 45, 90);
						if (this.cursorY == 1) {
							GameCanvas.graphics.drawImage(this.helpImage1, 10, (Device.height >> 1) - 45 + 6 + 0, 0);
							GameCanvas.text.drawWrappedText(71, 35, (Device.height >> 1) - 45 + 6 + 2);
							GameCanvas.graphics.drawImage(this.helpImage2, 10, (Device.height >> 1) - 45 + 6 + 31, 0);
							GameCanvas.text.drawWrappedText(72, 35, (Device.height >> 1) - 45 + 6 + 31 + 2);
							GameCanvas.graphics.drawImage(this.helpImage3, 10, (Device.height >> 1) - 45 + 6 + 61, 0);
							GameCanvas.text.drawWrappedText(73, 35, (Device.height >> 1) - 45 + 6 + 61 + 2);
						} else {
							// Left margin of the paged text: 20 above width 300, width / 2 - 88
							// from 201 to 300, and 18 otherwise. The same margin goes to
							// countLines so that the page total matches.
							if (Device.width > 200) {
								if (Device.width > 300) {
									this.hovered = GameCanvas.text.drawPaged(68 + this.cursorY, 20, (Device.height >> 1) - 45 + 6,
											(Device.height >> 1) - 45 + 6 + 68, this.holdTimer, (Device.width >> 1) - 30);
									this.cursorX = GameCanvas.text.countLines(68 + this.cursorY, 20, (Device.height >> 1) - 45 + 6);
								} else {
									this.hovered = GameCanvas.text.drawPaged(68 + this.cursorY, (Device.width >> 1) - 88,
											(Device.height >> 1) - 45 + 6, (Device.height >> 1) - 45 + 6 + 68, this.holdTimer, (Device.width >> 1) - 30);
									this.cursorX = GameCanvas.text.countLines(68 + this.cursorY, (Device.width >> 1) - 88,
											(Device.height >> 1) - 45 + 6);
								}
							} else {
								this.hovered = GameCanvas.text.drawPaged(68 + this.cursorY, 18, (Device.height >> 1) - 45 + 6, (Device.height >> 1) - 45 + 6 + 68,
										this.holdTimer, (Device.width >> 1) - 30);
								this.cursorX = GameCanvas.text.countLines(68 + this.cursorY, 18, (Device.height >> 1) - 45 + 6);
							}

							// Arrows: with holdTimer 0 only the right one shows (transform 4,
							// Sprite.TRANS_MIRROR_ROT270). After the first page the left one
							// (transform 5, Sprite.TRANS_ROT90) also shows, and the right one is
							// dropped while hovered is true.
							if (this.holdTimer >= 1) {
								if (this.hovered) {
									GameCanvas.graphics.drawRegion(this.selectIcons, 72, 0, 18, 18, 5, (Device.width >> 1) - 4 - 34,
											(Device.height >> 1) + 45 + 6, 0);
								} else {
									GameCanvas.graphics.drawRegion(this.selectIcons, 72, 0, 18, 18, 5, (Device.width >> 1) - 4 - 34,
											(Device.height >> 1) + 45 + 6, 0);
									GameCanvas.graphics.drawRegion(this.selectIcons, 72, 0, 18, 18, 4, (Device.width >> 1) + (Device.width >> 4) + 22,
											(Device.height >> 1) + 45 + 6, 0);
								}
							} else {
								GameCanvas.graphics.drawRegion(this.selectIcons, 72, 0, 18, 18, 4, (Device.width >> 1) + (Device.width >> 4) + 22,
										(Device.height >> 1) + 45 + 6, 0);
							}

							// Page indicator: 1 + holdTimer / 5, then text 26, then cursorX / 5 +
							// 1. holdTimer 10 with cursorX 12 shows page 3 and 3.
							GameCanvas.text.drawNumber(1 + this.holdTimer / 5, Device.width >> 1, (Device.height >> 1) + 45 + 1 + 6);
							GameCanvas.text.drawText(26, Device.width >> 1, (Device.height >> 1) + 45 + 1 + 6);
							GameCanvas.text.drawNumber(this.cursorX / 5 + 1, (Device.width >> 1) + (Device.width >> 4) + 20, (Device.height >> 1) + 45 + 1 + 6);
						}
					}
					break;
				case 3:
					drawPanel(this.rowLeft, this.rowMid, this.rowRight, (Device.height >> 1) - 17, 1);
					GameCanvas.text.drawText(43, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(43) >> 1), (Device.height >> 1) - 7);
					GameCanvas.graphics.drawRegion(this.selectIcons, 18, 0, 18, 18, 0, Device.width - 18, Device.height - 18, 0);
					break;
				case 4:
					drawPanel(this.rowLeft, this.rowMid, this.rowRight, (Device.height >> 1) - 17, 1);
					GameCanvas.text.drawText(17, (Device.width >> 1) - (GameCanvas.text.wideTextWidth(17) >> 1), (Device.height >> 1) - 7);
					GameCanvas.graphics.drawRegion(this.selectIcons, 18, 0, 18, 18, 0, Device.width - 18, Device.height - 18, 0);
			}

			// The help topic list gets the bottom-right icon, and every page except item 0 gets
			// the bottom-left one.
			if (this.menuIndex == 2 && !this.choiceLocked) {
				GameCanvas.graphics.drawRegion(this.selectIcons, 18, 0, 18, 18, 0, Device.width - 18, Device.height - 18, 0);
			}

			if (this.menuIndex != 0) {
				GameCanvas.graphics.drawRegion(this.selectIcons, 36, 0, 18, 18, 0, 0, Device.height - 18, 0);
			}

		} else {
			// Main list: five panel rows from topY, with entry i at topY + 12 + 32 * i; the entry
			// at menuIndex is bright and the rest are dim.
			drawPanel(this.rowLeft, this.rowMid, this.rowRight, topY, 5);

			for (int i = 0; i < 5; ++i) {
				if (this.menuIndex == i) {
					GameCanvas.text.drawText(i + 31, (Device.width >> 1) - (GameCanvas.text.textWidth(i + 31) >> 1), topY + 12 + (i << 5));
				} else {
					GameCanvas.text.drawDimText(i + 31, (Device.width >> 1) - (GameCanvas.text.textWidth(i + 31) >> 1), topY + 12 + (i << 5));
				}
			}

			GameCanvas.graphics.drawRegion(this.selectIcons, 18, 0, 18, 18, 0, Device.width - 18, Device.height - 18, 0);
		}
	}
}
