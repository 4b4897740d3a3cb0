/**
 * The scene of stage 3 (GameScreen.initStage). It has no player; GameScreen draws its model (34)
 * after renderScene. The stage has no units, so it ends (updateEnding) 3 s after the scene
 * becomes active, which it does once the last hint is shown in full and advanced.
 */
class MenuStage extends GameScene {
	private NodeTransform model;

	MenuStage(NodeTransform model) {
		this.model = model;
	}

	void startLevel() {
		beginStage();
		// the camera stands cameraDistance from the model and looks at it
		float[] m = model.matrix;
		Display2.camera.setPosition(m[3], m[7] + 6.0F, m[11] + cameraDistance);
		Display2.camera.setTarget(m[3], m[7] + 5.0F, m[11]);
	}

	void update() {
		super.update();
		updateEnding();
	}

	void onKey(int keyCode) {
		startAfterHints(keyCode);
	}

	void release() {
		model = null;
		GameScreen.returnToMenu = true;
		AssetLoader.unload(34);
	}
}
