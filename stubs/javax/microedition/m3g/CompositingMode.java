// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int MODULATE = 66;
	public static final int MODULATE_X2 = 67;
	public static final int REPLACE = 68;

	int blending = REPLACE;
	boolean depthWrite = true;
	boolean depthTest = true;

	public void setBlending(int mode) {
		if (mode < ALPHA || mode > REPLACE) {
			throw new IllegalArgumentException();
		}
		blending = mode;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTest = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWrite = enable;
	}

	Object3D copy() {
		CompositingMode c = new CompositingMode();
		c.blending = blending;
		c.depthWrite = depthWrite;
		c.depthTest = depthTest;
		return c;
	}
}
