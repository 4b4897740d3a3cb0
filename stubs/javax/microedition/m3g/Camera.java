// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public class Camera extends Node {
	float fovy = 60.0f, aspect = 1.0f, near = 0.1f, far = 1.0f;

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		this.fovy = fovy;
		this.aspect = aspectRatio;
		this.near = near;
		this.far = far;
	}

	Object3D copy() {
		Camera c = new Camera();
		copyNode(c);
		c.setPerspective(fovy, aspect, near, far);
		return c;
	}
}
