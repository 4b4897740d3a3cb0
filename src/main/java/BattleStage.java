import javax.microedition.m3g.Object3D;

/**
 * The scene of stage 1 (GameScreen.initStage). GameScreen draws the world model and the player.
 * The stage has no units, so it ends (updateEnding) 3 s after the scene becomes active, which
 * it does once the last hint is shown in full and advanced.
 */
class BattleStage extends GameScene {

	BattleStage(PlayerController controller, byte variant) {
		player = controller;
		playerMatrix = controller.matrix;
		controller.reset();
		objects = enemies = units = new GameObject[0];
		renderer = new ObjectRenderer(objects, controller);
	}

	void startLevel() {
		beginStage();
		hudVisible = true;
		player.locked = false;
		player.resetTransform();
		player.setPosition(0.0F, 0.0F, 0.0F);
		((Object3D)player.model).animate(0);
		player.setState(0);
		player.animFrame = 0;
		updateCamera();
	}

	void update() {
		if (Display2.deltaTime > 100) {
			Display2.deltaTime = 100;
		}
		super.update();
		updateEnding();
		updateCamera();
	}

	void onKey(int keyCode) {
		startAfterHints(keyCode);
	}

	void release() {
		player = null;
		playerMatrix = null;
		renderer = null;
		objects = enemies = units = null;
		GameScreen.returnToMenu = true;
		AssetLoader.unload(1);
	}
}
