/*
 * Tracks loaded thruster block entities, rolls random failures for controller thrusters while
 * their ship is above the atmosphere edge, and runs timed spanner repairs. tick adds each entity
 * to a shared set. On the server it advances any repair job held in the repairs map, and on the
 * engine's own second it rolls a failure through inSpace and ResearchEngines. damage sets the
 * controller's fault and sends a strike packet to nearby players. repair opens a job that tick
 * then checks for player, spanner and reach, while server events prune or clear the shared
 * collections and an operator command breaks an engine on the nearest ship.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.OperatorCommands;
import com.obrolio.stellarascent.network.ThrusterStrikePacket;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;
import com.obrolio.stellarascent.world.research.ResearchEngines;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class ThrusterFailures {

    /**
     * Resolves a multiblock thruster part to its controller: regular and creative thrusters ask
     * for their controller and fall back to the part itself when there is none, and any other
     * thruster is returned as is. The casts through Object let the compiler accept a test and
     * conversion between types it treats as unrelated.
     */
    public static AbstractThrusterBlockEntity controller(AbstractThrusterBlockEntity be) {
        if (be instanceof ThrusterBlockEntity thruster) {
            ThrusterBlockEntity controller = thruster.getControllerBE();
            return controller == null ? be : controller;
        }
        if (((Object) be) instanceof CreativeThrusterBlockEntity creative) {
            CreativeThrusterBlockEntity controller = creative.getControllerBE();
            return controller == null ? be : (AbstractThrusterBlockEntity) (Object) controller;
        }
        return be;
    }

    /**
     * Gives null when the block at pos holds no thruster, otherwise that thruster's controller.
     */
    public static AbstractThrusterBlockEntity at(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof AbstractThrusterBlockEntity be ? controller(be) : null;
    }

    /**
     * Fault state is read from the controller, cast to ThrusterDamage, so every part of one
     * multiblock reports the same fault.
     */
    public static ThrusterFault fault(AbstractThrusterBlockEntity be) {
        return ((ThrusterDamage) controller(be)).stellar$fault();
    }

    public static boolean broken(AbstractThrusterBlockEntity be) {
        return fault(be).broken();
    }

    /**
     * Filled by tick before its side check, so client-side copies land here too; clean and stop
     * prune it.
     */
    private static final Set<AbstractThrusterBlockEntity> engines = ConcurrentHashMap.newKeySet();

    public static Collection<AbstractThrusterBlockEntity> loaded() {
        return engines;
    }

    /**
     * The touch position is the block the player clicked, and every later reach check measures
     * against it.
     */
    private record Repair(UUID player, BlockPos touch) {}

    /**
     * Active repair jobs; repair adds an entry, and tick or clean remove it when the job ends, is
     * cancelled or goes stale.
     */
    private static final Map<AbstractThrusterBlockEntity, Repair> repairs = new HashMap<>();

    public static void tick(AbstractThrusterBlockEntity be) {
        Level level = be.getLevel();
        if (level == null || be.isRemoved()) return;
        engines.add(be);
        // Only server-side controllers go past here, so parts and client copies are registered but
        // never repair or fail.
        if (level.isClientSide || !be.isController()) return;

        ThrusterFault f = fault(be);
        long now = level.getGameTime();
        // A non-negative start means a repair is running; with no job record, player stays null
        // and the repair is cancelled on this tick.
        if (f.repairStart() >= 0L) {
            Repair job = repairs.get(be);
            ServerPlayer player = job == null ? null : ((ServerLevel) level).getServer().getPlayerList().getPlayer(job.player);
            SubLevel body = Sable.HELPER.getContaining(level, be.getBlockPos());
            // Reach allows 0.5 blocks of slack, checked by CabinInteraction on a ship or by
            // squared eye distance otherwise: with an interaction range of 4.5 the limit is 5.0
            // squared, 25.
            boolean valid = player != null && player.isAlive() && player.level() == level &&
                    (player.getMainHandItem().is(ModItems.SPANNER.get()) || player.getOffhandItem().is(ModItems.SPANNER.get())) &&
                    (body != null
                            ? CabinInteraction.canReach(player, body, job.touch, 0.5)
                            : player.getEyePosition().distanceToSqr(Vec3.atCenterOf(job.touch)) <= Math.pow(player.blockInteractionRange() + 0.5, 2.0));
            // Any failed condition cancels the job and clears its start. A valid job completes on
            // the first tick at least REPAIR_TICKS after its start; before that the player swings
            // the spanner hand whenever the elapsed ticks are a multiple of 8, for example at 0, 8
            // and on to 56 for a 60-tick repair.
            if (!valid) { f.cancel(); repairs.remove(be); changed(be); }
            else if (f.finish(now)) {
                // Records a research event for the repairer before the job is dropped and the
                // change is flagged.
                ResearchService.event(player, "repair", "once");
                repairs.remove(be); changed(be);
                player.displayClientMessage(Component.translatable("message.stellarascent.thruster_repaired"), true);
                player.playNotifySound(SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.45f, 1.7f);
            } else if ((now - f.repairStart()) % 8 == 0)
                player.swing(player.getMainHandItem().is(ModItems.SPANNER.get()) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
        }
        // Each engine rolls for failure once per second, staggered by position.
        if (((now % 20L) != Math.floorMod(be.getBlockPos().hashCode(), 20)) || f.broken()) return;

        // Reached at most once per 20 ticks, and only for healthy engines. Only thrusters inside a
        // server sub-level can fail. The draw is divided by the research value before comparison,
        // so the chance per roll is that value times FAILURE_PER_SECOND, capped at 1: a value of
        // 1.0 gives 1 in 18000, a value of 0 disables failure.
        SubLevel body = Sable.HELPER.getContaining(level, be.getBlockPos());
        double chance = ResearchEngines.failure(be);
        if (chance > 0.0 && body instanceof ServerSubLevel ship && inSpace(ship) &&
                ThrusterFault.hits(true, level.random.nextDouble() / chance)) damage(be);
    }

    /**
     * The inSpace answer for one game tick.
     */
    private record Exposure(long tick, boolean space) {}

    /**
     * Weak keys keep this cache from holding a ship reachable on its own; stop also clears it.
     */
    private static final Map<ServerSubLevel, Exposure> exposure = new WeakHashMap<>();

    /**
     * Decides whether the ship's centre of mass lies above the atmosphere edge of the body its
     * surface frame belongs to. Removed or protected ships, and ships without a frame, count as
     * not in space. The result is cached per game tick, so many engines on one ship share a single
     * computation.
     */
    public static boolean inSpace(ServerSubLevel craft) {
        if (craft.isRemoved() || CelestialProtection.protectedBody(craft)) return false;
        long now = craft.getLevel().getGameTime();
        Exposure old = exposure.get(craft);
        if (old != null && now == old.tick) return old.space;

        HugeSurfaceFrame frame = SpaceNavigation.frame(craft);
        boolean space = false;
        if (frame != null) {
            // The centre of mass goes through the logical pose into scene space, then into body
            // space, where the surface gives its height.
            Vector3d point = craft.logicalPose().transformPosition(new Vector3d(craft.getMassTracker().getCenterOfMass()));
            double height = frame.patch().surface().fromBody(frame.sceneToBody(point)).height();
            UniverseRegistry.Entry entry = UniverseRegistry.entry((int) frame.patch().surface().body());
            UniverseCatalog.BodySpec spec = entry.spec();
            // Airless bodies use a 512-block edge; otherwise the atmosphere's outer altitude from
            // environment, gravity, temperature and patch size is used, never below 512, so an
            // atmosphere ending at 300 still yields 512.
            double edge = PlanetEnvironment.of(spec).airless() ? 512.0 : Math.max(512.0,
                    AtmosphereModel.outerAltitude(PlanetEnvironment.of(spec), StellarClimate.gravity(spec),
                            StellarClimate.temperature(UniverseSavedData.get(craft.getLevel()), entry),
                            frame.patch().surface().halfExtent()));
            space = height > edge;
        }
        exposure.put(craft, new Exposure(now, space));
        return space;
    }

    /**
     * Flags the fault change through ThrusterDamage and marks the block entity changed so it is
     * saved.
     */
    private static void changed(AbstractThrusterBlockEntity be) {
        ((ThrusterDamage) be).stellar$damageChanged();
        be.setChanged();
    }

    /**
     * Breaks the controller of raw. It returns false on the client or when the engine was already
     * broken, so a second call sends nothing. On success a packet with the ship id, position and a
     * random int goes to each player within 192 blocks, as judged by nearby.
     */
    public static boolean damage(AbstractThrusterBlockEntity raw) {
        AbstractThrusterBlockEntity be = controller(raw);
        if (!(be.getLevel() instanceof ServerLevel level) || !fault(be).breakDown()) return false;
        changed(be);

        SubLevel body = Sable.HELPER.getContaining(level, be.getBlockPos());
        ThrusterStrikePacket packet = new ThrusterStrikePacket(body == null ? new UUID(0L, 0L) : body.getUniqueId(), be.getBlockPos(), level.random.nextInt());
        for (ServerPlayer player : level.players())
            if (nearby(player, body, be.getBlockPos(), 192.0))
                PacketDistributor.sendToPlayer(player, packet);
        return true;
    }

    /**
     * Players in a huge-world frame other than the ship's tagged window are skipped. Distance is
     * measured in the ship's local space, from the cabin view's eye when the player views from
     * that ship, else from the eye mapped by HandPush.local, and must be strictly below the
     * radius.
     */
    private static boolean nearby(ServerPlayer p, SubLevel body, BlockPos at, double radius) {
        if (body instanceof ServerSubLevel ship) {
            CompoundTag tag = ship.getUserDataTag();
            UUID window = HugeWorldRuntime.frameId(p);
            if (tag != null && tag.hasUUID("StellarHugeShipWindow") && window != null && !window.equals(tag.getUUID("StellarHugeShipWindow"))) return false;
        }
        CabinInteraction.View view = CabinInteraction.view(p);
        Vec3 eye = view != null && view.ship() == body ? view.eye() : HandPush.local(body, p.getEyePosition());
        return eye.distanceToSqr(Vec3.atCenterOf(at)) < radius * radius;
    }

    /**
     * Healthy thrusters answer with a message, and an out-of-reach touch does nothing. begin
     * refuses while a repair runs, so repeating the interaction during a job neither restarts the
     * timer nor replaces the recorded player.
     */
    public static void repair(Player raw, AbstractThrusterBlockEntity be, BlockPos touch) {
        if (!(raw instanceof ServerPlayer p)) return;
        ThrusterFault f = fault(be);
        if (!f.broken()) { p.displayClientMessage(Component.translatable("message.stellarascent.thruster_healthy"), true); return; }
        SubLevel body = Sable.HELPER.getContaining(p.level(), touch);
        boolean reach = body != null ? CabinInteraction.canReach(p, body, touch, 0.5) : p.getEyePosition().distanceToSqr(Vec3.atCenterOf(touch)) <= Math.pow(p.blockInteractionRange() + 0.5, 2.0);
        if (!reach) return;
        if (f.begin(p.level().getGameTime())) {
            ResearchService.watch(be, p);
            repairs.put(be, new Repair(p.getUUID(), touch.immutable()));
            changed(be);
            p.displayClientMessage(Component.translatable("message.stellarascent.thruster_repairing"), true);
        }
    }

    /**
     * Picks the live, unprotected ship with the smallest squared distance from the player's local
     * eye to its plot's bounding box. A player in a huge-world frame only considers ships tagged
     * with the same window, and the result is null when there is no container or no candidate.
     */
    public static ServerSubLevel nearest(ServerPlayer player) {
        SubLevelContainer c = SubLevelContainer.getContainer(player.level());
        if (c == null) return null;
        UUID window = HugeWorldRuntime.frameId(player);
        ServerSubLevel best = null; double distance = Double.POSITIVE_INFINITY;
        for (SubLevel sub : c.getAllSubLevels()) {
            if (!(sub instanceof ServerSubLevel ship) || ship.isRemoved() || CelestialProtection.protectedBody(ship)) continue;
            CompoundTag tag = ship.getUserDataTag();
            if (window != null && (tag == null || !tag.hasUUID("StellarHugeShipWindow") || !window.equals(tag.getUUID("StellarHugeShipWindow")))) continue;
            CabinInteraction.View view = CabinInteraction.view(player);
            Vec3 local = view != null && view.ship() == ship ? view.eye() : HandPush.local(ship, player.getEyePosition());
            AABB box = ship.getPlot().getBoundingBox().toAABB();
            double d = box.distanceToSqr(local);
            if (d < distance) { distance = d; best = ship; }
        }
        return best;
    }

    /**
     * Picks a random healthy, loaded controller on the nearest ship or any sub-level chained to it
     * and breaks it. The 1 or 0 it returns is the command's result count.
     */
    public static int breakNearest(ServerPlayer player) {
        ServerSubLevel ship = nearest(player);
        if (ship == null) return 0;
        ArrayList<AbstractThrusterBlockEntity> candidates = new ArrayList<>();
        Collection<SubLevel> chain = SubLevelHelper.getConnectedChain(ship);
        for (AbstractThrusterBlockEntity be : engines)
            if (!be.isRemoved() && be.getLevel() == player.level() && be.isController() && !broken(be) &&
                    (Sable.HELPER.getContaining(player.level(), be.getBlockPos()) == ship ||
                            chain.contains(Sable.HELPER.getContaining(player.level(), be.getBlockPos())))) candidates.add(be);
        if (candidates.isEmpty()) return 0;
        return damage(candidates.get(player.getRandom().nextInt(candidates.size()))) ? 1 : 0;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // Registers "stellarthruster break" for permission level 2 and reports failure when
        // nothing broke.
        e.getDispatcher().register(OperatorCommands.literal("stellarthruster").requires(c -> c.hasPermission(2)).then(OperatorCommands.literal("break").executes(c -> {
            int result = breakNearest(c.getSource().getPlayerOrException());
            if (result == 0) c.getSource().sendFailure(Component.translatable("message.stellarascent.thruster_none"));
            else c.getSource().sendSuccess(() -> Component.translatable("message.stellarascent.thruster_broken"), true);
            return result;
        })));
    }

    @SubscribeEvent
    public static void clean(ServerTickEvent.Post e) {
        // Runs every 20 server ticks. Drops entities without a level and removed server-side ones,
        // while removed client copies stay until their level is gone; also drops jobs whose entity
        // was removed or whose fault has no repair running.
        if (e.getServer().getTickCount() % 20 != 0) return;
        engines.removeIf(be -> be.getLevel() == null || !be.getLevel().isClientSide && be.isRemoved());
        repairs.keySet().removeIf(be -> be.isRemoved() || fault(be).repairStart() < 0L);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Drops every server-side and level-less entry, leaving client-side ones in place.
        engines.removeIf(be -> be.getLevel() == null || !be.getLevel().isClientSide);
        repairs.clear();
        exposure.clear();
    }

    private ThrusterFailures() {}
}
