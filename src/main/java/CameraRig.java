import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * The game camera (Display2.camera): a perspective m3g Camera and its camera-to-world matrix.
 * matrix is row-major with the translation at 3, 7 and 11; column 2 is the camera's back axis
 * (it looks along -z). transform always holds the same matrix. apply() hands both to
 * Display2.renderer; call it inside bindTarget before rendering.
 */
class CameraRig {
	static Transform transform = new Transform();

	public float[] matrix = new float[16];

	private Camera camera = new Camera();

	CameraRig() {
		reset();
	}

	void setPerspective(float fov, float near, float far) {
		camera.setPerspective(fov, (float)GameConfig.width / (float)GameConfig.height, near, far);
	}

	/** identity: at the origin, looking along -z */
	void reset() {
		for (int i = 0; i < 16; ++i) {
			matrix[i] = 0.0F;
		}
		matrix[0] = 1.0F;
		matrix[5] = 1.0F;
		matrix[10] = 1.0F;
		matrix[15] = 1.0F;
		transform.set(matrix);
	}

	void setPosition(float x, float y, float z) {
		matrix[3] = x;
		matrix[7] = y;
		matrix[11] = z;
		transform.set(matrix);
	}

	/** turns the camera, from where it is, to look at (x, y, z) with +y up */
	void setTarget(float x, float y, float z) {
		orient(x, y, z, 0.0F, 1.0F, 0.0F);
	}

	/** takes over a whole row-major matrix (orientation and position) */
	void copyFrom(float[] m) {
		for (int i = 0; i < 16; ++i) {
			matrix[i] = m[i];
		}
		transform.set(matrix);
	}

	/** places the camera at the eye and points it at the target with the given up vector */
	void lookAt(float ex, float ey, float ez, float tx, float ty, float tz, float ux, float uy, float uz) {
		matrix[3] = ex;
		matrix[7] = ey;
		matrix[11] = ez;
		orient(tx, ty, tz, ux, uy, uz);
	}

	/** sets this camera on the renderer for the next render calls */
	void apply() {
		Display2.renderer.setCamera(camera, transform);
	}

	private void orient(float tx, float ty, float tz, float ux, float uy, float uz) {
		// back axis z = position - target
		float zx = matrix[3] - tx;
		float zy = matrix[7] - ty;
		float zz = matrix[11] - tz;
		float len = (float)Math.sqrt(zx * zx + zy * zy + zz * zz);
		if (len == 0.0F) {
			transform.set(matrix);
			return;
		}
		zx /= len;
		zy /= len;
		zz /= len;
		// x = up cross z
		float xx = uy * zz - uz * zy;
		float xy = uz * zx - ux * zz;
		float xz = ux * zy - uy * zx;
		len = (float)Math.sqrt(xx * xx + xy * xy + xz * xz);
		if (len == 0.0F) {
			// looking straight along the up vector: keep the old x axis
			xx = matrix[0];
			xy = matrix[4];
			xz = matrix[8];
		} else {
			xx /= len;
			xy /= len;
			xz /= len;
		}
		// y = z cross x
		float yx = zy * xz - zz * xy;
		float yy = zz * xx - zx * xz;
		float yz = zx * xy - zy * xx;
		matrix[0] = xx;
		matrix[4] = xy;
		matrix[8] = xz;
		matrix[1] = yx;
		matrix[5] = yy;
		matrix[9] = yz;
		matrix[2] = zx;
		matrix[6] = zy;
		matrix[10] = zz;
		matrix[12] = 0.0F;
		matrix[13] = 0.0F;
		matrix[14] = 0.0F;
		matrix[15] = 1.0F;
		transform.set(matrix);
	}
}
