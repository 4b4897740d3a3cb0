// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
// Graphics3D.clear fills the bound lcdui Graphics with the colour when colour clear is on.
package javax.microedition.m3g;

public class Background extends Object3D {
	int color;
	boolean colorClear = true;

	public void setColor(int argb) {
		color = argb;
	}

	public int getColor() {
		return color;
	}

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}

	public boolean isColorClearEnabled() {
		return colorClear;
	}

	Object3D copy() {
		Background b = new Background();
		b.color = color;
		b.colorClear = colorClear;
		return b;
	}
}
