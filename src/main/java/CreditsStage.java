/**
 * The scene of stage 5 (GameScreen.initStage): stage 3's scene on the same model (34).
 * GameScreen turns no cinematic on for stage 5, so this scene lets its hints show itself. Like
 * stage 3 it ends 3 s after it becomes active.
 */
final class CreditsStage extends MenuStage {
	CreditsStage(NodeTransform model) {
		super(model);
	}

	void startLevel() {
		super.startLevel();
		Display2.menuResources.transitionReady = true;
	}
}
