// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
// Model files are not parsed: load returns one blank node that makes the nodes asked of it
// on demand (see Group). A resource that does not exist gives an IOException.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {
	private Loader() {
	}

	public static Object3D[] load(String name) throws IOException {
		if (name == null) {
			throw new NullPointerException();
		}
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		in.close();
		return new Object3D[] { Mesh.blank() };
	}
}
