// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
// Here Mesh extends Group (in the real API it extends Node), so a blank node can be cast to both.
package javax.microedition.m3g;

public class Mesh extends Group {
	VertexBuffer vertices;
	IndexBuffer[] submeshes;
	Appearance[] appearances;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		this.vertices = vertices;
		this.submeshes = new IndexBuffer[] { submesh };
		this.appearances = new Appearance[] { appearance };
	}

	Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
		this.vertices = vertices;
		this.submeshes = submeshes;
		this.appearances = appearances;
	}

	// a blank mesh with two submeshes, each with an appearance holding a texture,
	// a compositing mode and a polygon mode; its children and finds are made on demand
	static Mesh blank() {
		Appearance[] appearances = new Appearance[2];
		for (int i = 0; i < appearances.length; i++) {
			appearances[i] = new Appearance();
			appearances[i].setTexture(0, new Texture2D(null));
			appearances[i].setCompositingMode(new CompositingMode());
			appearances[i].setPolygonMode(new PolygonMode());
		}
		Mesh mesh = new Mesh(new VertexBuffer(), new IndexBuffer[2], appearances);
		mesh.blank = true;
		return mesh;
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	public int getSubmeshCount() {
		return appearances.length;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	Object3D copy() {
		Appearance[] shared = new Appearance[appearances.length];
		System.arraycopy(appearances, 0, shared, 0, shared.length);
		Mesh m = new Mesh(vertices, submeshes, shared);
		copyGroup(m);
		return m;
	}
}
