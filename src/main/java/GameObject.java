import javax.microedition.m3g.Node;

/**
 * A unit. animState is its state as well as its animTable row: 0 patrols its segment, 1 is
 * roused and closes in on the player, 5 strikes, 8 stands (taunt), 10 is down
 * (defeated, waiting to be brought back by the scene's spawnUnit). distance is the ground
 * distance to the player, updated every frame by ObjectRenderer.
 */
class GameObject extends BaseObject {
	/**
	 * Set by the scene's spawnUnit when it brings a unit back.
	 */
	static boolean needsRefresh;
	static boolean ready;

	/**
	 * Ground speed in units per ms.
	 */
	private static final float SPEED = 0.01F;
	/**
	 * A roused unit strikes from this distance, at most once per STRIKE_INTERVAL ms.
	 */
	private static final float REACH = 3.0F;
	private static final int STRIKE_INTERVAL = 1500;

	int actionState;
	float distance;
	boolean flipped;
	boolean triggered;
	boolean active;
	/**
	 * Set for the frame in which the unit's strike reaches the player.
	 */
	boolean hit;
	boolean hidden;
	boolean visible = true;
	boolean alerted;
	boolean moving;
	boolean turning;
	int hitTimer;
	int tick;
	int stepCount;
	int idleTime;
	int frameIndex;
	int tileX;
	int tileZ;
	float[] velocity = new float[3];

	private byte id;
	/**
	 * Patrol segment: TerrainData.patrolSegments[segment .. segment + 3] = x1, z1, x2, z2.
	 */
	private int segment = -1;
	private boolean toSecondEnd = true;

	GameObject(Node node) {
		super(node);
		// A unit starts alive: GameLevel gives its third unit (the ring, later the boss) no health
		// of its own before phase 14, and moves to the boss-down camera (step 50) at 0.
		health = 120;
	}

	void setVariant(byte id) {
		this.id = id;
	}

	void setIndex(byte id) {
		setVariant(id);
	}

	/**
	 * 1-based id given by the scene.
	 */
	int getId() {
		return id;
	}

	int index() {
		return getId();
	}

	/**
	 * Level2Scene's unit animation id (its second state, kept in actionState); the unit's state
	 * in animState stays as it is.
	 */
	void setAnim(int anim) {
		actionState = anim;
	}

	/**
	 * Picks the patrol segment at offset in TerrainData.patrolSegments; last is the offset of its
	 * last value (3 for x1, z1, x2, z2).
	 */
	void setSprite(byte offset, byte last) {
		if (TerrainData.patrolSegments != null && offset >= 0 && offset + last < TerrainData.patrolSegments.length && last >= 3) {
			segment = offset;
		} else {
			segment = -1;
		}
		toSecondEnd = true;
	}

	void resetState() {
		hit = false;
		hitTimer = 0;
		idleTime = 0;
		moving = false;
		turning = false;
		toSecondEnd = true;
	}

	void reset() {
		resetState();
	}

	/**
	 * Draws the unit without moving it (while the game is paused).
	 */
	void idle() {
		renderLevel();
	}

	void render() {
		idle();
	}

	void move() {
		step();
	}

	/**
	 * One frame of the unit: moves by its state, refused where the scene says the unit cannot
	 * stand, advances its animation and draws it.
	 */
	void step() {
		GameScene scene = GameScreen.currentScene;
		float oldX = matrix[3];
		float oldZ = matrix[11];
		// A unit that already stands where the scene refuses units (GameLevel's edge band, where
		// its units are placed) may walk on; only a step into such a place is refused.
		boolean wasBlocked = scene != null && scene.isUnitBlocked(this);
		float step = (float) Display2.deltaTime * SPEED;
		moving = false;
		hitTimer += Display2.deltaTime;
		if (animState == 5) {
			// A strike (state 5) shows for one frame, in which the player reacts to it; then the
			// unit is roused again.
			animState = 1;
		}
		if (health > 0 && !hidden) {
			if (animState == 0 && segment >= 0) {
				float[] segments = TerrainData.patrolSegments;
				int end = toSecondEnd ? segment + 2 : segment;
				if (walkTo(segments[end], segments[end + 1], step) < 0.5F) {
					toSecondEnd = !toSecondEnd;
				}
			} else if (animState == 1 && scene != null && scene.renderer != null) {
				float[] p = scene.renderer.player.matrix;
				if (distance > REACH) {
					walkTo(p[3], p[11], step);
				} else {
					face(p[3] - matrix[3], p[11] - matrix[11]);
					if (hitTimer >= STRIKE_INTERVAL) {
						hitTimer = 0;
						hit = true;
						animState = 5;
					}
				}
			}
		}
		if (moving && !wasBlocked && scene != null && scene.isUnitBlocked(this)) {
			matrix[3] = oldX;
			matrix[11] = oldZ;
		}
		if (moving) {
			stepCount++;
		}
		animate();
		renderLevel();
	}

	/**
	 * Turns toward (x, z) and walks up to step toward it. Returns the distance left.
	 */
	private float walkTo(float x, float z, float step) {
		float dx = x - matrix[3];
		float dz = z - matrix[11];
		float len = (float) Math.sqrt(dx * dx + dz * dz);
		if (len < 0.001F) {
			return 0.0F;
		}
		face(dx, dz);
		if (step > len) {
			step = len;
		}
		matrix[3] += dx / len * step;
		matrix[11] += dz / len * step;
		moving = true;
		return len - step;
	}

	/**
	 * Faces along (dx, dz) on the ground: -z of the matrix points that way.
	 */
	private void face(float dx, float dz) {
		float len = (float) Math.sqrt(dx * dx + dz * dz);
		if (len < 0.001F) {
			return;
		}
		dx /= len;
		dz /= len;
		matrix[2] = -dx;
		matrix[10] = -dz;
		matrix[0] = -dz;
		matrix[8] = dx;
	}
}
