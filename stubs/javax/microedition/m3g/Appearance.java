// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public class Appearance extends Object3D {
	Texture2D[] textures = new Texture2D[4];
	CompositingMode compositingMode;
	PolygonMode polygonMode;

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	Object3D copy() {
		Appearance a = new Appearance();
		System.arraycopy(textures, 0, a.textures, 0, textures.length);
		a.compositingMode = compositingMode;
		a.polygonMode = polygonMode;
		return a;
	}
}
