// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
// Transform does real row-major 4x4 matrix math; postX means M = M * X.
package javax.microedition.m3g;

/**
 * Does real row-major 4x4 matrix math like M3G's Transform, but has fewer members: there is no
 * copy constructor, invert, transpose, postRotateQuat or transform of a VertexArray.
 */
public class Transform {
	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		}
	}

	public void set(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void set(float[] matrix) {
		if (matrix.length < 16) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		if (matrix.length < 16) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postMultiply(Transform transform) {
		multiply(transform.m);
	}

	public void postScale(float sx, float sy, float sz) {
		for (int r = 0; r < 4; r++) {
			m[r * 4] *= sx;
			m[r * 4 + 1] *= sy;
			m[r * 4 + 2] *= sz;
		}
	}

	public void postTranslate(float tx, float ty, float tz) {
		for (int r = 0; r < 4; r++) {
			m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
		}
	}

	// angle in degrees, counter-clockwise about the normalised axis
	public void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0.0f) {
			return;
		}
		float len = (float)Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0.0f) {
			throw new IllegalArgumentException();
		}
		float x = ax / len, y = ay / len, z = az / len;
		double rad = Math.toRadians(angle);
		float c = (float)Math.cos(rad), s = (float)Math.sin(rad), t = 1.0f - c;
		float[] r = new float[] {
			t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0.0f,
			t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0.0f,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f
		};
		multiply(r);
	}

	// v = M * v for each (x, y, z, w) quadruple
	public void transform(float[] vectors) {
		if (vectors.length % 4 != 0) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < vectors.length; i += 4) {
			float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
			for (int r = 0; r < 4; r++) {
				vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
			}
		}
	}

	private void multiply(float[] b) {
		float[] a = new float[16];
		System.arraycopy(m, 0, a, 0, 16);
		for (int r = 0; r < 4; r++) {
			for (int col = 0; col < 4; col++) {
				m[r * 4 + col] = a[r * 4] * b[col] + a[r * 4 + 1] * b[4 + col]
					+ a[r * 4 + 2] * b[8 + col] + a[r * 4 + 3] * b[12 + col];
			}
		}
	}
}
