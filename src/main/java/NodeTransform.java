/*
 * Holds a 16-float row-major matrix for an M3G node and draws the node with it. Callers change the
 * matrix in one of two ways. Translation and axis setters write single entries directly. scale and
 * rotate load the matrix into the shared static Transform, post-multiply it, and copy the result
 * back. render loads that same Transform and passes it to Display2.renderer.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class NodeTransform {
    /**
     * Shared by every instance. Each use first loads the calling instance's matrix, so nothing
     * depends on what an earlier call left in it.
     */
    private static Transform scratchTransform = new Transform();

    protected float[] matrix = new float[16];
    protected Node node = null;
    protected int flags = 0;

    public NodeTransform(Node node) {
        this.node = node;
        matrix[0] = 1.0F;
        matrix[5] = 1.0F;
        matrix[10] = 1.0F;
        matrix[15] = 1.0F;
    }

    public NodeTransform() {
        matrix[0] = 1.0F;
        matrix[5] = 1.0F;
        matrix[10] = 1.0F;
        matrix[15] = 1.0F;
    }

    public final void setRenderingEnabled(boolean enabled) {
        node.setRenderingEnable(enabled);
    }

    /**
     * Index 0 takes the mesh as the node's first child; any other index takes it as the second
     * child of the node's first child. Either way, the first texture of the first appearance is
     * switched to nearest filtering on the base level and written back. If the node is not a
     * Group, or the child has another type, the cast throws ClassCastException.
     */
    public final void applyTextureFiltering(int pathIndex) {
        if (pathIndex == 0) {
            Mesh child = (Mesh) ((Group) (Object) node).getChild(0);
            Appearance shader = child.getAppearance(0);
            Texture2D texture = shader.getTexture(0);
            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            shader.setTexture(0, texture);
            child.setAppearance(0, shader);
        } else {
            Mesh child = (Mesh) ((Group) (Object) ((Group) (Object) node).getChild(0)).getChild(1);
            Appearance shader = child.getAppearance(0);
            Texture2D texture = shader.getTexture(0);
            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            shader.setTexture(0, texture);
            child.setAppearance(0, shader);
        }
    }

    public final void render() {
        try {
            scratchTransform.set(matrix);
            Display2.renderer.render(node, scratchTransform);
        } catch (Exception exception) {
            // Any failure while setting or drawing is printed and dropped, so the caller keeps
            // running.
            System.out.println(new StringBuffer("Render Exception 1111111111111111")
                    .append(exception).toString());
        }
    }

    public final void scale(float coord1, float coord2, float coord3) {
        // postScale multiplies on the right, so the scale acts along the node's own axes and
        // leaves translation alone. For example, scale(2, 2, 2) on identity with translation (5,
        // 0, 0) gives a diagonal of 2 and a translation still of 5.
        scratchTransform.set(matrix);
        scratchTransform.postScale(coord1, coord2, coord3);
        scratchTransform.get(matrix);
    }

    public final void setScale(float x, float y, float z) {
        matrix[0] = x;
        matrix[5] = y;
        matrix[10] = z;
    }

    public final void rotate(float angle, float x, float y, float z) {
        scratchTransform.set(matrix);
        scratchTransform.postRotate(angle, x, y, z);
        scratchTransform.get(matrix);
    }

    public final void setTranslation(float x, float y, float z) {
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
    }

    public final void translate(float coord1, float coord2, float coord3) {
        // Adds straight to the translation column, so the move is in parent space, unlike scale
        // and rotate.
        matrix[3] += coord1;
        matrix[7] += coord2;
        matrix[11] += coord3;
    }

    public final float getTranslationX() {
        return matrix[3];
    }

    public final float getTranslationY() {
        return matrix[7];
    }

    public final float getTranslationZ() {
        return matrix[11];
    }

    public final void setElement(int index, float value) {
        matrix[index] = value;
    }

    public final void identity() {
        // Resets only the upper-left 3x3; translation and the bottom row keep their values.
        matrix[0] = 1.0F;
        matrix[5] = 1.0F;
        matrix[10] = 1.0F;
        matrix[1] = 0.0F;
        matrix[2] = 0.0F;
        matrix[4] = 0.0F;
        matrix[6] = 0.0F;
        matrix[8] = 0.0F;
        matrix[9] = 0.0F;
    }

    public final void lowerY(float amount) {
        matrix[7] -= amount;
    }

    /**
     * Points the node's -Z axis at the given point and keeps the translation. Column 0 is the
     * horizontal side vector (-nz, 0, nx) brought to unit length, and column 1 is its cross
     * product with the direction.
     * If the offset point equals the position, the length is zero and every written entry becomes
     * NaN.
     */
    public final void lookAt(float ex, float ey, float ez) {
        float dx = ex - matrix[3];
        float dy = ey - matrix[7] + 3.0F;  // small upward offset
        float dz = ez - matrix[11];
        float invLen = 1.0F / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float nx = dx * invLen;
        float ny = dy * invLen;
        float nz = dz * invLen;
        // Tracing a target with dy 0 and dz -10: n is (0, 0, -1) and invSide is 1, so column 0 is
        // (1, 0, 0), column 1 is (0, 1, 0) and column 2 is (0, 0, 1), the identity rotation. A
        // vertical direction makes nx and nz zero, and this line divides by zero.
        float invSide = 1.0F / (float) Math.sqrt(nx * nx + nz * nz);
        float ux = (nz * 0.0F - nx * ny) * invSide;
        float uy = (nx * nx - (-nz) * nz) * invSide;
        float uz = ((-nz) * ny - nx * 0.0F) * invSide;
        matrix[1] = ux;
        matrix[5] = uy;
        matrix[9] = uz;
        matrix[0] = -nz * invSide;
        matrix[4] = 0.0F;
        matrix[8] = nx * invSide;
        matrix[2] = -nx;
        matrix[6] = -ny;
        matrix[10] = -nz;
        scratchTransform.set(matrix);
    }
}
