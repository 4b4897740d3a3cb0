import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;

/**
 * A posed, animated model: the player (PlayerController) and the units (GameObject). matrix is
 * the row-major 4x4 the object moves by (translation at 3, 7 and 11; the object faces along -z,
 * that is (-matrix[2], -matrix[10])). Each animTable row is {first, last, ...} in animation ms;
 * a row whose column 2 is 0 loops, any other row plays once, and animBusy is set while it runs.
 */
class BaseObject {
	private static Transform scratchTransform = new Transform();

	float[] matrix = new float[16];
	Node model;
	int[][] animTable;
	/**
	 * Row of animTable that plays. Writing it directly switches rows at the next animate().
	 */
	int animState;
	/**
	 * Animation clock in ms, inside the current row.
	 */
	int animTime;
	/**
	 * The animation time last applied to the model.
	 */
	int animFrame;
	boolean animBusy;
	boolean enabled = true;
	int health;
	/**
	 * 1 while a scripted push moves the object; input is ignored then.
	 */
	int moveMode;
	/**
	 * Set when the player fell and is to reappear at the scene's respawn point.
	 */
	boolean respawnFlag;
	float slideX;
	float slideZ;

	/**
	 * The row animTime last started in; differs from animState after a direct write.
	 */
	private int playingState = -1;

	BaseObject(Node node) {
		model = node;
		resetTransform();
	}

	/**
	 * Clears the static state shared by all objects: no unit waits to respawn.
	 */
	static void resetGlobals() {
		ObjectRenderer.pending = -1;
	}

	private boolean validRow(int state) {
		return animTable != null && state >= 0 && state < animTable.length;
	}

	private boolean loops(int state) {
		return animTable[state].length < 3 || animTable[state][2] == 0;
	}

	/**
	 * Switches to row state and restarts it at its first frame. A looping row that is already
	 * playing keeps running.
	 */
	void setState(int state) {
		if (state == animState && state == playingState && validRow(state) && loops(state)) {
			return;
		}
		animState = state;
		playingState = state;
		if (validRow(state)) {
			animTime = animTable[state][0];
			animBusy = !loops(state);
		} else {
			animTime = 0;
			animBusy = false;
		}
		applyFrame();
	}

	/**
	 * Advances the animation clock by Display2.deltaTime through the current row.
	 */
	void animate() {
		if (!validRow(animState)) {
			animBusy = false;
			return;
		}
		int[] row = animTable[animState];
		if (animState != playingState) {
			playingState = animState;
			animTime = row[0];
			animBusy = !loops(animState);
		} else {
			animTime += Display2.deltaTime;
		}
		if (row[1] <= row[0]) {
			// A single frame (or an empty row) holds its first frame.
			animTime = row[0];
			animBusy = false;
		} else if (animTime > row[1] || animTime < row[0]) {
			if (loops(animState)) {
				animTime = row[0] + (animTime - row[0]) % (row[1] - row[0]);
				if (animTime < row[0]) {
					animTime = row[0];
				}
			} else {
				animTime = row[1];
				animBusy = false;
			}
		}
		applyFrame();
	}

	private void applyFrame() {
		if (model != null && animTime != animFrame) {
			((Object3D) model).animate(animTime);
		}
		animFrame = animTime;
	}

	/**
	 * Renders the model at matrix.
	 */
	void renderLevel() {
		if (model == null || !enabled) {
			return;
		}
		try {
			scratchTransform.set(matrix);
			Display2.renderer.render(model, scratchTransform);
		} catch (Exception ex) {
			System.out.println(new StringBuffer("render ").append(ex).toString());
		}
	}

	/**
	 * Back to identity: no rotation, at the origin.
	 */
	void resetTransform() {
		for (int i = 0; i < 16; i++) {
			matrix[i] = 0.0F;
		}
		matrix[0] = 1.0F;
		matrix[5] = 1.0F;
		matrix[10] = 1.0F;
		matrix[15] = 1.0F;
	}

	void offsetPosition(float x, float y, float z) {
		matrix[3] += x;
		matrix[7] += y;
		matrix[11] += z;
	}

	void setPosition(float x, float y, float z) {
		matrix[3] = x;
		matrix[7] = y;
		matrix[11] = z;
	}

	/**
	 * Rotates in the object's own frame; the translation is kept.
	 */
	void rotate(float angle, float x, float y, float z) {
		scratchTransform.set(matrix);
		scratchTransform.postRotate(angle, x, y, z);
		scratchTransform.get(matrix);
	}
}
