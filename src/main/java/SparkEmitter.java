/*
 * Spark particles along a motion. emit() spreads new particles along a motion vector.
 * updateParticles() moves and ages them each frame, growing their scale from 2 to 4 and fading
 * alpha from 255 to 0 over 500 ms. render() draws each enabled particle as a textured, additively
 * blended quad. render() calls Display2.renderer, so it must run while that renderer has a bound
 * target.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

/**
 * Fixed pool of 7 spark particles, reused in ring order. minDistance holds the age in ms,
 * maxDistance the lifetime, damping the scale and color the ARGB colour.
 */
public final class SparkEmitter {

	private Smoother[] particles;
	private Mesh particleMesh;

	private int particleCount = 7;
	private int nextIndex = 0;
	private float maxLife = 500.0F;
	private float startScale = 2.0F;
	private float endScale = 4.0F;

	private Image2D particleTexture;

	private int alphaBase = 255;
	private int red = 255;
	private int green = 79;
	private int blue = 31;
	private int alphaFade = 255;

	private int extraA = 0;
	private int extraB = 0;
	private int extraC = 0;

	public SparkEmitter(String texturePath) {
		particles = new Smoother[particleCount];
		try {
			particleTexture = new Image2D(Image2D.RGBA, Image.createImage(texturePath));
		} catch (Exception ex) {
			System.out.println(new StringBuffer("texture loading").append(ex).toString());
		}
		for (int i = 0; i < particleCount; i++) {
			particles[i] = new Smoother();
		}
		particleMesh = AssetLoader.createQuadMesh(CompositingMode.ALPHA_ADD, false, false, PolygonMode.CULL_BACK, PolygonMode.SHADE_FLAT, false, particleTexture);
	}

	public final void updateParticles() {
		for (int i = 0; i < particleCount; i++) {
			Smoother p;
			if ((p = particles[i]).enabled) {
				// Motion advances by deltaTime scaled by 0.002, and age advances by the raw
				// deltaTime in ms.
				p.update(Display2.deltaTime * 0.002F);
				p.minDistance += (float) Display2.deltaTime;
				float progress = p.minDistance / p.maxDistance;
				p.damping = startScale;
				p.damping += (endScale - p.damping) * progress;
				// With progress 0.5, alpha is (int)(255 - 127.5) = 127. The colour channels stay
				// fixed, because their change is multiplied by 0.
				p.color = (int) (alphaBase - alphaFade * progress) << 24
						| (int) (red - progress * 0.0F) << 16
						| (int) (green - progress * 0.0F) << 8
						| (int) (blue - progress * 0.0F);
			}
			if (p.minDistance >= p.maxDistance) {
				p.enabled = false;
			}
		}
	}

	protected final void emit(float x, float y, float z, float vx, float vy) {
		float len;
		// Vectors shorter than 1 emit nothing. Otherwise the integer length gives the particle
		// count, spaced by i / steps along the vector. For example, vx 3 and vy 4 give 5 particles
		// at 0, 0.2, 0.4, 0.6 and 0.8 of it. Emission stops at the first slot that is still alive.
		if ((len = (float) Math.sqrt(vx * vx + vy * vy)) < 1.0F) {
			return;
		}
		int steps = (int) len;
		for (int i = 0; i < steps; i++) {
			if (particles.length <= nextIndex) {
				nextIndex = 0;
			}
			if (particles[nextIndex].enabled) {
				break;
			}
			particles[nextIndex].enabled = true;
			particles[nextIndex].position.x = x + (i * vx) / (float) steps;
			particles[nextIndex].position.y = y + (i * vy) / (float) steps;
			particles[nextIndex].position.z = z;
			particles[nextIndex].maxDistance = maxLife;
			particles[nextIndex].minDistance = 0.0F;
			particles[nextIndex].damping = startScale;
			particles[nextIndex].target.set(vx * 5.0F, vy, 5.0F);
			nextIndex++;
		}
	}

	private static Transform tempTransform = new Transform();

	protected final void render() {
		// Copying the camera matrix and replacing its translation column (indices 3, 7 and 11 of
		// the row-major Transform) with the particle position keeps that transform's rotation and
		// places the quad at the particle.
		float[] matrix = new float[16];
		CameraRig.transform.get(matrix);
		for (int i = 0; i < particleCount; i++) {
			if (particles[i].enabled) {
				Vector3 pos = particles[i].position;
				matrix[3] = pos.x;
				matrix[7] = pos.y;
				matrix[11] = pos.z;
				tempTransform.set(matrix);
				tempTransform.postScale(particles[i].damping, particles[i].damping, particles[i].damping);
				tempTransform.postRotate(5.0F, 0.0F, 0.0F, 1.0F);
				particleMesh.getVertexBuffer().setDefaultColor(particles[i].color);
				Display2.renderer.render(particleMesh, tempTransform);
			}
		}
	}
}
