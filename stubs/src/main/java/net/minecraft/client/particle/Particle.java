// Stand-in for Minecraft's Particle: plain, not the game (moves, ages and dies on ticks; no drawing).
package net.minecraft.client.particle;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo, x, y, z, xd, yd, zd;
    protected boolean onGround, hasPhysics = true, removed;
    protected int age, lifetime;
    protected float gravity, friction = 0.98F, bbWidth = 0.6F, bbHeight = 1.8F;
    protected final RandomSource random = RandomSource.create();
    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level; setPos(x, y, z); xo = x; yo = y; zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }
    /**
     * Keeps the velocity exactly as given; the game's constructor adds random jitter and rescales
     * it.
     */
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z); this.xd = xd; this.yd = yd; this.zd = zd;
    }
    public Particle setPower(float power) { xd *= power; yd = (yd - 0.1F) * power + 0.1F; zd *= power; return this; }
    public Particle scale(float scale) { bbWidth *= scale; bbHeight *= scale; return this; }
    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public int getLifetime() { return lifetime; }
    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction; yd *= friction; zd *= friction;
        if (onGround) { xd *= 0.7F; zd *= 0.7F; }
    }
    /**
     * Moves with no collision and never sets onGround, unlike the game.
     */
    public void move(double dx, double dy, double dz) { x += dx; y += dy; z += dz; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void remove() { removed = true; }
    public boolean isAlive() { return !removed; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int age() { return age; }
    public AABB getBoundingBox() { return new AABB(x - bbWidth / 2, y, z - bbWidth / 2, x + bbWidth / 2, y + bbHeight, z + bbWidth / 2); }
    /**
     * Always full brightness; the game reads the level's light.
     */
    protected int getLightCoords(float partialTick) { return 0xF000F0; }
}
