import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

/**
 * Shared state of the screens (IntroScene, MenuScreen, GameScreen and the scenes). Only static
 * fields: the canvas (Input) fills them once in its constructor, and fields named alike hold one
 * object.
 */
abstract class Display2 {
	static Graphics graphics, backBuffer;
	static Graphics3D renderer;
	static Background background;
	static CameraRig camera;
	/** milliseconds since the previous frame, set by the canvas and capped by the scenes */
	static int deltaTime;
	static long lastTime;
	static StageScreen stage, gameState, progress, resources;
	static MenuResources menuResources;
	static TextRenderer text, textRenderer, fontRenderer, sprites, scroller;
}
