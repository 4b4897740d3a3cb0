// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
// bindTarget/releaseTarget track the target; clear fills a bound lcdui Graphics with the
// background colour when colour clear is on; render and setCamera draw nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static Graphics3D instance;

	Object target;
	Camera camera;
	Transform cameraTransform = new Transform();

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target) {
		if (target == null) {
			throw new NullPointerException();
		}
		this.target = target;
	}

	public void releaseTarget() {
		target = null;
	}

	public void clear(Background background) {
		if (target == null) {
			throw new IllegalStateException();
		}
		if (target instanceof Graphics && (background == null || background.colorClear)) {
			Graphics g = (Graphics)target;
			int saved = g.getColor();
			g.setColor(background == null ? 0 : background.color & 0xFFFFFF);
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
			g.setColor(saved);
		}
	}

	public void render(Node node, Transform transform) {
		if (node == null) {
			throw new NullPointerException();
		}
		if (target == null) {
			throw new IllegalStateException();
		}
	}

	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		if (transform == null) {
			cameraTransform.setIdentity();
		} else {
			cameraTransform.set(transform);
		}
	}
}
