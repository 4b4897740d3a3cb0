// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_LINEAR = 209;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_ADD = 224;
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_DECAL = 226;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	Image2D image;
	int blending = FUNC_MODULATE;
	int levelFilter = FILTER_BASE_LEVEL;
	int imageFilter = FILTER_NEAREST;
	int wrapS = WRAP_REPEAT;
	int wrapT = WRAP_REPEAT;

	/**
	 * A null image is accepted here, unlike M3G, which throws NullPointerException; blank meshes
	 * pass null.
	 */
	public Texture2D(Image2D image) {
		this.image = image;
	}

	public void setImage(Image2D image) {
		this.image = image;
	}

	public Image2D getImage() {
		return image;
	}

	public void setBlending(int func) {
		if (func < FUNC_ADD || func > FUNC_REPLACE) {
			throw new IllegalArgumentException();
		}
		blending = func;
	}

	/**
	 * Any values are stored unchecked, unlike M3G, which rejects unknown filter constants with
	 * IllegalArgumentException.
	 */
	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setWrapping(int wrapS, int wrapT) {
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	Object3D copy() {
		Texture2D t = new Texture2D(image);
		copyTransformable(t);
		t.blending = blending;
		t.levelFilter = levelFilter;
		t.imageFilter = imageFilter;
		t.wrapS = wrapS;
		t.wrapT = wrapT;
		return t;
	}
}
