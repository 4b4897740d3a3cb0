// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	Node parent;
	boolean renderingEnabled = true;
	float alphaFactor = 1.0f;

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public boolean isRenderingEnabled() {
		return renderingEnabled;
	}

	public void setAlphaFactor(float alphaFactor) {
		if (alphaFactor < 0.0f || alphaFactor > 1.0f) {
			throw new IllegalArgumentException();
		}
		this.alphaFactor = alphaFactor;
	}

	void copyNode(Node n) {
		copyTransformable(n);
		n.renderingEnabled = renderingEnabled;
		n.alphaFactor = alphaFactor;
	}
}
