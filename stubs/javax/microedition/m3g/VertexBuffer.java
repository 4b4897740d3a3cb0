// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	int defaultColor = 0xFFFFFFFF;
	VertexArray positions;
	float positionScale = 1.0f;
	float[] positionBias;
	VertexArray[] texCoords = new VertexArray[4];
	float[] texCoordScales = new float[4];
	float[][] texCoordBiases = new float[4][];

	/**
	 * Unlike M3G, which rejects a position array without exactly 3 components or a bias shorter
	 * than 3, this stub stores any arguments unchecked.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		this.positionScale = scale;
		this.positionBias = bias;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
		this.texCoordScales[index] = scale;
		this.texCoordBiases[index] = bias;
	}

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}

	public int getDefaultColor() {
		return defaultColor;
	}

	Object3D copy() {
		VertexBuffer v = new VertexBuffer();
		v.defaultColor = defaultColor;
		v.setPositions(positions, positionScale, positionBias);
		for (int i = 0; i < texCoords.length; i++) {
			v.setTexCoords(i, texCoords[i], texCoordScales[i], texCoordBiases[i]);
		}
		return v;
	}
}
