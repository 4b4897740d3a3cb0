/**
 * Keeps the units and the player of a scene in step each frame: the units' distances to the
 * player, the player's target, the player's strikes on the target, the units' strikes on the
 * player, and defeated units, which the scene brings back through spawnUnit.
 */
class ObjectRenderer {
	/**
	 * Index of a defeated unit waiting to be brought back, or -1.
	 */
	static int pending = -1;

	/**
	 * A unit farther than this is never the player's target.
	 */
	private static final float TARGET_RANGE = 20.0F;
	/**
	 * Health one strike of the player takes.
	 */
	private static final int STRIKE_DAMAGE = 20;
	/**
	 * Health one strike of a unit takes from GameScreen.playerHealth.
	 */
	private static final int UNIT_DAMAGE = 3;
	/**
	 * How long a defeated unit stays down, in ms.
	 */
	private static final int DOWN_TIME = 2000;

	GameObject[] units;
	PlayerController player;
	/**
	 * The sparks where the player's strikes land; the scene steps and draws them.
	 * /spark.png is a blank placeholder.
	 */
	SparkEmitter sparks = new SparkEmitter("/spark.png");

	/**
	 * The player's animation time at the previous strike check.
	 */
	private int lastStrikeTime = -1;

	ObjectRenderer(GameObject[] units, PlayerController player) {
		this.units = units;
		this.player = player;
	}

	void update() {
		if (units == null || player == null) {
			return;
		}
		float[] p = player.matrix;
		for (int i = 0; i < units.length; i++) {
			GameObject unit = units[i];
			if (unit == null) {
				continue;
			}
			if (unit.health <= 0 && unit.animState == 10) {
				pending = i;
				unit.idleTime += Display2.deltaTime;
				if (unit.idleTime >= DOWN_TIME) {
					pending = -1;
					unit.idleTime = 0;
					// 120 is the health both scenes give a unit at the start.
					unit.health = 120;
					GameScreen.currentScene.spawnUnit(unit);
				}
			}
		}
		// after spawnUnit, which may have placed any unit elsewhere
		for (int i = 0; i < units.length; i++) {
			GameObject unit = units[i];
			if (unit != null) {
				float dx = unit.matrix[3] - p[3];
				float dz = unit.matrix[11] - p[11];
				unit.distance = (float) Math.sqrt(dx * dx + dz * dz);
			}
		}
		updateTarget();
	}

	/**
	 * The player targets the nearest living unit in range with no wall between; none gives -1.
	 * The target is kept while the player is locked in a move.
	 */
	void updateTarget() {
		if (units == null || player == null || player.locked) {
			return;
		}
		int best = -1;
		for (int i = 0; i < units.length; i++) {
			GameObject unit = units[i];
			if (unit == null || unit.health <= 0 || unit.matrix[7] >= 450.0F || unit.distance >= TARGET_RANGE) {
				continue;
			}
			if (GameScreen.currentScene.isPathBlocked(unit.tileX, unit.tileZ)) {
				continue;
			}
			if (best == -1 || unit.distance < units[best].distance) {
				best = i;
			}
		}
		player.targetIndex = best;
	}

	/**
	 * When the player's attack animation passes the hit time (column 2 of its row) this frame, a
	 * living target within range loses STRIKE_DAMAGE; at 0 it goes down (state 10).
	 */
	void resolveStrike(float range) {
		if (player == null || player.animTable == null || player.animState < 0
				|| player.animState >= player.animTable.length) {
			return;
		}
		int[] row = player.animTable[player.animState];
		int now = player.animTime;
		int before = lastStrikeTime;
		lastStrikeTime = now;
		if (row.length < 3 || row[2] == 0 || before < row[0] || before >= row[2] || now < row[2]) {
			return;
		}
		// Only the attack rows strike: 6, 8 and 7 (the fire key's chain) and 11 (the counter).
		// Column 2 of the hit reaction (3) and of the fall (2) means something else.
		if (player.animState != 6 && player.animState != 7 && player.animState != 8 && player.animState != 11) {
			return;
		}
		if (player.targetIndex == -1 || units == null) {
			return;
		}
		GameObject target = units[player.targetIndex];
		if (target == null || target.health <= 0 || target.distance > range) {
			return;
		}
		target.health -= STRIKE_DAMAGE;
		// four sparks rise from where the strike lands
		sparks.emit(target.matrix[3], target.matrix[7], target.matrix[11], 0.0F, 4.0F);
		if (target.health <= 0) {
			target.health = 0;
			target.idleTime = 0;
			target.animState = 10;
		}
	}

	/**
	 * Units whose strike reached the player this frame take UNIT_DAMAGE from
	 * GameScreen.playerHealth. Returns how many did.
	 */
	int resolveUnitAttacks() {
		if (units == null || player == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < units.length; i++) {
			GameObject unit = units[i];
			if (unit == null || !unit.hit) {
				continue;
			}
			unit.hit = false;
			if (unit.health > 0 && GameScreen.playerHealth > 0) {
				GameScreen.playerHealth -= UNIT_DAMAGE;
				if (GameScreen.playerHealth < 0) {
					GameScreen.playerHealth = 0;
				}
				count++;
			}
		}
		return count;
	}
}
