/*
 * Server-side event handlers that run gravity, flight and spawning for overworld entities and
 * players around cube-shaped planets. Each entity tick first removes stray falling blocks and
 * loose natural drops near a planet and makes striders float on lava. It then hands gravity to
 * asteroid travel, to habitat gravity when the huge world format is on, or to applyPlanetGravity,
 * which picks a cube face direction and fades the strength with cube radius. Each player tick runs
 * a spawn-hold state machine kept in persistent data, then grants or revokes flight and syncs the
 * position to the client. Login and respawn start that hold through moveToPlanetSpawn, clone
 * copies the persistent compounds, and logout forgets per-player frame and travel state.
 */
package com.obrolio.stellarascent;

import com.obrolio.stellarascent.network.SpaceNetwork;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.physics.PlanetPlayerFrame;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.physics.SpaceFlightGravity;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.FaceTileStreamer;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.ShipBeds;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.api.GravityUpdateEvent;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class SpaceEvents {
    /**
     * Altitude below which playerTick freezes a player whose block position FaceTileStreamer does
     * not yet report as ready.
     */
    public static final double ATMOSPHERE_START = 80.0D;
    public static final double SPACE_ENTRY_Y = 160.0D;
    public static final double REENTRY_Y = 125.0D;
    /**
     * Cube radius inside which planet gravity is at full strength; beyond it strength falls with
     * (PLANET_RADIUS / radius) squared.
     */
    public static final double PLANET_RADIUS = 192.0D;
    /**
     * Margin in blocks by which a perpendicular candidate face's axis must beat the current face's
     * axis before gravity switches to it, so gravity does not flicker along cube edges.
     */
    private static final double GRAVITY_FACE_HYSTERESIS = 0.5D;

    /**
     * Persistent flag set by beginSurfaceSpawnHold and cleared by playerTick once the spawn
     * surface has stayed tracked for the grace period; while it is set, applyPlanetGravity leaves
     * the player untouched.
     */
    public static final String SURFACE_SPAWN_HOLD = "StellarAscentSurfaceSpawnHold";
    private static final String SURFACE_SPAWN_GRACE = "StellarAscentSurfaceSpawnGrace";
    /**
     * Consecutive TRACKED ticks needed before release; any other state resets the counter to 0.
     */
    private static final int SURFACE_SYNC_GRACE_TICKS = 12;
    /**
     * Marks items whose vanilla gravity applyHugeDeepItemGravity switched off, so it is switched
     * back on only for those items once they leave a deep habitat.
     */
    private static final String DEEP_ITEM_GRAVITY = "StellarDeepItemGravity";

    @SubscribeEvent
    public static void poweredGravity(GravityUpdateEvent event) {
        if (SpaceFlightGravity.enabledServer(event.getEntity())) {
            SpaceFlightGravity.override(event);
        }
    }

    @SubscribeEvent
    public static void poweredFlightBeforeMovement(PlayerTickEvent.Pre event) {
        if (SpaceFlightGravity.enabledServer(event.getEntity())) {
            SpaceFlightGravity.prepare(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void entityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // Only server-side overworld entities are handled, once per entity after its own tick.
        if (entity.level().isClientSide || !entity.level().dimension().equals(Level.OVERWORLD)) return;
        // Falling blocks are discarded inside a huge-format habitat whose planet id is non-zero,
        // or otherwise within altitude 512 of a nearest planet whose id is non-zero.
        if (entity instanceof FallingBlockEntity falling) {
            if (HugeWorldFormat.enabled(entity.level())) {
                HugeWorldRuntime.Habitat habitat = HugeEcology.near((ServerLevel) entity.level(), entity.position());
                if (habitat != null && habitat.planet() != 0) { falling.discard(); return; }
            } else if (PhysicalCube.altitude(entity.getX(), entity.getY(), entity.getZ()) < 512.0D
                    && PhysicalCube.nearestPlanet(entity.getX(), entity.getY(), entity.getZ()).id() != 0) {
                falling.discard(); return;
            }
        }
        // Loose airborne natural drops near a planet are removed.
        if (!HugeWorldFormat.enabled(entity.level()) && entity instanceof ItemEntity item
                && (item.getItem().is(ItemTags.SAPLINGS) || item.getItem().is(Items.GRAVEL)
                || item.getItem().is(Items.SAND) || item.getItem().is(Items.STICK)
                || item.getItem().is(Items.BROWN_MUSHROOM) || item.getItem().is(Items.RED_MUSHROOM))
                && item.tickCount > 8 && !item.onGround()
                && PhysicalCube.altitude(entity.getX(), entity.getY(), entity.getZ()) < 512.0D
                && PhysicalCube.nearestPlanet(entity.getX(), entity.getY(), entity.getZ()).id() != 0) {
            item.discard(); return;
        }
        // Striders touching lava lose gravity and any downward speed, so they float; the
        // persistent flag makes sure gravity is restored only on striders this code changed.
        if (entity instanceof Strider strider) {
            boolean lava = strider.isInLava() || strider.getFluidHeight(FluidTags.LAVA) > 0.0D;
            if (lava) {
                strider.getPersistentData().putBoolean("StellarLavaFloat", true);
                strider.setNoGravity(true);
                strider.fallDistance = 0.0F;
                if (strider.getDeltaMovement().y < 0.0D) strider.setDeltaMovement(strider.getDeltaMovement().x, 0.0D, strider.getDeltaMovement().z);
            } else if (strider.getPersistentData().getBoolean("StellarLavaFloat")) {
                strider.getPersistentData().remove("StellarLavaFloat");
                strider.setNoGravity(false);
            }
        }
        // A true result means asteroid travel handled this entity's gravity, so the rest is
        // skipped.
        if (AsteroidTravel.gravity(entity)) return;
        if (HugeWorldFormat.enabled(entity.level())) {
            // Items in a deep habitat get their own velocity-based pull, and habitat gravity is
            // skipped for them.
            if (entity instanceof ItemEntity item && applyHugeDeepItemGravity(item, (ServerLevel) entity.level())) return;
            // Players are not given habitat gravity here.
            if (!(entity instanceof ServerPlayer)) applyHugeHabitatGravity(entity, (ServerLevel) entity.level());
            return;
        }
        // Players in transit between bodies keep whatever gravity the travel code sets.
        if (entity instanceof ServerPlayer p && UniverseTravel.transit(p)) return;
        applyPlanetGravity(entity);
    }

    @SubscribeEvent
    public static void hugeLead(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide || !event.getItemStack().is(Items.LEAD)
                || !(event.getTarget() instanceof Mob mob) || !mob.canBeLeashed()
                || !(event.getEntity() instanceof ServerPlayer player)
                || !(HugeWorldFormat.enabled(player.serverLevel())
                && HugeWorldRuntime.anyHabitat(player.serverLevel(), mob.position()) != null)) return;
        // Leashing uses up one lead unless the player can instabuild; using a lead on a mob the
        // player already leads drops the leash, and a mob led by someone else is left alone
        // although the event is still cancelled.
        if (mob.getLeashHolder() == null) {
            mob.setLeashedTo(player, true);
            if (!player.getAbilities().instabuild) event.getItemStack().shrink(1);
        } else if (mob.getLeashHolder() == player) {
            mob.dropLeash(true, true);
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /**
     * Sets base gravity from the nearest habitat: the position is mapped scene to body to
     * cube-surface point, and InteriorLayers.gravity scales the planet's surface gravity from
     * there. Non-projectiles always get DOWN; only projectiles follow the face's local down, which
     * is local up inside the nether layer.
     */
    private static void applyHugeHabitatGravity(Entity entity, ServerLevel level) {
        boolean projectile = entity instanceof Projectile;
        // No-gravity entities are skipped unless they are projectiles.
        if (!GravityChangerAPI.canChangeGravity(entity) || (entity.isNoGravity() && !projectile)) return;
        HugeWorldRuntime.Habitat habitat = HugeEcology.near(level, entity.position());
        if (habitat == null) return;
        Vector3d body = habitat.frame().sceneToBody(new Vector3d(entity.getX(), entity.getY(), entity.getZ()));
        CubeSurface.Point point = habitat.frame().patch().surface().fromBody(body);
        double strength = InteriorLayers.gravity(point, habitat.frame().patch().surface().halfExtent(),
                UniverseRegistry.surfaceGravity(habitat.planet()));
        if (projectile) {
            double sign = InteriorLayers.nether(point.height()) ? 1.0D : -1.0D;
            Vector3d downBody = point.face().toBody(0.0D, sign, 0.0D);
            // The down vector is found by mapping body and body+down to scene space and
            // subtracting, so it carries the frame's rotation; a near-zero result falls back to
            // DOWN.
            Vector3d downScene = habitat.frame().bodyToScene(new Vector3d(body).add(downBody))
                    .sub(habitat.frame().bodyToScene(body));
            if (downScene.lengthSquared() > 1.0E-12D) {
                GravityChangerAPI.setBaseGravityDirection(entity,
                        Direction.getNearest((float) downScene.x, (float) downScene.y, (float) downScene.z));
            } else {
                GravityChangerAPI.setBaseGravityDirection(entity, Direction.DOWN);
            }
        } else {
            GravityChangerAPI.setBaseGravityDirection(entity, Direction.DOWN);
        }
        GravityChangerAPI.setBaseGravityStrength(entity, strength);
        // Runs the gravity data's common tick right after the base values are set on this entity.
        GravityChangerAPI.getGravityData(entity).commonTick();
    }

    /**
     * Returns true when the item is in a deep habitat and this method drives its motion. Otherwise
     * it clears the flag, restores vanilla gravity if this method had removed it, and returns
     * false.
     */
    private static boolean applyHugeDeepItemGravity(ItemEntity item, ServerLevel level) {
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.anyHabitat(level, item.position());
        if (habitat == null || !habitat.deep()) {
            if (item.getPersistentData().getBoolean(DEEP_ITEM_GRAVITY)) {
                item.getPersistentData().remove(DEEP_ITEM_GRAVITY);
                item.setNoGravity(false);
            }
            return false;
        }
        HugeSurfaceFrame frame = habitat.frame();
        Vector3d body = frame.sceneToBody(new Vector3d(item.getX(), item.getY(), item.getZ()));
        CubeSurface.Point point = frame.patch().surface().fromBody(body);
        double strength = InteriorLayers.gravity(point, frame.patch().surface().halfExtent(),
                UniverseRegistry.surfaceGravity(habitat.planet()));
        item.getPersistentData().putBoolean(DEEP_ITEM_GRAVITY, true);
        item.setNoGravity(true);
        // At near-zero strength the item only loses 2% of its velocity per tick; hurtMarked makes
        // the changed velocity get sent to clients.
        if (strength <= 1.0E-6D) {
            item.setDeltaMovement(item.getDeltaMovement().scale(0.98D));
            item.hurtMarked = true;
            return true;
        }
        double sign = InteriorLayers.nether(point.height()) ? 1.0D : -1.0D;
        Vector3d downBody = point.face().toBody(0.0D, sign, 0.0D);
        Vector3d downScene = frame.bodyToScene(new Vector3d(body).add(downBody)).sub(frame.bodyToScene(body));
        if (downScene.lengthSquared() > 1.0E-12D) {
            // Adds 0.04 × strength blocks/tick² along the local down, so strength 1 gives the same
            // per-tick pull as vanilla item gravity (0.04).
            downScene.normalize().mul(0.04D * strength);
            item.setDeltaMovement(item.getDeltaMovement().add(downScene.x, downScene.y, downScene.z));
            item.hurtMarked = true;
        }
        return true;
    }

    /**
     * Sets base gravity for the cube-planet layout in three zones relative to the nearest planet:
     * the core (distance ≤ 26), beyond cube radius 608 (released), and the band between, where
     * direction follows the cube face and strength fades. Falling blocks, entities whose gravity
     * cannot change and held players are skipped.
     */
    private static void applyPlanetGravity(Entity entity) {
        if (entity instanceof FallingBlockEntity) return;
        if (!GravityChangerAPI.canChangeGravity(entity)) return;
        if (entity instanceof ServerPlayer p
                && p.getPersistentData().getBoolean(SURFACE_SPAWN_HOLD)) return;
        if (SpaceFlightGravity.enabledServer(entity)) {
            // Powered flight has no base gravity.
            if (Math.abs(GravityChangerAPI.getBaseGravityStrength(entity)) > 1.0E-6D) GravityChangerAPI.setBaseGravityStrength(entity, 0.0D);
            if (GravityChangerAPI.getBaseGravityDirection(entity) != Direction.DOWN) GravityChangerAPI.setBaseGravityDirection(entity, Direction.DOWN);
            return;
        }
        Vec3 position = entity.position();
        double coreDistance = PhysicalCube.distanceFromCore(position.x, position.y, position.z);
        int planetId = PhysicalCube.nearestPlanet(position.x, position.y, position.z).id();
        Vec3 local = PhysicalCube.localPosition(position.x, position.y, position.z, planetId);
        // In the core, gravity points at the center, rotated by the planet and snapped to a world
        // axis. Strength ramps from 0 at the center to 0.16 at 12 blocks and stays there out to
        // 26; for example, distance 6 gives radial 0.5 and strength 0.08. The exact center uses
        // local down.
        if (coreDistance <= 26.0D) {
            Vec3 inward = local.lengthSqr() < 1.0E-8D ? new Vec3(0.0D, -1.0D, 0.0D)
                    : local.scale(-1.0D / local.length());
            Direction wanted = nearestDirection(PlanetMotion.rotateLocalToWorld(planetId, inward));
            double radial = Math.clamp(coreDistance / 12.0D, 0.0D, 1.0D);
            double strength = 0.16D * radial;
            // Setters run only when the value really changes, so unchanged gravity is not written
            // again every tick.
            if (Math.abs(GravityChangerAPI.getBaseGravityStrength(entity) - strength) > 1.0E-6D) GravityChangerAPI.setBaseGravityStrength(entity, strength);
            if (GravityChangerAPI.getBaseGravityDirection(entity) != wanted) GravityChangerAPI.setBaseGravityDirection(entity, wanted);
            return;
        }
        // Max-axis distance, so equal values trace a cube around the planet rather than a sphere.
        double cubeRadius = Math.max(Math.abs(local.x), Math.max(Math.abs(local.y), Math.abs(local.z)));
        // Beyond this cube radius planet gravity is released.
        double gravityRelease = 608.0D;
        if (cubeRadius > gravityRelease) {
            if (Math.abs(GravityChangerAPI.getBaseGravityStrength(entity)) > 1.0E-6D) GravityChangerAPI.setBaseGravityStrength(entity, 0.0D);
            if (GravityChangerAPI.getBaseGravityDirection(entity) != Direction.DOWN) GravityChangerAPI.setBaseGravityDirection(entity, Direction.DOWN);
            // Non-flying players are pulled by the orbital acceleration instead.
            if (entity instanceof ServerPlayer p && !p.getAbilities().flying) {
                Vec3 acceleration = SceneOrbitalGravity.acceleration(entity.level(), position,
                        entity.getDeltaMovement().scale(20.0D));
                // 0.0025 is 1/20², matching the ×20 tick-to-second scaling of the velocity passed
                // into SceneOrbitalGravity.
                entity.setDeltaMovement(entity.getDeltaMovement().add(acceleration.scale(0.0025D)));
                entity.hurtMarked = true;
            }
            return;
        }
        // Hysteresis: if the current face is TOP with |y| = 300 and the candidate is EAST with |x|
        // = 300.3, the 0.3 gap is under 0.5 and TOP is kept; at |x| = 300.6 gravity switches.
        // Opposite faces share an axis and are never held back.
        PhysicalCube.Face candidate = PhysicalCube.face(position.x, position.y, position.z);
        Direction current = GravityChangerAPI.getBaseGravityDirection(entity);
        PhysicalCube.Face currentFace = faceForGravity(current, planetId);
        if (currentFace != null && currentFace != candidate
                && currentFace.gravity().getAxis() != candidate.gravity().getAxis()
                && axisMagnitude(local, candidate) - axisMagnitude(local, currentFace) < GRAVITY_FACE_HYSTERESIS) {
            candidate = currentFace;
        }
        Vec3 worldGravity = PlanetMotion.rotateLocalToWorld(planetId,
                Vec3.atLowerCornerOf(candidate.gravity().getNormal()));
        Direction wanted = nearestDirection(worldGravity);
        // Strength = body gravity × (192/r)² × smoothstep fade, where fade runs from 1 at r = 448
        // to 0 at r = 608. At r = 384 ratio is 0.5 and fade 1, giving 0.25×; at r = 528 ratio ≈
        // 0.364, t = 80/160 = 0.5 and smoothstep 0.5, giving ≈ 0.066×.
        double ratio = PLANET_RADIUS / Math.max(PLANET_RADIUS, cubeRadius);
        double surfaceEdge = 448.0D;
        double fade = Math.max(0.0D, Math.min(1.0D,
                (gravityRelease - cubeRadius) / Math.max(1.0D, gravityRelease - surfaceEdge)));
        fade = fade * fade * (3.0D - 2.0D * fade);
        // Without a loaded catalog every planet uses surface gravity 1.
        double bodyGravity = UniverseRegistry.catalog() == null ? 1.0D
                : UniverseRegistry.surfaceGravity(planetId);
        double strength = bodyGravity * ratio * ratio * fade;
        // Values below 0.001 become exactly 0, so the tail of the fade leaves no small leftover
        // pull.
        if (strength < 0.001D) strength = 0.0D;
        if (Math.abs(GravityChangerAPI.getBaseGravityStrength(entity) - strength) > 1.0E-6D) GravityChangerAPI.setBaseGravityStrength(entity, strength);
        if (GravityChangerAPI.getBaseGravityDirection(entity) != wanted) GravityChangerAPI.setBaseGravityDirection(entity, wanted);
    }

    /**
     * Absolute local coordinate along the axis the face is normal to, used to compare how far the
     * position reaches toward two faces.
     */
    private static double axisMagnitude(Vec3 position, PhysicalCube.Face face) {
        return switch (face) {
            case TOP, BOTTOM -> Math.abs(position.y);
            case EAST, WEST -> Math.abs(position.x);
            case NORTH, SOUTH -> Math.abs(position.z);
        };
    }

    /**
     * Finds the face whose gravity, rotated by the planet's current rotation, lines up best with
     * the given world direction, recovering the face from a direction that nearestDirection
     * snapped earlier; it never returns null.
     */
    private static PhysicalCube.Face faceForGravity(Direction gravity, int planetId) {
        Vec3 current = Vec3.atLowerCornerOf(gravity.getNormal());
        PhysicalCube.Face best = PhysicalCube.Face.TOP;
        double bestDot = -Double.MAX_VALUE;
        for (PhysicalCube.Face face : PhysicalCube.Face.values()) {
            double dot = PlanetMotion.rotateLocalToWorld(planetId,
                    Vec3.atLowerCornerOf(face.gravity().getNormal())).dot(current);
            if (dot > bestDot) {
                bestDot = dot;
                best = face;
            }
        }
        return best;
    }

    /**
     * Snaps a vector to the axis Direction with the largest dot product; ties keep the earlier
     * entry in values() order, so a zero vector yields DOWN.
     */
    private static Direction nearestDirection(Vec3 vector) {
        Direction best = Direction.DOWN;
        double bestDot = -Double.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            double dot = vector.dot(Vec3.atLowerCornerOf(direction.getNormal()));
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    @SubscribeEvent
    public static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.level().dimension().equals(Level.OVERWORLD)) return;
        if (UniverseTravel.tick(player)) return;
        SpaceData data = SpaceData.load(player);
        var persistent = player.getPersistentData();
        // Spawn hold: WAITING_FOR_TRACKING counts toward a 600-tick timeout, TRACKED counts toward
        // the 12-tick grace, WAITING_FOR_TERRAIN resets grace and teleports back to the
        // provisional spawn, and any other state only resets grace.
        if (persistent.getBoolean(SURFACE_SPAWN_HOLD)) {
            var surfaceState = FaceTileStreamer.holdAtLoadedSurface(player);
            // Disconnect after 600 ticks of waiting for collision tracking.
            int collisionWait = surfaceState == FaceTileStreamer.SpawnSurfaceState.WAITING_FOR_TRACKING
                    ? persistent.getInt("StellarAscentCollisionWait") + 1 : 0;
            persistent.putInt("StellarAscentCollisionWait", collisionWait);
            if (collisionWait >= 600) {
                StellarAscent.LOGGER.error("Spawn collision verification timed out for {}: {}",
                        player.getGameProfile().getName(), FaceTileStreamer.diagnostics());
                player.connection.disconnect(Component.literal("Create: Universe could not verify the planet's spawn collision. You were not released into the void. Please share latest.log; your world was not deleted."));
                return;
            }
            if (surfaceState == FaceTileStreamer.SpawnSurfaceState.TRACKED) {
                int grace = persistent.getInt(SURFACE_SPAWN_GRACE) + 1;
                persistent.putInt(SURFACE_SPAWN_GRACE, grace);
                // Release binds the planet frame before clearing the flags, so the next tick goes
                // straight to the normal path.
                if (grace >= SURFACE_SYNC_GRACE_TICKS) {
                    PlanetPlayerFrame.bind(player);
                    persistent.remove(SURFACE_SPAWN_HOLD);
                    persistent.remove(SURFACE_SPAWN_GRACE);
                    StellarAscent.LOGGER.info("Released {} at synchronized physical planet surface", player.getGameProfile().getName());
                }
            } else if (surfaceState == FaceTileStreamer.SpawnSurfaceState.WAITING_FOR_TERRAIN) {
                persistent.putInt(SURFACE_SPAWN_GRACE, 0);
                holdAtProvisionalSpawn(player);
            } else {
                persistent.putInt(SURFACE_SPAWN_GRACE, 0);
            }
            // Whether or not it was released this tick, the player is frozen: zero base gravity,
            // zero velocity, no fall distance.
            GravityChangerAPI.setBaseGravityStrength(player, 0.0D);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;
            // Still held: keep syncing the waiting position to the client.
            if (persistent.getBoolean(SURFACE_SPAWN_HOLD)) {
                double waitingAltitude = PhysicalCube.altitude(player.getX(), player.getY(), player.getZ());
                SpaceNetwork.sync(player, player.getX(), player.getY(), player.getZ(), player.getX(), player.getZ(), waitingAltitude, false, true,
                        FaceTileStreamer.spawnFace(player).ordinal(), surfaceState == FaceTileStreamer.SpawnSurfaceState.TRACKED);
                return;
            }
        }
        // Within cube radius 608, the same value applyPlanetGravity uses for gravity release, the
        // player is carried with the planet's moving frame.
        double frameRadius = PhysicalCube.cubeDistance(player.getX(), player.getY(), player.getZ());
        boolean insideMovingFrame = frameRadius <= 608.0D;
        PlanetPlayerFrame.tick(player, insideMovingFrame);
        double preliminaryAltitude = PhysicalCube.altitude(player.getX(), player.getY(), player.getZ());
        // Below ATMOSPHERE_START over tiles that are not ready, the player is frozen and synced
        // with inSpace false and the current face as region, until the terrain arrives.
        if (preliminaryAltitude < ATMOSPHERE_START && !FaceTileStreamer.readyAt(player.blockPosition())) {
            GravityChangerAPI.setBaseGravityStrength(player, 0.0D);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;
            PhysicalCube.Face waitingFace = PhysicalCube.face(player.getX(), player.getY(), player.getZ());
            SpaceNetwork.sync(player, player.getX(), player.getY(), player.getZ(), player.getX(), player.getZ(), preliminaryAltitude, false, true, waitingFace.ordinal(), false);
            return;
        }
        Vec3 position = player.position();
        Vec3 local = PhysicalCube.localPosition(position.x, position.y, position.z);
        double altitude = PhysicalCube.altitude(position.x, position.y, position.z);
        double coreDistance = local.length();
        // Uses the same 26 and 608 thresholds as applyPlanetGravity, so flight is granted where
        // gravity is either core-weak or released.
        boolean inCore = coreDistance <= 26.0D;
        boolean inSpace = PhysicalCube.cubeDistance(position.x, position.y, position.z) > 608.0D;
        PhysicalCube.Face face = PhysicalCube.face(position.x, position.y, position.z);
        // Particles mark the gap between the core and the cube.
        double cubeRadius = PhysicalCube.cubeDistance(position.x, position.y, position.z);
        // Portal particles every 6 ticks; since 24 is a multiple of 6, an end rod is added on
        // every fourth of those.
        boolean inCoreGap = cubeRadius < 64.0D && coreDistance > 18.0D;
        if (inCoreGap && player.tickCount % 6 == 0) {
            player.serverLevel().sendParticles(ParticleTypes.PORTAL, position.x, position.y, position.z, 2, 4.0D, 4.0D, 4.0D, 0.015D);
            if (player.tickCount % 24 == 0) {
                player.serverLevel().sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z, 1, 5.0D, 5.0D, 5.0D, 0.006D);
            }
        }
        if (inCore || inSpace) {
            ensureFlight(player, data);
        } else {
            revokeGrantedFlight(player, data);
        }
        // Creative players with space flight enabled are put back into flight on any tick where
        // mayfly or flying is off.
        if (data.spaceFlyEnabled && player.isCreative() && (!player.getAbilities().mayfly || !player.getAbilities().flying)) {
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }
        player.fallDistance = 0.0F;
        data.inCore = inCore;
        data.inSpace = inSpace;
        data.x = position.x;
        data.y = position.y;
        data.z = position.z;
        data.originX = player.getX();
        data.originZ = player.getZ();
        data.lastPhysicalX = player.getX();
        data.lastPhysicalY = player.getY();
        data.lastPhysicalZ = player.getZ();
        data.save(player);
        // Region 6 marks the core, one past the six face ordinals 0–5.
        int clientRegion = inCore ? 6 : face.ordinal();
        // Position is synced on even ticks only, so every other tick.
        if ((player.tickCount & 1) == 0) {
            SpaceNetwork.sync(player, position.x, position.y, position.z, player.getX(), player.getZ(), altitude, inSpace, true, clientRegion, true);
        }
    }

    /**
     * grantedFlight records that this code switched on mayfly, so revokeGrantedFlight takes away
     * only flight it granted; players who already had mayfly are not marked.
     */
    private static void ensureFlight(ServerPlayer player, SpaceData data) {
        if (!player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            data.grantedFlight = true;
            player.onUpdateAbilities();
        }
    }

    /**
     * Creative and spectator players keep their flight; the flag is cleared either way, so a later
     * exit does not revoke flight this code did not grant.
     */
    private static void revokeGrantedFlight(ServerPlayer player, SpaceData data) {
        if (data.grantedFlight && !player.isCreative() && !player.isSpectator()) {
            player.getAbilities().flying = false;
            player.getAbilities().mayfly = false;
            player.onUpdateAbilities();
        }
        data.grantedFlight = false;
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.level().dimension().equals(Level.OVERWORLD)) return;
        SpaceNetwork.syncFlight(player, true);
        if (HugeWorldRuntime.enabled(player)) {
            UniverseSavedData.get(player.serverLevel()).firstSpawn(player.serverLevel().getGameTime());
            HugeWorldRuntime.login(player);
            return;
        }
        if (UniverseRegistry.catalog() != null) {
            if (UniverseTravel.transit(player)) return;
            UniverseRegistry.Entry entry = UniverseRegistry.entry(UniverseTravel.planet(player));
            if (!ImpactRuntime.alive(entry.system(), entry.body())) { UniverseTravel.evacuateDestroyed(player); return; }
            if (UniverseTravel.planet(player) != 0) {
                PlanetSubLevels.activate(player.serverLevel(), UniverseTravel.planet(player));
                moveToPlanetSpawn(player);
            }
            UniverseService.send(player);
        }
        // Players near the bottom of the world are moved back to the planet spawn.
        if (player.getY() <= player.serverLevel().getMinBuildHeight() + 16.0D) moveToPlanetSpawn(player);
        // Gravity is applied at once on login, ahead of the first entity tick.
        applyPlanetGravity(player);
    }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.level().dimension().equals(Level.OVERWORLD)) return;
        if (HugeWorldRuntime.enabled(player)) {
            if (ShipBeds.respawn(player)) return;
            UniverseTravel.respawn(player);
            if (!UniverseTravel.transit(player)) HugeWorldRuntime.spawn(player, UniverseTravel.planet(player));
            return;
        }
        UniverseTravel.respawn(player);
        if (UniverseTravel.transit(player)) return;
        moveToPlanetSpawn(player);
        applyPlanetGravity(player);
    }

    /**
     * The hold flag is set before the teleport, so the first playerTick afterwards already sees
     * the player held.
     */
    private static void moveToPlanetSpawn(ServerPlayer player) {
        beginSurfaceSpawnHold(player);
        holdAtProvisionalSpawn(player);
    }

    /**
     * Public so other code can start the hold; it resets the collision-wait counter, the frame
     * binding and the grace count along with setting the flag.
     */
    public static void beginSurfaceSpawnHold(ServerPlayer player) {
        // Drop any earlier spawn acknowledgement before starting a new hold.
        FaceTileStreamer.clearSpawnAcknowledgement(player);
        player.getPersistentData().remove("StellarAscentCollisionWait");
        PlanetPlayerFrame.forget(player);
        player.getPersistentData().putBoolean(SURFACE_SPAWN_HOLD, true);
        player.getPersistentData().putInt(SURFACE_SPAWN_GRACE, 0);
    }

    /**
     * Teleports to local (0.5, 452, 0.5) on the player's planet, turned into world coordinates by
     * PlanetMotion at its current rotation, and stops all motion.
     */
    private static void holdAtProvisionalSpawn(ServerPlayer player) {
        Vec3 spawn = PlanetMotion.localToWorld(UniverseTravel.planet(player),
                new Vec3(0.5D, 452.0D, 0.5D));
        TravelTeleport.move(player, spawn.x, spawn.y, spawn.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        var old = event.getOriginal().getPersistentData().getCompound("StellarAscentSpace");
        if (!old.isEmpty()) event.getEntity().getPersistentData().put("StellarAscentSpace", old.copy());
        var travel = event.getOriginal().getPersistentData().getCompound("StellarAscentUniverseTravel");
        event.getEntity().getPersistentData().put("StellarAscentUniverseTravel", travel.copy());
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlanetPlayerFrame.forget(player);
            UniverseTravel.forget(player);
        }
    }
}
