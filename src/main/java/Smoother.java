/**
 * Each call with a positive step adds target times the step to position, then velocity times the
 * step to target, then shrinks target by one percent. Target therefore acts as a decaying velocity
 * for position. A zero or negative step leaves everything unchanged.
 */
public final class Smoother {
    protected float maxDistance;
    protected float minDistance;
    protected boolean enabled;
    protected float damping;
    protected Vector3 position;
    protected Vector3 target;
    protected int targetId;
    private Vector3 velocity;
    /**
     * ARGB colour of the particle, written by SparkEmitter each update.
     */
    protected int color;

    public Smoother() {
        this.enabled = true;
        this.damping = 2.0F;
        this.minDistance = 0.0F;
        this.maxDistance = 2000.0F;
        this.targetId = -1;
        this.position = new Vector3();
        this.target = new Vector3();
        this.velocity = new Vector3();
    }

    public final void update(float deltaTime) {
        if (deltaTime <= 0.0) {
            return;
        }
        this.position.addScaled(this.target, deltaTime);
        this.target.addScaled(this.velocity, deltaTime);
        this.target.scale(0.99F);
    }
}
