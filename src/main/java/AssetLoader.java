import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Loads models and keeps them in a cache.
 * A model id n is read from the resource "/" + n + ".m3g", and its root node is cached by id, so
 * get(id, child) reads the same node a scene wraps and draws. Models are loaded on demand when a
 * scene asks for them; unload drops a model from the cache (nodes a scene still holds stay valid).
 */
public class AssetLoader {
	/** the loading screen; the canvas stores the LoadingThread it starts for state 2 here */
	static LoadingThread loader;

	/** saved progress (MenuScreen) */
	static GameScene2 gameScene;

	/** the model cache as an object: reloadAll() puts every model used since the last clear back */
	static final AssetLoader cache = new AssetLoader();

	// root node of each loaded model, keyed by Integer id
	private static Hashtable models = new Hashtable();

	// ids loaded since the cache was last emptied
	private static Vector used = new Vector();

	/**
	 * loads model id from "/" + id + ".m3g", or returns the cached node. null if it cannot be read.
	 */
	static Node load(int id) {
		Integer key = new Integer(id);
		Node node = (Node)models.get(key);
		if (node == null) {
			node = load("/" + id + ".m3g");
			if (node != null) {
				models.put(key, node);
				if (!used.contains(key)) {
					used.addElement(key);
				}
			}
		}
		return node;
	}

	/**
	 * loads a model file by path, uncached; returns the first object of the file as a Node, or
	 * null if the file cannot be read.
	 */
	static Node load(String path) {
		try {
			Object3D[] objects = Loader.load(path);
			return (Node)objects[0];
		} catch (Exception ex) {
			System.out.println(new StringBuffer("model loading ").append(path).append(' ').append(ex).toString());
		}
		return null;
	}

	/** the child with index child of model id (the model is loaded if it is not cached) */
	static Object3D get(int id, int child) {
		return ((Group)load(id)).getChild(child);
	}

	/** drops model id from the cache */
	static void unload(int id) {
		models.remove(new Integer(id));
	}

	/** drops every cached model */
	static void unload() {
		models.clear();
		used.removeAllElements();
	}

	/**
	 * Loads nothing for the groups 1..11 the loading screen names per stage, because models load
	 * on demand by id (GameScreen.initStage). Group -1 empties the cache.
	 */
	static void loadLevel(int group) {
		if (group == -1) {
			unload();
		}
	}

	/** drops model id from the cache (MenuScreen releases 3 and 4 when the menu closes) */
	static void release(int id) {
		unload(id);
	}

	/** drops every cached model with an id of at least first; clear(0) empties the cache */
	static void clear(int first) {
		for (int i = used.size() - 1; i >= 0; i--) {
			Integer key = (Integer)used.elementAt(i);
			if (key.intValue() >= first) {
				models.remove(key);
				used.removeElementAt(i);
			}
		}
	}

	/**
	 * Restarting a stage after a game over (GameScreen, outside the replay mode that refills the
	 * healths itself): loads again every model used since the cache was last emptied that has since
	 * been unloaded, and gives the player full health unless the scene's startLevel has given some
	 * back (Level2Scene's checkpoint); at 0 the stage would be lost again at once.
	 */
	void reloadAll() {
		for (int i = 0; i < used.size(); i++) {
			load(((Integer)used.elementAt(i)).intValue());
		}
		if (GameScreen.playerHealth <= 0) {
			GameScreen.playerHealth = 59;
		}
	}

	/** scales an image to width x height, nearest neighbour, keeping alpha */
	static Image resizeImage(Image source, int width, int height) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int[] sourceRgb = new int[sourceWidth * sourceHeight];
		source.getRGB(sourceRgb, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		int[] rgb = new int[width * height];
		for (int y = 0; y < height; y++) {
			int row = (y * sourceHeight / height) * sourceWidth;
			for (int x = 0; x < width; x++) {
				rgb[y * width + x] = sourceRgb[row + x * sourceWidth / width];
			}
		}
		return Image.createRGBImage(rgb, width, height, true);
	}

	/**
	 * A unit quad in the xy plane, centred on the origin, as one triangle strip with texture
	 * coordinates 0..1. blending is a CompositingMode blending, culling and shading PolygonMode
	 * values; the image, if not null, becomes texture 0.
	 */
	static Mesh createQuadMesh(int blending, boolean depthTest, boolean depthWrite, int culling, int shading, boolean perspective, Image2D image) {
		VertexArray positions = new VertexArray(4, 3, 2);
		positions.set(0, 4, new short[] { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0 });
		VertexArray texCoords = new VertexArray(4, 2, 2);
		texCoords.set(0, 4, new short[] { 0, 1, 1, 1, 0, 0, 1, 0 });
		VertexBuffer vertices = new VertexBuffer();
		vertices.setPositions(positions, 0.5F, null);
		vertices.setTexCoords(0, texCoords, 1.0F, null);

		Appearance appearance = new Appearance();
		CompositingMode compositing = new CompositingMode();
		compositing.setBlending(blending);
		compositing.setDepthTestEnable(depthTest);
		compositing.setDepthWriteEnable(depthWrite);
		appearance.setCompositingMode(compositing);
		PolygonMode polygon = new PolygonMode();
		polygon.setCulling(culling);
		polygon.setShading(shading);
		polygon.setPerspectiveCorrectionEnable(perspective);
		appearance.setPolygonMode(polygon);
		if (image != null) {
			Texture2D texture = new Texture2D(image);
			texture.setBlending(Texture2D.FUNC_MODULATE);
			appearance.setTexture(0, texture);
		}
		return new Mesh(vertices, new TriangleStripArray(0, new int[] { 4 }), appearance);
	}
}
