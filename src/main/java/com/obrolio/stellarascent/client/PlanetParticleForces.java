/*
 * Computes the acceleration applied to a particle at a client-side position, for one of two world
 * modes. In huge-world mode, a surface frame is cached per level, game tick and active packet.
 * Positions inside a sub-level are converted to world space, and the result is turned back into
 * sub-level space. Otherwise, the active planet's surface gravity is used, through planet-local
 * block coordinates when they exist or else relative to the planet's moving center. Null means no
 * planet applies, while a zero vector means gravity is suppressed.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.physics.RadialParticleGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.PlanetBlockCoordinates;
import com.obrolio.stellarascent.world.huge.HugeParticleGravity;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class PlanetParticleForces {
    private static ClientLevel cachedLevel;
    private static long cachedTick=Long.MIN_VALUE;
    private static HugeFramePacket cachedPacket;
    private static HugeSurfaceFrame cachedFrame;

    /**
     * Clearing the cache forces the next acceleration call to recompute the surface frame.
     */
    public static void reset(){cachedLevel=null;cachedTick=Long.MIN_VALUE;cachedPacket=null;cachedFrame=null;}

    public static Vec3 acceleration(double x, double y, double z, double amount){
        // Non-finite input yields zero acceleration instead of spreading NaN into the particle's
        // motion.
        if(!Double.isFinite(x)||!Double.isFinite(y)||!Double.isFinite(z)||!Double.isFinite(amount))return Vec3.ZERO;
        ClientLevel level=Minecraft.getInstance().level;if(level==null)return null;
        if(ClientHugeWorld.enabled()){
            // In huge-world mode, a non-local client gets no pull at all.
            if(!ClientHugeWorld.local())return Vec3.ZERO;
            // surface frame is recomputed at most once per tick, level or packet change
            if(level!=cachedLevel||level.getGameTime()!=cachedTick||ClientHugeWorld.active()!=cachedPacket){cachedLevel=level;cachedTick=level.getGameTime();cachedPacket=ClientHugeWorld.active();cachedFrame=ClientHugeWorld.frame(1f);}
            // particles inside a sub-level are moved into world space, the result back into sub-level space
            Vector3d p=new Vector3d(x,y,z);SubLevel s=Sable.HELPER.getContaining(level,BlockPos.containing(x,y,z));if(s!=null)s.logicalPose().transformPosition(p);
            double g=UniverseRegistry.surfaceGravity(cachedPacket.planet());Vector3d a=HugeParticleGravity.acceleration(cachedFrame,p,g,amount);
            // Only the direction is mapped back, as a normal without translation, because
            // acceleration has no position.
            if(s!=null)s.logicalPose().transformNormalInverse(a);return new Vec3(a.x,a.y,a.z);
        }
        if(!ClientSpaceState.planetary())return null;if(ClientUniverse.transit())return Vec3.ZERO;
        // Without a loaded catalog, gravity falls back to a strength of 1.0.
        int id=ClientSpaceState.activePlanet();Vec3 p=new Vec3(x,y,z);double g=UniverseRegistry.catalog()==null?1.0:UniverseRegistry.surfaceGravity(id);
        BlockPos local=PlanetBlockCoordinates.local(level,BlockPos.containing(p));
        if(local!=null){
            // Keeps the sub-block fraction, so x=10.25 with local block x=3 becomes 3.25.
            Vec3 code=Vec3.atLowerCornerOf(local).add(x-Math.floor(x),y-Math.floor(y),z-Math.floor(z));
            return RadialParticleGravity.acceleration(code,g,amount);
        }
        Vec3 center=PlanetMotion.center(id);Vec3 r=p.subtract(center);
        // weak pull near the core, none far away
        if(r.length()<26)return RadialParticleGravity.acceleration(r,0.16,amount);
        if(r.length()>1000)return Vec3.ZERO;
        return RadialParticleGravity.acceleration(r,g,amount);
    }
    private PlanetParticleForces(){}
}
