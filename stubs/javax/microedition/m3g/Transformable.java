// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	float tx, ty, tz;
	float sx = 1.0f, sy = 1.0f, sz = 1.0f;
	float angle, ax, ay, az;

	public void setTranslation(float x, float y, float z) {
		tx = x;
		ty = y;
		tz = z;
	}

	public void translate(float x, float y, float z) {
		tx += x;
		ty += y;
		tz += z;
	}

	public void getTranslation(float[] xyz) {
		xyz[0] = tx;
		xyz[1] = ty;
		xyz[2] = tz;
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		if (angle != 0.0f && ax == 0.0f && ay == 0.0f && az == 0.0f) {
			throw new IllegalArgumentException();
		}
		this.angle = angle;
		this.ax = ax;
		this.ay = ay;
		this.az = az;
	}

	public void setScale(float x, float y, float z) {
		sx = x;
		sy = y;
		sz = z;
	}

	public void scale(float x, float y, float z) {
		sx *= x;
		sy *= y;
		sz *= z;
	}

	// T R S, the general matrix of the real API is always identity here
	public void getCompositeTransform(Transform transform) {
		transform.setIdentity();
		transform.postTranslate(tx, ty, tz);
		transform.postRotate(angle, ax, ay, az);
		transform.postScale(sx, sy, sz);
	}

	void copyTransformable(Transformable t) {
		t.tx = tx;
		t.ty = ty;
		t.tz = tz;
		t.sx = sx;
		t.sy = sy;
		t.sz = sz;
		t.angle = angle;
		t.ax = ax;
		t.ay = ay;
		t.az = az;
	}
}
