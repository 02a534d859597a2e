// Plain stand-in for Minecraft's net.minecraft.client.particle.Particle: only what this project calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;

/** A particle's position, motion and age; each tick it falls by its gravity, moves and slows by friction. */
public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    private AABB bb;
    protected boolean removed;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected boolean hasPhysics = true;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F, alpha = 1.0F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        lifetime = (int) (4.0F / (level.random.nextFloat() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        // Speeds are kept exactly as given, unlike Minecraft, which adds a random spread to them
        // and rescales them.
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public Particle setParticleSpeed(double xd, double yd, double zd) { this.xd = xd; this.yd = yd; this.zd = zd; return this; }
    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    public boolean isAlive() { return !removed; }
    public void remove() { removed = true; }
    public AABB getBoundingBox() { return bb; }

    protected void setSize(float width, float height) { bbWidth = width; bbHeight = height; }

    public void setPos(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        float w = bbWidth / 2.0F;
        bb = new AABB(x - w, y, z - w, x + w, y + bbHeight, z + w);
    }

    public void tick() {
        xo = x; yo = y; zo = z;
        if (age++ >= lifetime) { remove(); return; }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        // There is no ground slowdown here, unlike Minecraft, which also multiplies horizontal
        // motion by 0.7 while the particle is on the ground.
        xd *= friction; yd *= friction; zd *= friction;
    }

    /** Moves by the motion; no block collision is tested here. */
    public void move(double dx, double dy, double dz) {
        // hasPhysics is ignored here, unlike Minecraft, where a particle with physics is stopped
        // by blocks.
        bb = bb.move(dx, dy, dz);
        x = (bb.minX + bb.maxX) / 2.0; y = bb.minY; z = (bb.minZ + bb.maxZ) / 2.0;
    }
}
