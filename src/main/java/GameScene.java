import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;

/**
 * Base of every stage scene. GameScreen drives it: startLevel() on (re)start, update() once a
 * frame, onKey() for every key, renderScene() between bindTarget and releaseTarget, renderHud()
 * over the 3D view and release() on exit. A subclass caps or scales Display2.deltaTime first and
 * then calls super.update(), which steps the player and the units; renderScene() applies the
 * camera and calls updateNodes(), where the subclass steps its units and draws its scenery.
 */
abstract class GameScene {
	/**
	 * The units, one array under two names: a scene that builds units assigns both in one
	 * statement. PlayerController reads its targets from enemies.
	 */
	static GameObject[] units;
	static GameObject[] enemies;

	boolean active;
	boolean restartPending;
	boolean bossIntro;
	boolean showOverlay;
	/**
	 * GameScreen draws its top HUD (health bars, score box) while set. No scene clears it, and
	 * GameScreen's HUD code has branches for every stage, so it starts set.
	 */
	boolean showHud = true;
	boolean hideInfo;
	boolean pendingRelease;
	boolean hudVisible;
	boolean strikeLanded;
	boolean interrupted;
	boolean inputEnabled = true;
	boolean attackAvailable;
	Object overlay;
	int sceneStep;
	/**
	 * The HUD's soldier counter: the units defeated (GameLevel's phase, one step a defeat) and
	 * the level's total. A stage without units shows 0 of 0.
	 */
	byte spawnCount;
	int unitCap;
	int combatMode = 1;
	/**
	 * Move step of the player: 1 moves 1.0 per 50 ms.
	 */
	float moveSpeed = 1.0F;
	float cameraTilt;
	/**
	 * The follow camera sits cameraDistance behind the player. The player pulls it in to
	 * minCameraDistance when idle and pushes it out to 13 when moving.
	 */
	float cameraDistance = 11.0F;
	float minCameraDistance = 11.0F;

	/**
	 * Holds the units and the player; null in a scene without them.
	 */
	ObjectRenderer renderer;
	int unitCount;
	NodeTransform[] rings;
	float[] cameraTarget = new float[3];
	/**
	 * The scene's timer: the stages time their endings by it, and StageScreen sets it back to 0
	 * when the between-stage story is confirmed.
	 */
	float bossTimer;
	/**
	 * The player's tile, set by checkPlayerTile.
	 */
	int tileX;
	int tileZ;
	/**
	 * Where the player reappears after a fall (respawnFlag), with y 0.
	 */
	int respawnX;
	int respawnZ;

	// GameLevel's names.
	PlayerController player;
	float[] playerMatrix;
	GameObject[] objects;
	float flashTimer;
	boolean sparkleActive;
	float boundX;
	float boundZ;
	float gridWidth;
	float gridHeight;
	int lastTileX;
	int lastTileZ;
	int hitFrames;
	boolean dirty;
	int waveTimer;
	float[] offsets = new float[3];
	boolean levelComplete;
	boolean loaded;
	boolean banner;
	boolean moveEnabled;
	float introTimer;
	boolean showHealthBar;
	NodeTransform[] lanterns;
	NodeTransform finale;
	NodeTransform sky;
	NodeTransform clouds;
	NodeTransform fog;
	NodeTransform portalA;
	NodeTransform pickup;
	NodeTransform waveNode;
	NodeTransform windmill;

	// Level2Scene's names.
	PlayerController controller;
	float[] playerPos;
	float endTimer;
	boolean showTrail;
	boolean minimapVisible;
	int halfWidth;
	int halfDepth;
	float gridCols;
	float gridRows;
	int unitTileX;
	int unitTileZ;
	int frameFlags;
	boolean spawnFlag;
	int playerHealthFlag;
	float[] velocityBuf = new float[3];
	boolean stageDone;
	boolean resetFlag;
	boolean trailVisible;
	byte[][] grid;
	int direction = 1;
	byte playerHealthBackup;
	byte enemyHealthBackup;
	boolean cameraLocked;
	int nextEvent;
	int activeDoor = -1;
	NodeTransform[] props;
	NodeTransform skyNode;
	NodeTransform shadowNode;
	NodeTransform fogNode;
	NodeTransform overlayNode;
	NodeTransform pillarNode;
	NodeTransform groundNode;
	NodeTransform effectNode;
	NodeTransform cloudNode;

	abstract void startLevel();

	/**
	 * The shared frame step, run after the subclass has capped Display2.deltaTime. It notes
	 * whether the hints are read (noteHints), moves the
	 * player by its input and animation, refuses a position that checkPlayerTile rejects, puts a
	 * fallen player (respawnFlag) back at the respawn point or, at 0 health (fallen or struck
	 * down), starts the game over once the player's animation has played, steps the sparks and
	 * lets the renderer update distances, the target and defeated units.
	 */
	void update() {
		noteHints();
		if (renderer == null || renderer.player == null) {
			return;
		}
		PlayerController p = renderer.player;
		p.update();
		p.animate();
		if (p.locked && !p.animBusy) {
			// The move that locked the player (the dodge strike) has played out.
			p.locked = false;
		}
		if (checkPlayerTile()) {
			p.restoreTranslation();
		}
		if ((p.respawnFlag || GameScreen.playerHealth <= 0) && !p.animBusy) {
			p.respawnFlag = false;
			if (GameScreen.playerHealth > 0) {
				p.setPosition((float) respawnX, 0.0F, (float) respawnZ);
			} else if (!GameScreen.restarting) {
				// Game over: GameScreen slides in the banner (its art loads at loadState 5) while
				// the scene is inactive, and its restart key calls startLevel.
				GameScreen.restarting = true;
				active = false;
				Display2.stage.loadState = 5;
				Display2.stage.loadStage();
			}
		}
		renderer.sparks.updateParticles();
		renderer.update();
	}

	void onKey(int keyCode) {
	}

	/** true while the last hint of the stage start is on screen in full (noteHints) */
	boolean hintsShown;

	/** notes, once a frame in update, whether the last hint of the stage start is shown in full */
	final void noteHints() {
		StageScreen s = Display2.stage;
		hintsShown = !s.needsInit && s.atTarget && s.currentPos == s.targetPos;
	}

	/**
	 * The start that the stages without a script of their own share: in story mode the loading
	 * screen is stopped, in replay mode (pending 1) both healths are refilled, and the hints
	 * start again.
	 */
	final void beginStage() {
		if (Display2.stage.pending != 1) {
			AssetLoader.loader.stop();
		} else {
			GameScreen.playerHealth = 59;
			GameScreen.enemyHealth = 59;
		}
		Display2.stage.needsInit = true;
		hintsShown = false;
		sceneStep = 0;
		bossTimer = 0.0F;
	}

	/**
	 * The ending of the stages without units, whose defeats (none) have reached their total of
	 * 0: 3000 ms on bossTimer, counted while the scene is active and the game is not paused, then
	 * the end dialog is armed as Level2Scene arms it, or in replay mode (pending 1) the level
	 * select comes back.
	 */
	final void updateEnding() {
		StageScreen s = Display2.stage;
		if (!active || s.paused) {
			return;
		}
		if (bossTimer < 3000.0F) {
			bossTimer += (float) Display2.deltaTime;
		} else if (s.pending < 1) {
			s.dialogActive = false;
			s.moveMode = true;
			active = false;
			s.dialogDone = false;
			s.currentPos = 0;
			s.targetPos = 0;
			s.charIndex = 0;
		} else {
			s.resultCode = 2;
			s.menuIndex = 0;
		}
	}

	/**
	 * Advancing past the last hint with the left soft key starts the stage. The in-game menu and
	 * the game-over banner also leave the scene inactive; the key is theirs then.
	 */
	final void startAfterHints(int keyCode) {
		if ((keyCode == -6 || keyCode == -21) && !active && hintsShown && !Display2.stage.menuOpen
				&& !GameScreen.restarting) {
			active = true;
		}
	}

	/**
	 * Applies the camera, lets the scene react to the camera position (isBlockedAt) and calls
	 * updateNodes, which steps the units and draws the scenery, then draws the sparks. GameScreen
	 * draws the player.
	 */
	void renderScene() {
		Display2.camera.apply();
		isBlockedAt(Display2.camera.matrix[3], Display2.camera.matrix[11]);
		updateNodes();
		if (renderer != null) {
			renderer.sparks.render();
		}
	}

	void renderHud() {
	}

	void release() {
	}

	/**
	 * A unit was defeated: bring it back and move the level on.
	 */
	protected void spawnUnit(GameObject unit) {
	}

	/**
	 * True refuses the player's new position.
	 */
	protected boolean checkPlayerTile() {
		return false;
	}

	/**
	 * True when a wall lies between the player's tile and (tx, tz).
	 */
	protected boolean isPathBlocked(int tx, int tz) {
		return false;
	}

	/**
	 * True refuses the unit's new position. Also records the unit's tile.
	 */
	protected boolean isUnitBlocked(GameObject unit) {
		return false;
	}

	protected void updateNodes() {
		if (units == null) {
			return;
		}
		for (int i = 0; i < unitCount && i < units.length; i++) {
			if (units[i] != null) {
				units[i].step();
			}
		}
	}

	/**
	 * Called with the camera position before the scene is drawn.
	 */
	protected boolean isBlockedAt(float x, float z) {
		return true;
	}

	/**
	 * The follow camera: cameraDistance behind the player (the player faces along -z of its
	 * matrix), cameraTilt to the side, 6 up, looking at the player.
	 */
	void updateCamera() {
		if (renderer == null || renderer.player == null) {
			return;
		}
		float[] m = renderer.player.matrix;
		Display2.camera.setPosition(m[3] + m[2] * cameraDistance + m[0] * cameraTilt, m[7] + 6.0F,
				m[11] + m[10] * cameraDistance + m[8] * cameraTilt);
		Display2.camera.setTarget(m[3], m[7] + 5.0F, m[11]);
	}

	void resetCamera() {
		updateCamera();
	}

	/**
	 * Resolves the player's strike: once the attack animation passes the hit time in column 2
	 * of its row, a living target within range loses health and is knocked into state 10.
	 */
	void playCue(int range) {
		if (renderer != null) {
			renderer.resolveStrike((float) range);
		}
	}

	void updatePhysics(int range) {
		playCue(range);
	}

	/**
	 * Units in their attack state (5) that reach the player cost it health once per attack.
	 */
	void updateBlocks() {
		if (renderer != null) {
			hitFrames += renderer.resolveUnitAttacks();
		}
	}

	void updateHud() {
		if (renderer != null) {
			frameFlags += renderer.resolveUnitAttacks();
		}
	}

	/**
	 * Drops the player's target once it is defeated or out of reach.
	 */
	void updateHazards() {
		if (renderer != null) {
			renderer.updateTarget();
		}
	}

	void updateDoors() {
		updateHazards();
	}

	/**
	 * Puts the texture into the unit model's mesh appearances. kind names the texture: 2 black,
	 * 3 brown.
	 */
	void applyTexture(GameObject unit, Texture2D texture, int kind) {
		if (unit == null || texture == null) {
			return;
		}
		Node node = unit.model;
		if (node instanceof Group) {
			Group group = (Group) node;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (group.getChild(i) instanceof Mesh) {
					setTexture((Mesh) group.getChild(i), texture);
				}
			}
		}
		if (node instanceof Mesh) {
			setTexture((Mesh) node, texture);
		}
	}

	private static void setTexture(Mesh mesh, Texture2D texture) {
		for (int i = 0; i < mesh.getSubmeshCount(); i++) {
			Appearance appearance = mesh.getAppearance(i);
			if (appearance != null) {
				appearance.setTexture(0, texture);
			}
		}
	}

	/**
	 * Minimap pixels per grid tile: the map fills a 40-pixel square.
	 */
	float[] getScreenScale() {
		return new float[] { 40.0F / gridCols, 40.0F / gridRows };
	}
}
