// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public class Image2D extends Object3D {
	public static final int RGB = 99;
	public static final int RGBA = 100;

	int format;
	Object image;

	public Image2D(int format, Object image) {
		if (format < 96 || format > RGBA) {
			throw new IllegalArgumentException();
		}
		this.format = format;
		this.image = image;
	}

	Object3D copy() {
		return new Image2D(format, image);
	}
}
