import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;

/**
 * The 3D backdrop of the intro and the menu, and the timed cinematic that opens a stage.
 *
 * Backdrop: setup(id) (intro) or load(id) (menu) wraps model id in transform. The intro clock
 * animTime runs from 0: animPhase 1 up to 19800 ms, 2 up to 21700 ms (IntroScene lets fire jump
 * ahead once transform.flags passes 1000), then 3, where IntroScene takes over the camera.
 * Before phase 3, render() draws through Display2.camera.
 *
 * Cinematic: setState(n) shows it (hudVisible) at step n and holds the hints back. GameScreen
 * calls the stage's update methods each frame; after one timed step the cinematic moves to the
 * stage's last step, which StageScreen also jumps to when the player skips (level 1: 10, levels
 * 2 and 4: 3, level 6: 4). On the last step updateHud (updateBoss in stage 6) ends it:
 * hudVisible off, transitionReady on, so the stage's hints show.
 */
class MenuResources {
	static final int STEP_TIME = 3000;

	static int animTime;
	static int menuSelection;
	static int loadCount;

	int animPhase;
	NodeTransform transform;
	Camera introCamera;
	Transform cameraTransform;
	boolean skipRequested;

	int state;
	boolean hudVisible;
	boolean transitionReady;
	int score;

	Image panelImage, arrowImage, borderImage, selectedIcon, phaseIcon, titleImage, logoImage;
	int loadedFlags;
	GameScene owner;

	private int stepTime;
	private long steppedAt;
	private int lastStep;

	/** intro: the backdrop and the clock from the start */
	void setup(int id) {
		load(id);
		animTime = 0;
		animPhase = 1;
	}

	/** wraps model id for the backdrop and makes the intro camera */
	void load(int id) {
		Node node = null;
		try {
			node = AssetLoader.load(id);
		} catch (Exception e) {
			System.out.println("backdrop " + id + ": " + e);
		}
		if (node == null) {
			node = new Group();
		}
		transform = new NodeTransform(node);
		introCamera = new Camera();
		introCamera.setPerspective(60.0F, (float)GameConfig.width / (float)GameConfig.height, 0.1F, 20000.0F);
		cameraTransform = new Transform();
	}

	/** menu: the backdrop's phase; its animation runs on */
	void setPhase(int phase) {
		animPhase = phase;
		if (transform != null) {
			transform.flags += Display2.deltaTime;
			((Object3D)transform.node).animate(transform.flags);
		}
	}

	/** intro: advances the clock and the phase */
	void update(int id) {
		if (transform == null) {
			return;
		}
		animTime += Display2.deltaTime;
		if (animTime >= 21700) {
			animPhase = 3;
		} else if (animTime >= 19800) {
			if (animPhase != 2) {
				animPhase = 2;
				transform.flags = 0;
			}
			transform.flags += Display2.deltaTime;
		} else {
			animPhase = 1;
		}
		if (animPhase != 3) {
			((Object3D)transform.node).animate(animTime);
		}
	}

	/** draws the backdrop; call inside bindTarget */
	void render() {
		if (animPhase != 3) {
			Display2.camera.apply();
		}
		if (transform != null) {
			transform.render();
		}
	}

	void setScene(GameScene scene) {
		owner = scene;
	}

	/** shows the cinematic at step n */
	void setState(int n) {
		state = n;
		hudVisible = true;
		transitionReady = false;
		stepTime = 0;
		switch (GameScreen.stage) {
		case 1:
			lastStep = 10;
			break;
		case 6:
			lastStep = 4;
			break;
		default:
			lastStep = 3;
			break;
		}
	}

	/** stage 1, while the player is in the game */
	void updateIntro() {
		step();
	}

	/** stage 2, the same */
	void updateMenu() {
		step();
	}

	/** stage 3 (the mid-level cinematic of stage 2), the same */
	void updateGame() {
		step();
	}

	/** stage 4, the same */
	void updateSettings() {
		step();
	}

	/** every cinematic frame: the timed step, and the end once on the last step */
	void updateHud() {
		step();
		if (state == lastStep) {
			hudVisible = false;
			transitionReady = true;
		}
	}

	/** stage 6, which has no separate updateHud call */
	void updateBoss() {
		updateHud();
	}

	/** adds the frame's time once per frame, however many update methods call it */
	private void step() {
		if (steppedAt != Display2.lastTime) {
			steppedAt = Display2.lastTime;
			stepTime += Display2.deltaTime;
		}
		if (stepTime >= STEP_TIME) {
			state = lastStep;
		}
	}
}
