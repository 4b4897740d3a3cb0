/**
 * The scene of stage 4 (GameScreen.initStage), which differs from stage 1's scene only in its
 * world model (46). Like stage 1 it has no units and ends 3 s after it becomes active.
 */
final class BossStage extends BattleStage {
	BossStage(PlayerController controller, byte variant) {
		super(controller, variant);
	}

	void release() {
		super.release();
		AssetLoader.unload(46);
	}
}
