// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	int vertexCount, componentCount, componentSize;
	short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		if (numVertices < 1 || numComponents < 2 || numComponents > 4 || componentSize < 1 || componentSize > 2) {
			throw new IllegalArgumentException();
		}
		this.vertexCount = numVertices;
		this.componentCount = numComponents;
		this.componentSize = componentSize;
		this.values = new short[numVertices * numComponents];
	}

	/**
	 * Unlike M3G, which throws IllegalStateException when componentSize is 1, this stub also
	 * stores shorts into a byte-sized array.
	 */
	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
	}

	Object3D copy() {
		VertexArray v = new VertexArray(vertexCount, componentCount, componentSize);
		System.arraycopy(values, 0, v.values, 0, values.length);
		return v;
	}
}
