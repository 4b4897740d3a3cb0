/**
 * Written to fill a class the first commit lacks: the scene of stage 5 (GameScreen.initStage).
 * It is stage 3's scene on the same model (34); GameScreen turns no cinematic on for stage 5, so
 * this scene lets its hints show itself. No end condition appears in the first commit.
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
