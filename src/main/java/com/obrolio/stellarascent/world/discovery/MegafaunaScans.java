/*
 * Builds scan records for giant creatures (whales and worms) bound to a planet, and finds which of
 * them a player is looking at. `residents` gathers loaded creature entities and then adds
 * generated native ones, keyed by UUID so that a loaded entity takes the place of its native copy.
 * `target` casts the look ray in block-per-AU-scaled units against each body's creatures, keeps
 * the nearest hit in front of any block wall, and then drops it if a body's core lies between
 * observer and hit. `record` turns the chosen packet into a tag, and `traits` renders such a tag
 * as hover-text rows; `look` is the entry point that picks the systems and the direction.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.network.StellarCreaturePacket;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.CreatureOcclusion;
import com.obrolio.stellarascent.world.huge.CreatureOrbit;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.NativeMegafauna;
import com.obrolio.stellarascent.world.huge.PlanetEaterEntity;
import com.obrolio.stellarascent.world.huge.ProceduralLife;
import com.obrolio.stellarascent.world.huge.StellarLifeStore;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.StellarSpaceWhaleEntity;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class MegafaunaScans {
    /**
     * Distance is the ray parameter from `target`, measured in blocks divided by blocks-per-AU,
     * the same units as the scaled positions it was compared against.
     */
    public record Hit(double distance, CompoundTag scan) {}

    public static String id(UUID id) { return "megafauna:" + id; }
    private static Vec3 vec(Vector3d v) { return new Vec3(v.x, v.y, v.z); }
    private static Vector3d vec(Vec3 v) { return new Vector3d(v.x, v.y, v.z); }

    public static List<StellarCreaturePacket> residents(ServerLevel level, int body) {
        var data=UniverseSavedData.get(level); var entry=UniverseRegistry.entry(body); var out=new LinkedHashMap<UUID,StellarCreaturePacket>();
        // Removed mobs still count when their removal reason is unloading with the chunk, so
        // creatures in unloaded chunks stay listed.
        for (Mob mob: ProceduralLife.creatures()) if (mob.level()==level && mob.getPersistentData().getInt("StellarHomePlanet")==body && mob.getHealth()>0f
                && (!mob.isRemoved()||mob.getRemovalReason()==Entity.RemovalReason.UNLOADED_TO_CHUNK)) {
            if (mob instanceof StellarSpaceWhaleEntity whale) out.put(mob.getUUID(),whale.snapshot());
            else if (mob instanceof PlanetEaterEntity eater) out.put(mob.getUUID(),eater.snapshot());
        }
        // Native creatures are added only in a huge world, for an eligible spec, on a body whose
        // current mass is positive; otherwise only the loaded entities are returned.
        if (!data.hugeWorld()||!NativeMegafauna.eligible(entry.spec())||data.bodyNow(entry.system(),entry.body(),level.getGameTime()).mass()<=0) return List.copyOf(out.values());
        var native_=NativeMegafauna.of(entry.spec().terrainSeed()); var store=StellarLifeStore.get(level); double half=HugeBody.terrain(entry.spec(),WorldScale.HUGE).halfExtent(); long now=level.getGameTime();
        // The two passes are the whale (true) and then the worm (false).
        for (boolean whale:new boolean[]{true,false}) {
            if (whale?!native_.whale():!native_.worm()) continue; UUID uuid=NativeMegafauna.identity(data.seed(),body,whale);
            // This skips an identity already filled by a loaded entity, or one the life store
            // reports as unavailable.
            if (out.containsKey(uuid)||!store.nativeAvailable(uuid)) continue;
            // A near-zero orbit axis (squared length below 1e-9) falls back to +Y so that
            // normalize never divides by zero.
            if (whale) { Vector3d axis=new Vector3d(native_.orbitX(),native_.orbitY(),native_.orbitZ()); if (axis.lengthSquared()<1e-9) axis.set(0,1,0); axis.normalize();
                // A native whale has tick 0 and radius equal to the half extent. Its one spine
                // point's x holds the ring radius, which `whalePoint` reads back.
                out.put(uuid,new StellarCreaturePacket(uuid,false,true,body,0,vec(axis),vec(CreatureOrbit.tangent(axis)),half,List.of(new Vec3(CreatureOrbit.ringRadius(half,half),0,0)))); }
            else { var surface=new CubeSurface(body,(long)half); var points=native_.wormSpine(body,(long)half,now).stream().map(MegafaunaScans::vec).toList();
                // Position is the first spine point, and direction points from the second point to
                // the first, so the spine needs at least two points. Radius is fixed at 24, and
                // each point's surface height becomes its clearance.
                out.put(uuid,new StellarCreaturePacket(uuid,false,false,body,now,points.getFirst(),points.getFirst().subtract(points.get(1)).normalize(),24,points,points.stream().map(point->(float)surface.fromBody(new Vector3d(point.x,point.y,point.z)).height()).toList())); }
        }
        return List.copyOf(out.values());
    }

    /**
     * Every resident that is not a whale is counted as a world eater.
     */
    public static void survey(ServerLevel level,int body,CompoundTag scan){int whales=0;int worms=0;for(var r:residents(level,body)){if(r.whale())whales++;else worms++;}scan.putInt("SpaceWhales",whales);scan.putInt("WorldEaters",worms);scan.putLong("LifeSurveyTick",level.getGameTime());}

    public static CompoundTag record(ServerLevel level,StellarCreaturePacket r) {
        var out=new CompoundTag(); var host=UniverseRegistry.entry(r.planet());
        out.putString("Id",id(r.id())); out.putUUID("Creature",r.id()); out.putBoolean("Megafauna",true); out.putBoolean("Whale",r.whale());
        out.putString("Category",r.whale()?"whale":"worm"); out.putString("Name",r.whale()?"Stellar whale":"World-eating worm");
        out.putString("Habitat",host.spec().name()); out.putInt("PlanetId",r.planet()); out.putString("SystemName",UniverseRegistry.catalog().system(host.system()).name());
        // A whale's length is its diameter; a worm's is the summed length of its spine polyline.
        out.putDouble("Length",r.whale()?r.radius()*2:length(r.spine())); out.putDouble("Radius",r.radius());
        // Health is recorded only when the creature entity is currently loaded.
        var creature=ProceduralLife.creature(r.id()); if(creature!=null){out.putFloat("ScannedHealth",creature.getHealth());out.putFloat("ScannedMaxHealth",creature.getMaxHealth());}
        // XOR of the two UUID halves gives a per-creature seed that `traits` passes to
        // `AlienFoods`.
        out.putLong("Seed",r.id().getMostSignificantBits()^r.id().getLeastSignificantBits()); out.putLong("ObservedTick",level.getGameTime());
        return out;
    }

    public static List<Component> traits(CompoundTag d) {
        var traits=new ArrayList<Component>(); var whale=d.getBoolean("Whale");
        row(traits,whale?"Astronomical lifeform":"World eater",whale?"An enormous creature that swims around a planet or moon. Look for it from space or through a telescope.":"A giant creature that tunnels underground and periodically breaches the surface.");
        row(traits,String.format(Locale.ROOT,"Length: %,.0f blocks",d.getDouble("Length")),whale?"The creature’s measured length.":"Length along the observed body's spine. Its pose changes while tunnelling.");
        row(traits,"Home: "+d.getString("Habitat"),"The planet or moon associated with this individual.");
        if(whale){row(traits,"Orbital swimmer","Its orbit takes twelve minutes. It swims and slowly rolls while following this path.");}
        else{row(traits,"Terrain excavator","Excavates tunnels as it travels. Watch for breaches and avoid its path.");row(traits,"Player-aware migration","Its heading has a slight bias toward nearby players. It continues travelling beyond its original spawn point.");}
        // The health row appears only when the scan captured health, that is, when the entity was
        // loaded at record time.
        if(d.contains("ScannedHealth"))row(traits,String.format(Locale.ROOT,"Health: %.0f / %.0f",d.getFloat("ScannedHealth"),d.getFloat("ScannedMaxHealth")),"Measured health at the time of observation.");
        traits.addAll(AlienFoods.traits(d.getLong("Seed"),false)); return List.copyOf(traits);
    }
    /**
     * Each row is a title whose hover tooltip shows the help text.
     */
    private static void row(List<Component> traits,String title,String help){traits.add(Component.literal(title).withStyle(style->style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,Component.literal(help)))));}

    /**
     * Sums segment lengths and is 0 for fewer than two points. Example: (0,0,0), (3,4,0), (3,4,12)
     * gives 5 + 12 = 17.
     */
    private static double length(List<Vec3> spine){double length=0;for(int i=1;i<spine.size();i++)length+=spine.get(i).distanceTo(spine.get(i-1));return length;}
    /**
     * Returns the body's position relative to the player's current system centre. It adds the body
     * offset to the star-minus-observer centre difference, plus their velocity difference times
     * the universe age, so both centres' drift is applied.
     */
    public static Vec3 center(ServerPlayer player,UniverseRegistry.Entry target){var data=UniverseSavedData.get(player.serverLevel());long now=player.serverLevel().getGameTime();var body=data.bodyNow(target.system(),target.body(),now);var star=data.center(target.system());var observer=data.center(UniverseTravel.system(player));double age=data.age(now);
        return new Vec3(star.x()-observer.x()+body.x()+(star.vx()-observer.vx())*age,star.y()-observer.y()+body.y()+(star.vy()-observer.vy())*age,star.z()-observer.z()+body.z()+(star.vz()-observer.vz())*age);}
    /**
     * Samples the orbit using position as axis, direction as tangent and spine x as ring radius,
     * over the ticks elapsed since the packet's tick.
     */
    public static Vec3 whalePoint(StellarCreaturePacket r,long now){return vec(CreatureOrbit.sample(vec(r.position()),vec(r.direction()),r.spine().getFirst().x,now-r.tick()));}
    // Distance along the ray to the sphere (0 when starting inside), or infinity when it is missed.
    public static double ray(Vec3 center,Vec3 direction,double radius){double along=center.dot(direction),offset=center.cross(direction).lengthSqr();if(offset>radius*radius)return Double.POSITIVE_INFINITY;double half=Math.sqrt(Math.max(0,radius*radius-offset));return along+half<0?Double.POSITIVE_INFINITY:Math.max(0,along-half);}

    public static Hit target(ServerPlayer player,Vec3 direction,Collection<Integer> systems){
        // Returns null unless the squared length is finite and within 0.5 to 1.5, then normalizes.
        // The cosmic direction is rotated back into scene space for the block clip.
        if(!Double.isFinite(direction.lengthSqr())||direction.lengthSqr()<.5||direction.lengthSqr()>1.5)return null;direction=direction.normalize();ServerLevel level=player.serverLevel();var data=UniverseSavedData.get(level);long now=level.getGameTime();double scale=StellarSizes.blocksPerAU(data.hugeWorld());Vec3 observer=UniverseTravel.observer(player);Vec3 sceneDirection=UniverseTravel.rotate(UniverseTravel.sceneToCosmic(player).conjugate(),direction);
        // Walls are searched up to 256 blocks. Their distance is divided by blocks-per-AU so that
        // it compares directly with the creature ray distances; a miss means no wall limit.
        BlockHitResult wall=level.clip(new ClipContext(player.getEyePosition(),player.getEyePosition().add(sceneDirection.scale(256)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player));double limit=wall.getType()==HitResult.Type.MISS?Double.POSITIVE_INFINITY:player.getEyePosition().distanceTo(wall.getLocation())/scale;
        // `best` starts at the wall limit, so any creature behind a wall can never win.
        double best=limit;StellarCreaturePacket target=null;Vec3 point=null;ArrayList<UniverseRegistry.Entry> entries=new ArrayList<>();for(int system:systems)entries.addAll(UniverseRegistry.inSystem(system));
        // Stars are skipped. A cheap sphere test at eight times the terrain half extent discards
        // bodies the ray cannot come near before their creatures are sampled.
        for(var body:entries){if(body.spec().kind()==UniverseCatalog.Kind.STAR)continue;Vec3 center=center(player,body);double radius=HugeBody.terrain(body.spec(),WorldScale.HUGE).halfExtent();if(!Double.isFinite(ray(center.subtract(observer),direction,radius*8/scale)))continue;var rotation=HugePlanetDynamics.orientation(level,body.planet(),now);
            // Whale samples use a fixed 0.24-radius sphere. Worm spheres taper from full radius at
            // the head to 0.04 at the tail: with 5 points, index 2 gives 1 - 0.96·0.5^1.6 ≈ 0.68.
            // Worm points with clearance plus sample radius at or below zero are skipped. Only
            // worm points are rotated by the planet's orientation.
            for(var creature:residents(level,body.planet())){var samples=creature.whale()?whaleSamples(creature,now):creature.spine();for(int index=0;index<samples.size();index++){double sample=creature.whale()?creature.radius()*.24:creature.radius()*(1-.96*Math.pow((double)index/(samples.size()-1),1.6));if(!creature.whale()&&creature.clearances().get(index)+sample<=0)continue;Vec3 sandPoint=center.add((creature.whale()?samples.get(index):UniverseTravel.rotate(rotation,samples.get(index))).scale(1/scale));double at=ray(sandPoint.subtract(observer),direction,sample/scale);if(at>=best)continue;
                // The worm hit point is rotated into the body frame and scaled to blocks. The hit
                // is dropped when its surface height is below the sample's height minus its
                // recorded clearance.
                if(!creature.whale()){Vec3 inside=UniverseTravel.rotate(new Quaterniond(rotation).conjugate(),observer.add(direction.scale(at)).subtract(center)).scale(scale);var surface=new CubeSurface(body.planet(),(long)radius);double sand=surface.fromBody(vec(samples.get(index))).height()-creature.clearances().get(index);if(surface.fromBody(vec(inside)).height()<sand)continue;}
                best=at;target=creature;point=observer.add(direction.scale(best));}}}
        if(target==null)return null;
        // Every body with positive mass can occlude, including the creature's own host. The test
        // only applies when the body's radius in blocks, less 128, is positive, and any blocking
        // core cancels the whole result.
        for(var body:entries){if(data.bodyNow(body.system(),body.body(),now).mass()<=0)continue;Vec3 center=center(player,body);var inverse=HugePlanetDynamics.orientation(level,body.planet(),now).conjugate();double coreRadius=StellarSizes.radiusAU(body.spec(),data.hugeWorld())*scale-128;if(coreRadius>0&&CreatureOcclusion.blockedByCore(vec(UniverseTravel.rotate(inverse,observer.subtract(center)).scale(scale)),vec(UniverseTravel.rotate(inverse,point.subtract(center)).scale(scale)),coreRadius))return null;}
        return new Hit(best,record(level,target));
    }

    /**
     * Seven points lie along the swim direction, from -0.6 to +0.6 radius around the current orbit
     * position.
     */
    private static List<Vec3> whaleSamples(StellarCreaturePacket r,long now){var center=whalePoint(r,now);var forward=vec(CreatureOrbit.direction(vec(r.position()),vec(r.direction()),now-r.tick()));var out=new ArrayList<Vec3>();for(int i=-3;i<=3;i++)out.add(center.add(forward.scale(i*r.radius()*.2)));return out;}

    /**
     * Returns null before the catalog exists. The search covers the player's system plus those
     * `nearby` reports, and the look vector is rotated from scene to cosmic space before `target`.
     */
    public static CompoundTag look(ServerPlayer player){if(UniverseRegistry.catalog()==null)return null;var data=UniverseSavedData.get(player.serverLevel());int system=UniverseTravel.system(player);var observer=UniverseTravel.observer(player);var systems=new HashSet<Integer>();systems.add(system);for(int other:data.nearby(system,observer.x,observer.y,observer.z))systems.add(other);var hit=target(player,UniverseTravel.rotate(UniverseTravel.sceneToCosmic(player),player.getLookAngle()),systems);return hit==null?null:hit.scan();}
    private MegafaunaScans(){}
}
