/**
 * The current scene's unit patrol segments: four floats (x1, z1, x2, z2) per segment, picked
 * by GameObject.setSprite. Set by the scene's constructor and cleared on release.
 */
class TerrainData {
	static float[] patrolSegments;
}
