// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

/**
 * Keeps culling, shading and perspective correction, but unlike M3G's PolygonMode it has no
 * getters and no winding or lighting settings.
 */
public class PolygonMode extends Object3D {
	public static final int CULL_BACK = 160;
	public static final int CULL_FRONT = 161;
	public static final int CULL_NONE = 162;
	public static final int SHADE_FLAT = 164;
	public static final int SHADE_SMOOTH = 165;

	int culling = CULL_BACK;
	int shading = SHADE_SMOOTH;
	boolean perspectiveCorrection;

	public void setCulling(int mode) {
		if (mode < CULL_BACK || mode > CULL_NONE) {
			throw new IllegalArgumentException();
		}
		culling = mode;
	}

	public void setShading(int mode) {
		if (mode != SHADE_FLAT && mode != SHADE_SMOOTH) {
			throw new IllegalArgumentException();
		}
		shading = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}

	Object3D copy() {
		PolygonMode p = new PolygonMode();
		p.culling = culling;
		p.shading = shading;
		p.perspectiveCorrection = perspectiveCorrection;
		return p;
	}
}
