/*
 * Moves whole celestial bodies, asteroid fragments and black holes through Immersive Portals by
 * turning a portal entity's scene geometry into cosmic AU coordinates and rewriting the saved
 * orbital state. geometry() checks a portal and builds a CelestialPortalGeometry from the frames
 * at its origin and destination. transfer, transferRock and transferBlackHole each check that the
 * object fits the aperture and then store a moved and rotated state. Armed portals carry owner,
 * system and frame keys in persistent data; tick() keeps one Sample per portal in the shared
 * previous map and transfers a body that crossed from front to back since the last tick, with the
 * shared cooldown map blocking quick repeats. Operator commands run through command(), and reset()
 * clears both static maps.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CelestialImpacts;
import com.obrolio.stellarascent.universe.CelestialPortalGeometry;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.MeteorCatalog;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Subscribing the class lets the static commands() handler receive RegisterCommandsEvent.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class CelestialPortals {
    /**
     * Persistent-data key whose presence marks a portal as armed; tick() returns at once without
     * it, and disarming removes only this key.
     */
    private static final String OWNER = "StellarCelestialPortalOwner";
    /**
     * System index stored at arming; tick() drops its sample and does nothing while the owner is
     * in another system.
     */
    private static final String SYSTEM = "StellarCelestialPortalSystem";
    /**
     * Optional frame id stored at arming; when it is absent, tick() instead needs the owner to be
     * in transit.
     */
    private static final String FRAME = "StellarCelestialPortalFrame";
    /**
     * Game tick of a sample plus each live body's portal-local position, keyed by planet id: x
     * along right, y along up, z along the normal.
     */
    private record Sample(long tick,Map<Integer,Vec3> positions){}
    /**
     * Keyed by portal UUID; removed whenever the owner or frame no longer matches, on failure, on
     * arming and on disarming, so a crossing is never inferred across a gap.
     */
    private static final Map<UUID,Sample> previous=new HashMap<>();
    /**
     * Planet id to the game tick before which tick() won't transfer that body again; transfer()
     * sets it 40 ticks ahead.
     */
    private static final Map<Integer,Long> cooldown=new HashMap<>();
    /** Maps scene coordinates around an eye point into cosmic AU coordinates. */
    private record Frame(int system,Vec3 eye,Vec3 sceneEye,Quaterniond toCosmic) {
        /**
         * Subtracts sceneEye, rotates the offset into cosmic orientation, divides blocks by
         * blocksPerAU and adds the AU eye; a point blocksPerAU blocks from sceneEye lands 1 AU
         * from eye.
         */
        Vec3 point(Vec3 scene){return eye.add(UniverseTravel.rotate(toCosmic,scene.subtract(sceneEye)).scale(1.0/WorldScale.HUGE.blocksPerAU()));}
        /**
         * Rotation only, with no offset or scaling, so the portal's axis vectors keep their
         * length.
         */
        Vec3 direction(Vec3 scene){return UniverseTravel.rotate(toCosmic,scene);}
    }
    /**
     * Frame at the player's own observer point; geometry() uses it as the source fallback.
     */
    private static Frame frame(ServerPlayer p){return new Frame(UniverseTravel.system(p),UniverseTravel.observer(p),p.position(),UniverseTravel.sceneToCosmic(p));}
    private static Frame frameAt(ServerPlayer p, Vec3 point, Frame fallback){
        // A point outside every habitat falls back to the given frame.
        HugeWorldRuntime.Habitat h=HugeWorldRuntime.anyHabitat(p.serverLevel(),point); if(h==null) return fallback;
        // The converted point becomes the eye and the scene point becomes sceneEye, so point() of
        // this same scene point returns exactly this AU value.
        Vector3d au=h.frame().sceneToAU(new Vector3d(point.x,point.y,point.z));
        // The system comes from the habitat's planet, which may differ from the player's;
        // geometry() rejects that case.
        return new Frame(UniverseRegistry.entry(h.planet()).system(),new Vec3(au.x,au.y,au.z),point,h.frame().sceneToCosmic());
    }

    /**
     * Every rejection throws IllegalArgumentException, which command() reports to the player and
     * tick() answers by disarming the portal.
     */
    public static CelestialPortalGeometry geometry(ServerPlayer p,Entity portal){
        if(!HugeWorldFormat.enabled(p.serverLevel())) throw new IllegalArgumentException("Whole-body portals require the streamed universe format.");
        if(!ImmersivePortalAccess.isPortal(portal)) throw new IllegalArgumentException("That UUID is not a loaded Immersive Portal.");
        // The destination must be this universe's overworld, and the portal must be in the
        // player's level.
        if(portal.level()!=p.serverLevel()||!(Level.OVERWORLD.equals(ImmersivePortalAccess.call(portal,"getDestDim"))))
            throw new IllegalArgumentException("Celestial bodies currently travel between locations in this universe, not vanilla dimensions.");
        // Terrain is moved unscaled, so the scale factor must be within 1e-9 of 1.
        if(Math.abs(ImmersivePortalAccess.number(portal,"getScaling")-1)>1e-9) throw new IllegalArgumentException("Whole-body transport needs a 1:1 portal; resizing saved terrain is not supported.");
        if(!(boolean)ImmersivePortalAccess.call(portal,"getTeleportable")) throw new IllegalArgumentException("This portal is not teleportable.");
        Object shape=ImmersivePortalAccess.call(portal,"getPortalShape");
        // The aperture kind is checked by its class's simple name.
        if(!shape.getClass().getSimpleName().equals("RectangularPortalShape")) throw new IllegalArgumentException("Whole-body transport needs a rectangular portal aperture.");
        Vec3 source=ImmersivePortalAccess.vector(portal,"getOriginPos"),dest=ImmersivePortalAccess.vector(portal,"getDestPos");
        // A destination outside any habitat is read in the source frame, not the player's.
        Frame src=frameAt(p,source,frame(p)), dst=frameAt(p,dest,src);
        // Both ends and the player must share one system.
        if(src.system!=dst.system||src.system!=UniverseTravel.system(p)) throw new IllegalArgumentException("Whole-body portals currently connect locations in the same star system.");
        // rot = dstToCosmic · portalRotation · conjugate(srcToCosmic): it takes a cosmic vector
        // back to source scene orientation, applies the portal's own turn, then goes out through
        // the destination orientation. For unit quaternions the conjugate is the inverse.
        Quaterniond rot=new Quaterniond(dst.toCosmic).mul(ImmersivePortalAccess.rotation(portal)).mul(new Quaterniond(src.toCosmic).conjugate());
        // Axes are rotated into cosmic directions and width and height are divided by blocksPerAU,
        // so all geometry is in AU.
        return new CelestialPortalGeometry(src.point(source),dst.point(dest),src.direction(ImmersivePortalAccess.vector(portal,"getAxisW")),src.direction(ImmersivePortalAccess.vector(portal,"getAxisH")),ImmersivePortalAccess.number(portal,"getWidth")/WorldScale.HUGE.blocksPerAU(),ImmersivePortalAccess.number(portal,"getHeight")/WorldScale.HUGE.blocksPerAU(),rot);
    }
    /**
     * Adds a 2048-block margin to the body's terrain half-extent, converts it to AU and projects
     * that cube at its current spin onto the portal's right and up axes; returns [right, up].
     */
    private static double[] extents(ServerLevel l,int body,CelestialPortalGeometry g){Quaterniond r=HugePlanetDynamics.orientation(l,body,l.getGameTime());double ext=(HugeBody.terrain(UniverseRegistry.entry(body).spec(),WorldScale.HUGE).halfExtent()+2048L)/WorldScale.HUGE.blocksPerAU();return new double[]{CelestialPortalGeometry.cubeExtent(g.right(),r,ext),CelestialPortalGeometry.cubeExtent(g.up(),r,ext)};}
    /**
     * Rejects unknown, destroyed (mass ≤ 0) or non-fitting bodies, then stores the same mass at
     * the mapped position and rotated velocity, turns the body's spin by the portal rotation and
     * starts the cooldown. tick() passes the crossing point: with old z 3 and new z −1 the
     * fraction is 3/(3+1) = 0.75, three quarters of the way from the old sample to the new.
     */
    public static void transfer(ServerLevel l,int body,CelestialPortalGeometry g,Vec3 crossingPoint){if(!UniverseRegistry.valid(body))throw new IllegalArgumentException("Unknown celestial body.");UniverseRegistry.Entry e=UniverseRegistry.entry(body);UniverseSavedData data=UniverseSavedData.get(l);long now=l.getGameTime();OrbitalGravity.State state=data.bodyNow(e.system(),e.body(),now);if(state.mass()<=0)throw new IllegalArgumentException("This body has been destroyed.");double[] ext=extents(l,body,g);if(!g.fits(crossingPoint,ext[0],ext[1]))throw new IllegalArgumentException("The whole body, including its corners, does not fit through this portal.");Vec3 pos=g.point(CollisionPhysics.position(state)),vel=g.rotate(CollisionPhysics.velocity(state));data.setBodyNow(e.system(),e.body(),CollisionPhysics.state(state.mass(),pos,vel),now);HugePlanetDynamics.get(l).throughPortal(l,body,g.rotation());cooldown.put(body,now+40);StellarAscent.LOGGER.info("CELESTIAL PORTAL: moved {} (permanent body {}) with terrain and spin intact",e.spec().name(),body);}
    // A body is transported when it moves from the front (z>0) to the back of the portal plane between two consecutive ticks.
    public static void tick(Entity portal){if(!(portal.level() instanceof ServerLevel l)||!portal.getPersistentData().hasUUID(OWNER)||!HugeWorldFormat.enabled(l))return;ServerPlayer owner=l.getServer().getPlayerList().getPlayer(portal.getPersistentData().getUUID(OWNER));if(owner==null||owner.serverLevel()!=l){previous.remove(portal.getUUID());return;}CompoundTag d=portal.getPersistentData();UUID currentFrame=HugeWorldRuntime.frameId(owner);if(UniverseTravel.system(owner)!=d.getInt(SYSTEM)||(d.hasUUID(FRAME)?!d.getUUID(FRAME).equals(currentFrame):!UniverseTravel.transit(owner))){previous.remove(portal.getUUID());return;}try{CelestialPortalGeometry g=geometry(owner,portal);UniverseSavedData data=UniverseSavedData.get(l);long now=l.getGameTime();Map<Integer,Vec3> nowPositions=new HashMap<>();Sample before=previous.get(portal.getUUID());for(UniverseRegistry.Entry body:UniverseRegistry.inSystem(UniverseTravel.system(owner))){OrbitalGravity.State st=data.bodyNow(body.system(),body.body(),now);if(st.mass()<=0)continue;Vec3 pos=CollisionPhysics.position(st),old=before==null?null:before.positions.get(body.planet());Vec3 r=pos.subtract(g.origin());Vec3 local=new Vec3(r.dot(g.right()),r.dot(g.up()),r.dot(g.normal()));nowPositions.put(body.planet(),local);if(old==null||before.tick!=now-1||cooldown.getOrDefault(body.planet(),0L)>now||old.z<=0||local.z>0)continue;double f=old.z/(old.z-local.z);Vec3 crossing=old.lerp(local,f);Vec3 face=g.origin().add(g.right().scale(crossing.x)).add(g.up().scale(crossing.y));double[] ext=extents(l,body.planet(),g);if(g.fits(face,ext[0],ext[1]))transfer(l,body.planet(),g,face);}previous.put(portal.getUUID(),new Sample(now,nowPositions));}catch(RuntimeException ex){portal.getPersistentData().remove(OWNER);previous.remove(portal.getUUID());owner.sendSystemMessage(Component.literal("Celestial portal disarmed: "+ex.getMessage()));StellarAscent.LOGGER.warn("Celestial portal disabled after incompatible state",ex);}}
    /**
     * geometry() runs first so that an unusable portal throws before any key is written; clearing
     * the sample avoids a crossing against stale positions.
     */
    public static void arm(ServerPlayer p,Entity portal){geometry(p,portal);CompoundTag d=portal.getPersistentData();d.putUUID(OWNER,p.getUUID());d.putInt(SYSTEM,UniverseTravel.system(p));UUID frame=HugeWorldRuntime.frameId(p);if(frame==null)d.remove(FRAME);else d.putUUID(FRAME,frame);previous.remove(portal.getUUID());}
    /**
     * Clears the state shared by all portals.
     */
    public static void reset(){previous.clear();cooldown.clear();}

    /**
     * Uses existing fragments for positive ids and otherwise promotes the asteroid. The fit test
     * uses radius over the fixed divisor for both axes. The stored position is pulled back by
     * velocity × age, so moving at that velocity for that age lands on the mapped point, and the
     * catalog is invalidated so later lookups see the move.
     */
    public static void transferRock(ServerLevel l,AsteroidCatalog.Target target,CelestialPortalGeometry g){UniverseSavedData data=UniverseSavedData.get(l);double now=data.age(l.getGameTime());Vec3 pos=target.position(now);double ext=target.radius()/4.508364648312666E06;if(!g.fits(g.project(pos),ext,ext))throw new IllegalArgumentException("The rock does not fit through the portal.");CelestialImpacts.Fragment frag=target.id()>0?data.impacts(target.system()).fragment(target.id()):data.promoteAsteroid(target);if(frag==null)throw new IllegalArgumentException("Rock no longer exists.");Vec3 vel=g.rotate(CollisionPhysics.velocity(target.state()));OrbitalGravity.State st=CollisionPhysics.state(target.state().mass(),g.point(pos).subtract(vel.scale(now)),vel);data.impacts(target.system()).relocateFragment(frag.id(),st);data.setDirty();AsteroidCatalog.invalidate(target.system());}
    /**
     * Works relative to the system's centre body: the hole's offset is mapped and the centre's
     * position added back, and its velocity relative to the centre is rotated and the centre's
     * velocity added back. The fit uses the horizon radius on both axes, and only the hole itself
     * is moved.
     */
    public static void transferBlackHole(ServerLevel l,int system,int galaxy,CelestialPortalGeometry g){UniverseSavedData data=UniverseSavedData.get(l);double age=data.seconds()+data.age(l.getGameTime());GalacticState.Hole hole=data.galactic().hole(galaxy,age);OrbitalGravity.State parent=data.center(system);Vec3 local=hole.position().subtract(CollisionPhysics.position(parent));double ext=hole.horizon();if(!g.fits(g.project(local),ext,ext))throw new IllegalArgumentException("The black hole's event horizon does not fit through this portal.");Vec3 vel=g.rotate(hole.velocity().subtract(CollisionPhysics.velocity(parent))).add(CollisionPhysics.velocity(parent));data.galactic().relocateHole(galaxy,g.point(local).add(CollisionPhysics.position(parent)),vel,age);data.setDirty();}
    /**
     * Needs permission level 2. create puts the portal 16 blocks ahead of the eyes, takes right as
     * look × (0,1,0), falls back to (1,0,0) when looking straight up or down, places the exit
     * exitDistance blocks along right and arms the portal.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event){event.getDispatcher().register(OperatorCommands.literal("stellarportal").requires(s->s.hasPermission(2))
        .then(OperatorCommands.literal("blackhole").then(Commands.argument("galaxy",IntegerArgumentType.integer(0,1048574))
            .then(Commands.argument("portal",UuidArgument.uuid()).executes(c->command(c.getSource().getPlayerOrException(),()->{ServerPlayer p=c.getSource().getPlayerOrException();transferBlackHole(p.serverLevel(),UniverseTravel.system(p),IntegerArgumentType.getInteger(c,"galaxy"),geometry(p,p.serverLevel().getEntity(UuidArgument.getUuid(c,"portal"))));return "Transported black hole; its galaxy and stars remain in place.";})))))
        .then(OperatorCommands.literal("rock").then(Commands.argument("rock",LongArgumentType.longArg())
            .then(Commands.argument("portal",UuidArgument.uuid()).executes(c->command(c.getSource().getPlayerOrException(),()->{ServerPlayer p=c.getSource().getPlayerOrException();UniverseSavedData data=UniverseSavedData.get(p.serverLevel());long id=LongArgumentType.getLong(c,"rock");AsteroidCatalog.Target target=MeteorCatalog.nearby(data,UniverseTravel.system(p),UniverseTravel.observer(p),UniverseTravel.observer(p)).stream().filter(t->t.id()==id).findFirst().orElseThrow(()->new IllegalArgumentException("Unknown rock ID in this system."));transferRock(p.serverLevel(),target,geometry(p,p.serverLevel().getEntity(UuidArgument.getUuid(c,"portal"))));return "Transported rock; mining identity and origin preserved.";})))))
        .then(OperatorCommands.literal("arm").then(Commands.argument("portal",UuidArgument.uuid()).executes(c->command(c.getSource().getPlayerOrException(),()->{ServerPlayer p=c.getSource().getPlayerOrException();arm(p,p.serverLevel().getEntity(UuidArgument.getUuid(c,"portal")));return "Portal armed for whole planets, moons and stars. Move a fitting body through its front face.";}))))
        .then(OperatorCommands.literal("disarm").then(Commands.argument("portal",UuidArgument.uuid()).executes(c->command(c.getSource().getPlayerOrException(),()->{Entity e=c.getSource().getPlayerOrException().serverLevel().getEntity(UuidArgument.getUuid(c,"portal"));if(e==null)throw new IllegalArgumentException("Portal is not loaded.");e.getPersistentData().remove(OWNER);previous.remove(e.getUUID());return "Celestial portal disarmed.";}))))
        .then(OperatorCommands.literal("send").then(Commands.argument("body",IntegerArgumentType.integer(0)).then(Commands.argument("portal",UuidArgument.uuid()).executes(c-> command(c.getSource().getPlayerOrException(),()->{ServerPlayer p=c.getSource().getPlayerOrException();int body=IntegerArgumentType.getInteger(c,"body");UniverseRegistry.Entry en=UniverseRegistry.entry(body);if(en.system()!=UniverseTravel.system(p))throw new IllegalArgumentException("Use a body in your current system.");CelestialPortalGeometry g=geometry(p,p.serverLevel().getEntity(UuidArgument.getUuid(c,"portal")));OrbitalGravity.State st=UniverseSavedData.get(p.serverLevel()).bodyNow(en.system(),en.body(),p.serverLevel().getGameTime());transfer(p.serverLevel(),body,g,g.project(CollisionPhysics.position(st)));return "Transported "+en.spec().name()+" through the portal; saved terrain and identity preserved.";})))))
        .then(OperatorCommands.literal("create")
            .then(Commands.argument("width",DoubleArgumentType.doubleArg(1)).then(Commands.argument("height",DoubleArgumentType.doubleArg(1)).then(Commands.argument("exitDistance",DoubleArgumentType.doubleArg(1)).executes(c->command(c.getSource().getPlayerOrException(),()->{ServerPlayer p=c.getSource().getPlayerOrException();Vec3 look=p.getLookAngle();Vec3 right=look.cross(new Vec3(0,1,0));if(right.lengthSqr()<1.0E-6)right=new Vec3(1,0,0);right=right.normalize();Vec3 up=right.cross(look).normalize();Vec3 origin=p.getEyePosition().add(look.scale(16));Vec3 dest=origin.add(right.scale(DoubleArgumentType.getDouble(c,"exitDistance")));Entity portal=ImmersivePortalAccess.create(p.serverLevel(),origin,dest,right,up,DoubleArgumentType.getDouble(c,"width"),DoubleArgumentType.getDouble(c,"height"));ImmersivePortalAccess.setTeleportable(portal,true);arm(p,portal);return "Created and armed portal "+portal.getUUID()+". Width, height and exit distance use blocks. /stellarportal send <body-id> "+portal.getUUID();})))))));}
    /**
     * Creative players in the streamed overworld only; returns 1 and the action's message on
     * success, and returns 0 with a message for refusals or any exception.
     */
    private static int command(ServerPlayer p,Callable<String> action){if(!p.isCreative()){p.sendSystemMessage(Component.literal("Celestial portal controls are Creative-only."));return 0;}if(p.serverLevel().dimension()!=Level.OVERWORLD||!HugeWorldFormat.enabled(p.serverLevel())){p.sendSystemMessage(Component.literal("Celestial portal controls require the streamed universe."));return 0;}try{p.sendSystemMessage(Component.literal(action.call()));return 1;}catch(Exception ex){p.sendSystemMessage(Component.literal("Celestial portal: "+ex.getMessage()));return 0;}}
    /**
     * Static-only class; never instantiated.
     */
    private CelestialPortals(){}
}
