import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

/**
 * The game's canvas. It builds the shared screen state (Display2), keeps the keys, and runs one
 * frame of the current screen per update(): state 0 IntroScene, 1 MenuScreen, 2 loading
 * (LoadingThread, kept in AssetLoader.loader, draws and flushes by itself), 4 GameScreen.
 * changeState only records the next state; update() enters it at the start of the next frame.
 *
 * Key bits (pressedKeys holds the last press, heldKeys the keys held now): 1 up, 2 down, 4 left,
 * 8 right, 16 fire (centre key or 5), 32 right soft key, 64 left soft key, 0x100 key 0, 512 key #.
 *
 * The screens draw into a full-screen image (Display2.graphics); flushGraphics() shows it. The
 * canvas's own buffer is not used: MicroEmulator makes it at the size the canvas has before
 * full-screen mode (176x176), so it would cut the picture.
 */
class Input extends javax.microedition.lcdui.game.GameCanvas {
	static GameScreen gameScreen;
	static Input quitHandler;
	/** raw key code of the last press, cleared once a screen has been given it */
	static int lastKey;
	static int pressedKeys;
	static int heldKeys;
	/** the canvas is hidden (a call, another application) */
	static volatile boolean busy;

	static int state = -1;
	private static volatile int nextState;
	private static boolean quitting;

	private MainMIDlet midlet;
	private Image screen;
	private IntroScene intro;
	private MenuScreen menu;

	Input(MainMIDlet midlet) {
		super(false);
		this.midlet = midlet;
		setFullScreenMode(true);
		GameConfig.width = getWidth();
		GameConfig.height = getHeight();
		GameConfig.random = new java.util.Random();
		screen = Image.createImage(GameConfig.width, GameConfig.height);
		Display2.graphics = Display2.backBuffer = screen.getGraphics();
		Display2.renderer = Graphics3D.getInstance();
		Display2.background = new Background();
		Display2.camera = new CameraRig();
		Display2.text = Display2.textRenderer = Display2.fontRenderer = Display2.sprites = Display2.scroller = new TextRenderer();
		Display2.stage = Display2.gameState = Display2.progress = Display2.resources = new StageScreen();
		// The portraits stay loaded for the whole run; the between-stage dialogs draw them.
		Display2.stage.loadState = 1;
		Display2.stage.loadStage();
		quitHandler = this;
		Display2.lastTime = System.currentTimeMillis();
		changeState(0);
	}

	static void changeState(int s) {
		nextState = s;
	}

	/** one frame of the current screen */
	public void update() {
		if (quitting) {
			return;
		}
		long now = System.currentTimeMillis();
		Display2.deltaTime = (int)(now - Display2.lastTime);
		Display2.lastTime = now;
		if (nextState != state) {
			enter(nextState);
		}
		int key;
		switch (state) {
		case 0:
			key = takeKey();
			if (key != 0) {
				intro.handleKey(key);
			}
			intro.update();
			intro.render();
			intro.paint();
			break;
		case 1:
			menu.processInput();
			if (quitting) {
				// Exit ended the MIDlet: its display is gone, so nothing is drawn or flushed
				return;
			}
			menu.renderOffscreen();
			menu.paint();
			break;
		case 2:
			// LoadingThread draws and flushes
			return;
		case 4:
			GameScreen game = gameScreen;
			key = takeKey();
			if (key != 0) {
				game.onKey(key);
			}
			if (quitting) {
				return;
			}
			game.update();
			game.render();
			game.renderOverlay();
			break;
		}
		flushGraphics();
	}

	/** the last raw key press, handed to the screen once */
	private static int takeKey() {
		int key = lastKey;
		lastKey = 0;
		return key;
	}

	/** shows the screen image */
	public void flushGraphics() {
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g) {
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** not used by this build's screens: runs a normal frame */
	public void updateAlternate() {
		update();
	}

	private void enter(int s) {
		state = s;
		lastKey = 0;
		pressedKeys = 0;
		intro = null;
		menu = null;
		switch (s) {
		case 0:
			intro = new IntroScene();
			intro.onEnter();
			break;
		case 1:
			menu = new MenuScreen();
			break;
		case 2:
			AssetLoader.loader = new LoadingThread(this);
			AssetLoader.loader.start();
			break;
		case 4:
			if (gameScreen == null) {
				gameScreen = new GameScreen();
			}
			gameScreen.enter();
			break;
		}
	}

	void quit() {
		midlet.shutdown();
	}

	/**
	 * The game is ending: later frames do nothing and the music stops. Nothing the current frame
	 * still draws with is freed.
	 */
	static void cleanup() {
		quitting = true;
		if (GameConfig.soundManager != null) {
			GameConfig.soundManager.stopMusic();
		}
	}

	protected void keyPressed(int keyCode) {
		lastKey = keyCode;
		int bit = bitOf(keyCode);
		if (bit != 0) {
			pressedKeys = bit;
			heldKeys |= bit;
		}
	}

	protected void keyReleased(int keyCode) {
		heldKeys &= ~bitOf(keyCode);
	}

	protected void hideNotify() {
		busy = true;
	}

	protected void showNotify() {
		busy = false;
	}

	private int bitOf(int keyCode) {
		switch (keyCode) {
		case -6:
		case -21:
			return 64;
		case -7:
		case -22:
			return 32;
		case -5:
		case Canvas.KEY_NUM5:
			return 16;
		case Canvas.KEY_NUM0:
			return 0x100;
		case Canvas.KEY_POUND:
			return 512;
		case Canvas.KEY_NUM2:
			return 1;
		case Canvas.KEY_NUM8:
			return 2;
		case Canvas.KEY_NUM4:
			return 4;
		case Canvas.KEY_NUM6:
			return 8;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		}
		return 0;
	}
}
