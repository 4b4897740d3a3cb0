/**
 * Math that CLDC 1.1 lacks.
 */
class Mathx {
	/**
	 * Angle in degrees (-180..180) of the direction (x, z), measured from the +z axis toward +x,
	 * as atan2(x, z). Uses atan(t) ~ 45t + 15.64t(1 - t) degrees on 0..1 (error under 0.3 degrees).
	 */
	static float angle(float x, float z) {
		float ax = Math.abs(x);
		float az = Math.abs(z);
		if (ax == 0.0F && az == 0.0F) {
			return 0.0F;
		}
		float a;
		if (ax <= az) {
			float t = ax / az;
			a = 45.0F * t + 15.64F * t * (1.0F - t);
		} else {
			float t = az / ax;
			a = 90.0F - (45.0F * t + 15.64F * t * (1.0F - t));
		}
		if (z < 0.0F) {
			a = 180.0F - a;
		}
		return x < 0.0F ? -a : a;
	}
}
