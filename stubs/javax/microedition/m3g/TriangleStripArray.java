// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	int firstIndex;
	int[] stripLengths;

	public TriangleStripArray(int firstIndex, int[] stripLengths) {
		this.firstIndex = firstIndex;
		this.stripLengths = stripLengths;
	}

	Object3D copy() {
		return new TriangleStripArray(firstIndex, stripLengths);
	}
}
