/**
 * A mutable 3D float vector. Most operations change this vector in place. subtract and scaled
 * return new vectors, and divide returns this.
 */
public final class Vector3
{

	protected float x;
	protected float y;
	protected float z;

	public Vector3()
	{
		this(0.0F, 0.0F, 0.0F);
	}

	public Vector3(float x1, float y1, float z1)
	{
		set(x1, y1, z1);
	}

	public final void negate()
	{
		x = -x;
		y = -y;
		z = -z;
	}

	public final void set(Vector3 b)
	{
		set(b.x, b.y, b.z);
	}

	public final void set(float newx, float newy, float newz)
	{
		x = newx;
		y = newy;
		z = newz;
	}

	public final void add(float newx, float newy, float newz)
	{
		x += newx;
		y += newy;
		z += newz;
	}

	public final void add(Vector3 b)
	{
		add(b.x, b.y, b.z);
	}

	public final void addScaled(Vector3 b, float scale)
	{
		x += b.x * scale;
		y += b.y * scale;
		z += b.z * scale;
	}

	public final Vector3 subtract(Vector3 b)
	{
		return new Vector3(x - b.x, y - b.y, z - b.z);
	}

	public final void scale(float scale)
	{
		x *= scale;
		y *= scale;
		z *= scale;
	}

	public final Vector3 scaled(float scale)
	{
		return new Vector3(x * scale, y * scale, z * scale);
	}

	public final Vector3 divide(float scale)
	{
		x /= scale;
		y /= scale;
		z /= scale;
		return this;
	}

	public final float length()
	{
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public final void normalize()
	{
		// A zero-length vector gives 0/0, so every component becomes NaN.
		divide(length());
	}

	public static Vector3 normalizeVector(Vector3 a)
	{
		// Changes and returns the argument itself rather than a copy.
		float length = a.length();
		a.x /= length;
		a.y /= length;
		a.z /= length;
		return a;
	}

	public final void cross(Vector3 a, Vector3 b)
	{
		// Results go into locals before assignment, so this vector may also be passed as a or b.
		float newx = a.y * b.z - a.z * b.y;
		float newy = a.z * b.x - a.x * b.z;
		float newz = a.x * b.y - a.y * b.x;
		x = newx;
		y = newy;
		z = newz;
	}

	// Sign of the cross product in the XZ plane: which side of this vector b lies on
	public final int sideOf(Vector3 b)
	{
		// Collinear or zero vectors also give 1; for this=(1,0,0) and b=(0,0,1), 0 > 1 is false,
		// so the result is 1.
		if (z * b.x > x * b.z)
		{
			return -1;
		}
		else
		{
			return 1;
		}
	}
}
