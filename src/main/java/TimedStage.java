/**
 * The scene of stage 6 (GameScreen.initStage), which differs from stage 1's scene only in its
 * world model (53). Like stage 1 it has no units and no end condition.
 */
final class TimedStage extends BattleStage {
	TimedStage(PlayerController controller, byte variant) {
		super(controller, variant);
	}

	void release() {
		super.release();
		AssetLoader.unload(53);
	}
}
