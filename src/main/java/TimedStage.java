/**
 * The scene of stage 6 (GameScreen.initStage), which differs from stage 1's scene in its world
 * model (53) and in its end, which has no text. Like stage 1 it has no units and ends 3 s after it
 * becomes active.
 */
final class TimedStage extends BattleStage {
	TimedStage(PlayerController controller, byte variant) {
		super(controller, variant);
	}

	void update() {
		super.update();
		// Stage 6's end has no text, whose last key would load the map: it shows the map at once.
		if (!active && Display2.stage.moveMode) {
			Display2.stage.loadState = 3;
		}
	}

	void release() {
		super.release();
		AssetLoader.unload(53);
	}
}
