/*
 * Runs a server-side stress test driven only by tick events, and only when the enabling property
 * is set. On the first post-tick it creates a fake creative player and spawns it on a disposable
 * planet through HugeWorldRuntime. Each tick it acknowledges that player's validation frames until
 * a validation body exists. After 40 ticks with a body, the active counter schedules every phase:
 * a JFR recording, a collision-parity check, building ships up to 8, 16 and 24, hull edits,
 * machinery toggles, copy, impact and explosion probes, and velocity checks. It ends by removing
 * every body and cargo entity and checking for leaks. All state sits in static fields shared by
 * both handlers and the helpers, and the finish path or any caught failure halts the server.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFrameAckPacket;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.world.CameraMonitorBlockEntity;
import com.obrolio.stellarascent.world.CreativeEnergyBlock;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.WirelessCameraBlockEntity;
import com.obrolio.stellarascent.world.library.ContraptionCopies;
import com.obrolio.stellarascent.world.oxygen.GasMachine;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import jdk.jfr.Recording;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Disposable-only dense interaction proof with a 480-second guard and an explicit halt.
 * Disabled unless the stellarascent.interactionStressValidation property is true.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class InteractionStressValidation {
    /**
     * Read once at class load; while false, both tick handlers return at once and nothing is
     * built.
     */
    private static final boolean ENABLED = Boolean.getBoolean("stellarascent.interactionStressValidation");
    // The default is the short gate; longer runs are clamped to a fixed upper bound.
    private static final int END = Math.clamp(Integer.getInteger("stellarascent.stressTicks", 1_010), 1_010, 20_000);
    /**
     * body is the ship sub-level and base is the plot-local corner of its 7x6x7 hull. camera is
     * the endpoint UUID that teardown checks is gone, and bearing is the roof bearing position.
     */
    private record Craft(ServerSubLevel body, BlockPos base, UUID camera, BlockPos bearing) { }
    /**
     * Grows by exactly one craft per build tick through create; its size is both the next craft
     * index and the count compared with the desired fleet size.
     */
    private static final List<Craft> crafts = new ArrayList<>();
    /**
     * Holds bodies that appear when a bearing assembles; create requires this list to stay the
     * same length as crafts.
     */
    private static final List<ServerSubLevel> children = new ArrayList<>();
    /**
     * Every body pasted by the copy and impact phases, kept so cleanup can remove them.
     */
    private static final List<ServerSubLevel> copied = new ArrayList<>();
    /**
     * Six entities per craft (five items and one pig), so 144 once all 24 ships exist; checked for
     * ticking and discarded near the end.
     */
    private static final List<Entity> cargo = new ArrayList<>();
    /**
     * Whole-tick durations in milliseconds, recorded only on ticks that build no ship, then sorted
     * at the end for mean and percentiles.
     */
    private static final List<Double> timings = new ArrayList<>();
    /**
     * ticks counts post-ticks that have a validation body; active counts those past the 40-tick
     * warmup and keys every phase below; edits and explosions are totals for the logs.
     */
    private static ServerPlayer player; private static int ticks; private static int active; private static int edits; private static int explosions;
    /**
     * started of zero marks that setup has not run yet. finished stops both handlers. cleaned
     * stops the edit and velocity phases once bodies are removed, since those phases throw on
     * removed bodies.
     */
    private static int baselineCameras; private static long started; private static long tickStarted; private static boolean finished; private static boolean cleaned;
    /**
     * Started on the first active tick and dumped to disk only on the passing path.
     */
    private static Recording recording;
    /**
     * closestImpact starts at infinity so the first sampled separation always becomes the minimum.
     */
    private static ServerSubLevel impactA; private static ServerSubLevel impactB; private static Vector3d impactAxis; private static double closestImpact = Double.POSITIVE_INFINITY;

    /**
     * Stamps the start of each server tick; after subtracts it, so each timing covers the whole
     * tick and not just this handler.
     */
    @SubscribeEvent public static void before(final ServerTickEvent.Pre event) { if (ENABLED && !finished) tickStarted = System.nanoTime(); }
    /**
     * Drives every phase; each branch is keyed to an exact active value, so changing the build
     * schedule shifts which ships exist when later checks run.
     */
    @SubscribeEvent public static void after(final ServerTickEvent.Post event) {
        // Everything is placed in the overworld; if it is missing, this tick is skipped without
        // counting.
        if (!ENABLED || finished) return; final MinecraftServer server = event.getServer(); final ServerLevel level = server.overworld();
        if (level == null) return;
        // Any Throwable other than a VirtualMachineError is logged, marks the run finished and
        // halts the server, so one failed check ends the run instead of repeating each tick.
        try {
            // The fake player is created once, and started is set in the same step so the
            // 480-second guard counts from setup.
            if (started == 0L) { started = System.nanoTime(); player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "InteractionStress"));
                // The anonymous listener drops every outgoing packet and reports no channels, so
                // traffic addressed to the fake player goes nowhere.
                player.connection = new ServerGamePacketListenerImpl(server, new Connection(PacketFlow.SERVERBOUND), player, CommonListenerCookie.createInitial(player.getGameProfile(), false)) { @Override public void send(final Packet<?> packet) { } public void send(final Packet<?> packet, final PacketSendListener listener) { } public boolean hasChannel(final ResourceLocation id) { return false; } };
                // The camera baseline is taken after the player spawns but before any ship exists,
                // so the final comparison isolates the ships' cameras.
                player.setGameMode(GameType.CREATIVE); player.setPos(0.5, 512.0, 0.5); level.addNewPlayer(player); HugeWorldRuntime.spawn(player, 0); baselineCameras = WirelessCameraBlockEntity.loadedAll().size();
                StellarAscent.LOGGER.info("INTERACTION STRESS START: disposable planet; 24 ships, 24 attached bearing bodies, 144 cargo/mobs, kinetic machinery, cameras, oxygen, fluid ticks, hull edits and explosions"); }
            // 480_000_000_000 nanoseconds is 480 seconds of wall time since setup.
            if (System.nanoTime() - started > 480_000_000_000L) throw new IllegalStateException("Stress timeout: active=" + active + " crafts=" + crafts.size());
            // The fake player is advanced by hand: its tickCount and the runtime's per-player tick
            // both move here every server tick.
            player.tickCount++; HugeWorldRuntime.playerTick(player); HugeFramePacket prepare = HugeWorldRuntime.validationPreparation(player);
            // A pending preparation frame is answered at once by echoing its session, sequence and
            // body back as the acknowledgement a client would send.
            if (prepare != null) HugeWorldRuntime.acknowledge(player, new HugeFrameAckPacket(prepare.session(), prepare.sequence(), prepare.body()));
            // No phase runs until a validation body exists, and then 39 more ticks pass: the 40th
            // tick with a body is the first active tick.
            if (HugeWorldRuntime.validationBody(player) == null) return; ticks++; if (ticks < 40) return; active++;
            // JFR samples execution every 10 ms and records GC and CPU load; collision parity runs
            // once here, before any ship is built.
            if (active == 1) { recording = new Recording(); recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(10)); recording.enable("jdk.GarbageCollection"); recording.enable("jdk.CPULoad"); recording.start(); collisionParity(level); }

            // Active 1–199 wants 8 ships, 200–399 wants 16, and 400 onward wants 24. A build tick
            // creates one ship and returns, so ships 0–7 appear on active 1–8, 8–15 on 200–207 and
            // 16–23 on 400–407. Other phases that fall on those ticks, such as the edit at active
            // 5, are skipped.
            int desired = active < 200 ? 8 : active < 400 ? 16 : 24; if (crafts.size() < desired) { create(level, crafts.size()); return; }
            // Reached only on non-building ticks, so ship construction cost never enters the
            // percentiles.
            timings.add((System.nanoTime() - tickStarted) / 1_000_000.0);
            // At 350 there are 16 ships; the first one is copied while its machinery and wires are
            // live.
            if (active == 350) {
                ServerSubLevel source = crafts.get(0).body; CompoundTag data = ContraptionCopies.capture(level, source, "Stress copied assembly"); HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
                // The target is 65 blocks along x and z and 90 blocks up from the player's source
                // block in planet space, converted to scene coordinates.
                Vector3d target = h.frame().bodyToScene(h.bodyPoint(h.source(player.position()).offset(65, 90, 65)));
                copied.addAll(ContraptionCopies.paste(player, data, new ContraptionCopies.Placement(target, new Quaterniond(h.scene().body().logicalPose().orientation()))));
                // The capture includes the ship and its bearing child, so a correct paste returns
                // exactly two bodies.
                if (copied.size() != 2) throw new IllegalStateException("Stress copy lost bearing child");
                // The anchor is the base-centre of the source plot bounds, moved into the world.
                // For example, minX 4 and maxX 10 give (4+10+1)*0.5 = 7.5, the middle of the seven
                // columns.
                BoundingBox3ic bounds = source.getPlot().getBoundingBox(); Vector3d anchor = source.logicalPose().transformPosition(new Vector3d((bounds.minX()+bounds.maxX()+1)*0.5, bounds.minY(), (bounds.minZ()+bounds.maxZ()+1)*0.5));
                // The total body count before the overlapping attempts; it must be unchanged after
                // each one.
                int count = SubLevelContainer.getContainer(level).getAllSubLevels().size();
                // Each of 20 pastes lands directly on the source ship. Every one must throw
                // IllegalArgumentException, and the body count must not grow. A paste that
                // succeeds, or one that throws but leaves bodies behind, fails the run.
                for (int i = 0; i < 20; i++) { boolean rejected=false; try { ContraptionCopies.paste(player, data, new ContraptionCopies.Placement(anchor, new Quaterniond(source.logicalPose().orientation()))); } catch (IllegalArgumentException expected) { rejected=true; } if (!rejected || SubLevelContainer.getContainer(level).getAllSubLevels().size() != count) throw new IllegalStateException("Rejected overlapping copy leaked bodies"); }
                StellarAscent.LOGGER.info("INTERACTION COPY PASSED: live machinery and wires copied with bearing child; 20 overlapping placements refused without leaking bodies");
            }
            // Every fifth active tick until cleanup, each ship must still exist. The wall block at
            // base+(3,3,0) switches to glass on multiples of 10 and iron otherwise. Vent speed is
            // +64 for the first 80 ticks of each 160-tick cycle and -64 after, so active 85 gives
            // 85%160=85, which means -64.
            if (active % 5 == 0 && !cleaned) { for (Craft craft : crafts) { if (craft.body.isRemoved()) throw new IllegalStateException("Unexploded stress craft disappeared"); BlockPos at=craft.base.offset(3,3,0); level.setBlock(at,(active%10==0?Blocks.GLASS:Blocks.IRON_BLOCK).defaultBlockState(),3); edits++; GasMachine vent=(GasMachine)level.getBlockEntity(craft.base.offset(0,2,3)); if (vent!=null) vent.setSpeed(active%160<80?64.0f:-64.0f);
                    // The motor follows the same 160-tick cycle at ±32, and
                    // updateGeneratedRotation pushes the new speed into the shaft it drives.
                    BlockEntity motor=level.getBlockEntity(craft.base.offset(1,1,1)); if (motor instanceof CreativeMotorBlockEntity m){ m.generatedSpeed.setValue(active%160<80?32:-32); m.updateGeneratedRotation(); } } }
            // Blasts happen at 600, 700 and 800, then at multiples of 300 above 800 and below
            // END-160. With the default END of 1010, the limit is 850, so only three blasts occur.
            if (active == 600 || active == 700 || active == 800 || (active>800 && active<END-160 && active%300==0)) {
                // The target craft index is (active-600)/100 modulo the fleet: 600→0, 700→1,
                // 800→2, 900→3, 1200→6. Each blast is centred on the same wall block that the
                // edits toggle.
                Craft c = crafts.get(((active-600)/100)%crafts.size()); Vec3 point=c.body.logicalPose().transformPosition(Vec3.atCenterOf(c.base.offset(3,3,0))); level.explode(null,point.x,point.y,point.z,1.5f,Level.ExplosionInteraction.TNT); explosions++; }
            if (active == 500) {
                // By 500 all 24 ships exist; each shaft at (2,1,1) must turn and each camera must
                // report power from the wired energy source.
                for (Craft c : crafts) { KineticBlockEntity shaft=(KineticBlockEntity)level.getBlockEntity(c.base.offset(2,1,1)); if (shaft==null||shaft.getSpeed()==0) throw new IllegalStateException("Stress shaft was not driven"); WirelessCameraBlockEntity camera=(WirelessCameraBlockEntity)level.getBlockEntity(c.base.offset(4,1,1)); if (camera==null||!camera.powered()) throw new IllegalStateException("Stress camera had no real wire power"); }
                StellarAscent.LOGGER.info("INTERACTION MACHINERY PASSED: all 24 live shafts driven; 24 cameras have real copper wire power");
            }
            // Runs only when stressTicks is raised above the default, so the short gate never
            // performs the impact test.
            if (END > 1_010 && active == 550) {
                // The impact axis is the planet body's local x direction expressed in scene space,
                // and both pastes share that orientation.
                HugeWorldRuntime.Habitat h=HugeWorldRuntime.habitat(player); BlockPos source=h.source(player.position()); CompoundTag data=ContraptionCopies.capture(level,crafts.get(0).body,"Stress impact assembly"); Quaterniond orientation=new Quaterniond(h.scene().body().logicalPose().orientation()); impactAxis=orientation.transform(new Vector3d(1,0,0));
                // The two copies sit 25 blocks apart in planet x, 100 up and 160 forward. Each
                // part's velocity is set to exactly ±12 along the axis by adding the difference
                // from its current velocity, for a 24 blocks/s closing speed. The first body of
                // each paste is tracked.
                for (int side=0;side<2;side++){ Vector3d target=h.frame().bodyToScene(h.bodyPoint(source.offset(-40+side*25,100,160))); List<ServerSubLevel> parts=ContraptionCopies.paste(player,data,new ContraptionCopies.Placement(target,new Quaterniond(orientation))); if(side==0)impactA=parts.get(0);else impactB=parts.get(0); copied.addAll(parts); for(ServerSubLevel part:parts){SubLevelContainer.getContainer(level).addForceLoadTicket(part,SubLevelLoadingTicketType.COMMAND_FORCED,Unit.INSTANCE); RigidBodyHandle handle=RigidBodyHandle.of(part); handle.addLinearAndAngularVelocity(new Vector3d(impactAxis).mul(side==0?12.0:-12.0).sub(handle.getLinearVelocity(new Vector3d())),new Vector3d()); } }
                // Uses the second ship, which by active 550 exists on every run that reaches this
                // branch.
                highSpeedItem(level,crafts.get(1));
            }
            // Samples the pair on 41 ticks, active 550 through 590 inclusive.
            if (impactA != null && active >= 550 && active <= 590) {
                // Signed separation of B from A along the axis; a value of zero or less means the
                // bodies crossed instead of colliding.
                double separation=new Vector3d(impactB.logicalPose().position()).sub(impactA.logicalPose().position()).dot(impactAxis); closestImpact=Math.min(closestImpact,separation); if(separation<=0.0) throw new IllegalStateException("Opposing contraptions passed through each other");
                // At 590 the pair must have come within 24 blocks and the closing speed must have
                // dropped to 8 or less from the initial 24; otherwise no contact is assumed.
                if(active==590){double closing=RigidBodyHandle.of(impactA).getLinearVelocity(new Vector3d()).sub(RigidBodyHandle.of(impactB).getLinearVelocity(new Vector3d())).dot(impactAxis); if(closestImpact>=24.0||closing>8.0) throw new IllegalStateException("Opposing assemblies did not make physical contact: closest="+closestImpact+" closing="+closing); StellarAscent.LOGGER.info("INTERACTION IMPACT PASSED: opposing wired, rotating two-body assemblies; minimum separation={} final closing speed={} (initial 24 blocks/s)",closestImpact,closing);}
            }

            // Every 100 active ticks until cleanup, the physics state of each ship is checked and
            // progress is logged.
            if (active % 100 == 0 && !cleaned) {
                int moving = 0;
                // Each handle must be valid, and its speed must be finite and at most 100,000.
                // Ships faster than 0.1 count as moving, which is reported only.
                for (Craft craft : crafts) { RigidBodyHandle handle = RigidBodyHandle.of(craft.body); if (!handle.isValid()) throw new IllegalStateException("Invalid live rigid body"); Vector3d v=handle.getLinearVelocity(new Vector3d()); if(!Double.isFinite(v.lengthSquared())||v.length()>100_000.0) throw new IllegalStateException("Non-finite/runaway ship velocity "+v); if(v.length()>0.1)moving++; }
                StellarAscent.LOGGER.info("INTERACTION STRESS PROGRESS: tick={} ships={} moving={} liveCargo={} edits={} explosions={}", active, crafts.size(), moving, cargo.stream().filter(Entity::isAlive).count(), edits, explosions);
            }
            // At END-70 (940 by default), at least 100 of the 144 cargo entities must have lived
            // more than 100 ticks.
            if (active == END-70 && cargo.stream().filter(e -> e.tickCount > 100).count() < 100) throw new IllegalStateException("Stress entities were not actually ticking: " + cargo.stream().filter(e -> e.tickCount > 100).count());
            // At END-60 every cargo entity is discarded, then the copies, bearing children and
            // ships are removed in that order, skipping bodies already removed.
            if (active == END-60) { for (Entity entity : cargo) entity.discard(); ServerSubLevelContainer container=SubLevelContainer.getContainer(level);
                for(ServerSubLevel copy:copied) if(!copy.isRemoved()) container.removeSubLevel(copy,SubLevelRemovalReason.REMOVED);
                // Setting cleaned here keeps the edit phase from throwing on the bodies just
                // removed.
                for(ServerSubLevel child:children) if(!child.isRemoved()) container.removeSubLevel(child,SubLevelRemovalReason.REMOVED); for(Craft craft:crafts) if(!craft.body.isRemoved()) container.removeSubLevel(craft.body,SubLevelRemovalReason.REMOVED); cleaned=true; }
            // Reached 60 ticks after cleanup, giving removal time to release camera endpoints
            // before the leak checks.
            if (active >= END) {
                // Each ship's camera endpoint, looked up by its UUID, must no longer resolve.
                for (Craft craft : crafts) if (WirelessCameraBlockEntity.loaded(craft.camera) != null) throw new IllegalStateException("Removed ship retained a live camera endpoint");
                // The camera registry must return to the size it had before any ship was built.
                if (WirelessCameraBlockEntity.loadedAll().size() != baselineCameras) throw new IllegalStateException("Camera registry leak after all ships removed");
                if (cargo.stream().anyMatch(Entity::isAlive)) throw new IllegalStateException("Cargo removal failed");
                // The dump path comes from a property, with a relative default. Percentiles index
                // the ascending array at floor(n*p): 600 samples give index 570 for p95 and 594
                // for p99.
                recording.stop(); recording.dump(Path.of(System.getProperty("stellarascent.stressRecording", "../../work/stress055.jfr"))); recording.close(); double[] sorted=timings.stream().mapToDouble(Double::doubleValue).sorted().toArray();
                StellarAscent.LOGGER.info("INTERACTION STRESS PASSED: run={} ticks={} crafts={} children={} copiedBodies={} cargo={} edits={} explosions={} meanMs={} p95Ms={} p99Ms={} maxMs={} all endpoints removed", System.getProperty("stellarascent.hugeValidationRun"), active, crafts.size(), children.size(), copied.size(), cargo.size(), edits, explosions, Arrays.stream(sorted).average().orElseThrow(), sorted[(int)(sorted.length*0.95)], sorted[(int)(sorted.length*0.99)], sorted[sorted.length-1]);
                // finished is set before halting so no later tick event re-enters this handler.
                finished = true; HugeWorldRuntime.leave(player); server.halt(false);
            }
        } catch (Throwable failure) { if (failure instanceof VirtualMachineError fatal) throw fatal; finished = true; StellarAscent.LOGGER.error("INTERACTION STRESS FAILED", failure); server.halt(false); }
    }
    /**
     * Builds one complete craft: hull, machinery, power, bearing child and cargo. It throws if any
     * block id is missing or the bearing attaches no child.
     */
    private static void create(final ServerLevel level, final int index) throws Exception {
        // Ships form rows of six. x is (index%6-3)*14, and each row is 10 higher and 14 further
        // forward. Index 7 gives x=-28, y=55, z=44 relative to the player's source block.
        HugeWorldRuntime.Habitat h=HugeWorldRuntime.habitat(player); BlockPos source=h.source(player.position()); Vector3d target=h.frame().bodyToScene(h.bodyPoint(source.offset((index%6-3)*14,45+index/6*10,30+index/6*14))); Quaterniond orientation=new Quaterniond(h.scene().body().logicalPose().orientation());
        ServerSubLevelContainer container=SubLevelContainer.getContainer(level); ServerSubLevel ship=(ServerSubLevel)container.allocateNewSubLevel(new Pose3d(target,orientation,new Vector3d(),new Vector3d(1))); ship.setName("Interaction stress "+index);
        // The plot's centre chunk is created empty, and base is placed 4 blocks inside its corner
        // at plot height 32.
        container.addForceLoadTicket(ship,SubLevelLoadingTicketType.COMMAND_FORCED,Unit.INSTANCE); ChunkPos chunk=ship.getPlot().getCenterChunk(); ship.getPlot().newEmptyChunk(chunk); BlockPos base=new BlockPos(chunk.getMinBlockX()+4,32,chunk.getMinBlockZ()+4);
        // Places iron only where a coordinate lies on a boundary face, leaving a hollow 7x6x7
        // shell whose inside spans 1–5 in x and z and 1–4 in y.
        for(int x=0;x<7;x++)for(int y=0;y<6;y++)for(int z=0;z<7;z++)if(x==0||x==6||y==0||y==5||z==0||z==6)level.setBlock(base.offset(x,y,z),Blocks.IRON_BLOCK.defaultBlockState(),2,0);
        // The oxygenator sits in the west wall facing east. It starts with 64000 units of air and
        // speed -64, the same value the edit cycle uses in its second half.
        level.setBlock(base.offset(0,2,3),(BlockState)((OxygenContent.GasBlock)OxygenContent.OXYGENATOR.get()).defaultBlockState().setValue((Property)BlockStateProperties.FACING,Direction.EAST),3); GasMachine vent=(GasMachine)level.getBlockEntity(base.offset(0,2,3)); vent.air.setFluid(new FluidStack((Fluid)OxygenContent.AIR.get(),64000)); vent.setSpeed(-64.0f);
        // A creative motor facing east at (1,1,1) drives an x-axis shaft at (2,1,1); the chest
        // beside it holds 17 diamonds in slot 0.
        level.setBlock(base.offset(1,1,1),(BlockState)block("create:creative_motor").defaultBlockState().setValue((Property)BlockStateProperties.FACING,Direction.EAST),3); level.setBlock(base.offset(2,1,1),block("create:shaft").defaultBlockState().setValue(BlockStateProperties.AXIS,Direction.Axis.X),3); level.setBlock(base.offset(3,1,1),Blocks.CHEST.defaultBlockState(),3); ((ChestBlockEntity)level.getBlockEntity(base.offset(3,1,1))).setItem(0,new ItemStack(Items.DIAMOND,17));
        // The monitor at (5,1,1) is bound to the camera's position, endpoint and this ship's id.
        level.setBlock(base.offset(4,1,1),((Block)ModBlocks.ADVANCED_CAMERA.get()).defaultBlockState(),3); WirelessCameraBlockEntity camera=(WirelessCameraBlockEntity)level.getBlockEntity(base.offset(4,1,1)); level.setBlock(base.offset(5,1,1),((Block)ModBlocks.CAMERA_MONITOR.get()).defaultBlockState(),3); ((CameraMonitorBlockEntity)level.getBlockEntity(base.offset(5,1,1))).camera(camera.getBlockPos(),camera.endpoint(),ship.getUniqueId());
        // The creative energy block sits at x=8, outside the shell. Connectors on top of the
        // camera, the monitor block and the source are wired so the source feeds both the camera
        // and the monitor.
        BlockPos sourcePower=base.offset(8,1,1); level.setBlock(sourcePower,((CreativeEnergyBlock)ModBlocks.CREATIVE_ENERGY.get()).defaultBlockState(),3); BlockState connector=(BlockState)block("create_new_age:electrical_connector").defaultBlockState().setValue((Property)BlockStateProperties.FACING,Direction.UP); for(BlockPos at:List.of(camera.getBlockPos().above(),base.offset(5,2,1),sourcePower.above())) level.setBlock(at,connector,3); WirePowerFixture.connect(level,camera.getBlockPos().above(),sourcePower.above()); WirePowerFixture.connect(level,base.offset(5,2,1),sourcePower.above());
        level.setBlock(base.offset(1,1,5),(BlockState)block("createpropulsion:creative_thruster").defaultBlockState().setValue((Property)BlockStateProperties.FACING,Direction.NORTH),3);
        // The bearing sits in the roof centre with a gold block above it as the payload, driven by
        // a motor inside the hull directly beneath.
        BlockPos bearing=base.offset(3,5,3); level.setBlock(bearing,(BlockState)block("simulated:swivel_bearing").defaultBlockState().setValue((Property)BlockStateProperties.FACING,Direction.UP),3); level.setBlock(bearing.above(),Blocks.GOLD_BLOCK.defaultBlockState(),3); level.setBlock(bearing.below(),(BlockState)block("create:creative_motor").defaultBlockState().setValue((Property)BlockStateProperties.FACING,Direction.UP),3);
        // The water source gets a fluid tick scheduled 5 ticks ahead so it starts flowing inside
        // the hull.
        level.setBlock(base.offset(1,1,4),Blocks.WATER.defaultBlockState(),3); level.scheduleTick(base.offset(1,1,4),Fluids.WATER,5);
        // After bounds and mass are rebuilt, this computes where base actually lands. The pose is
        // shifted by the difference so base sits exactly at target, then the physics pipeline is
        // teleported to match and the last pose and global bounds are refreshed.
        ship.getPlot().updateBoundingBox(); ship.buildMassTracker(); Vector3d actual=ship.logicalPose().transformPosition(new Vector3d(base.getX(),base.getY(),base.getZ())); ship.logicalPose().position().add(new Vector3d(target).sub(actual)); container.physicsSystem().getPipeline().teleport(ship,ship.logicalPose().position(),ship.logicalPose().orientation()); ship.updateLastPose(); ship.forceUpdateGlobalBounds();
        // The bearing is assembled reflectively; any body that appears afterwards is its attached child.
        HashSet<UUID> ids=new HashSet<>(); for(ServerSubLevel b:container.getAllSubLevels())ids.add(b.getUniqueId()); level.getBlockEntity(bearing).getClass().getMethod("assemble").invoke(level.getBlockEntity(bearing));
        // Any body id absent from the snapshot taken before assembly is recorded as this craft's
        // child.
        for(ServerSubLevel b:container.getAllSubLevels()) if(!ids.contains(b.getUniqueId())&&b instanceof ServerSubLevel s)children.add(s); crafts.add(new Craft(ship,base,camera.endpoint(),bearing));
        // Initial drift is ±1 sideways, alternating by index, and 1 downward in planet axes. Spin
        // about y is -0.03, 0 or +0.03 for index%3 of 0, 1 or 2.
        RigidBodyHandle.of(ship).addLinearAndAngularVelocity(orientation.transform(new Vector3d(index%2==0?1:-1,-1,0)),new Vector3d(0,0.03*(index%3-1),0));
        // Cargo fills interior cells x 2–4, z 3–4 at height 2. n=0..4 are named stacks of 1+n
        // items, cobblestone for even n and iron for odd, with unlimited lifetime. n=5 is a
        // persistent pig, and any refused spawn aborts the run.
        for(int n=0;n<6;n++){Vec3 at=ship.logicalPose().transformPosition(Vec3.atCenterOf(base.offset(2+n%3,2,3+n/3))); Entity e; if(n==5){Pig pig=EntityType.PIG.create(level);pig.setPersistenceRequired();pig.getPersistentData().putBoolean("StellarCommandSpawn",true);e=pig;} else {ItemStack stack=new ItemStack(n%2==0?Items.COBBLESTONE:Items.IRON_INGOT,1+n);stack.set(DataComponents.CUSTOM_NAME,Component.literal("Stress cargo "+index+"/"+n));ItemEntity item=new ItemEntity(level,at.x,at.y,at.z,stack);item.setUnlimitedLifetime();e=item;} e.setPos(at);if(!level.addFreshEntity(e))throw new IllegalStateException("Cargo spawn refused: "+e.getType()+" at "+at);cargo.add(e);}
        // Exactly one child per craft so far; a bearing that attached nothing leaves the lists
        // unequal.
        if(children.size()!=crafts.size())throw new IllegalStateException("Bearing failed to attach child");
    }
    /**
     * The block registry returns air for unknown ids, so air here means the component is not
     * installed.
     */
    private static Block block(final String id){Block b=BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));if(b==Blocks.AIR)throw new IllegalStateException("Missing stress component "+id);return b;}
    /**
     * A single move of 25,000 by 10,000 by 25,000 blocks, rotated into the ship's frame, followed
     * by one full tick, must finish within 2,000 ms with a finite position. The item is discarded
     * in every case.
     */
    private static void highSpeedItem(final ServerLevel level, final Craft craft) { Vec3 point=craft.body.logicalPose().transformPosition(Vec3.atCenterOf(craft.base.offset(3,2,3))); ItemEntity item=new ItemEntity(level,point.x,point.y,point.z,new ItemStack(Items.NETHERITE_INGOT)); if(!level.addFreshEntity(item))throw new IllegalStateException("Fast item refused"); try{Vec3 motion=craft.body.logicalPose().transformNormal(new Vec3(25_000,10_000,25_000));item.setDeltaMovement(motion);long start=System.nanoTime();item.move(MoverType.SELF,motion);item.tick();double elapsed=(System.nanoTime()-start)/1_000_000.0;if(elapsed>2_000||!Double.isFinite(item.position().lengthSqr()))throw new IllegalStateException("Fast inherited item movement stalled or became non-finite: "+elapsed+" ms");StellarAscent.LOGGER.info("INTERACTION FAST ITEM PASSED: 25,000-block diagonal sweep and full item tick, {} ms",elapsed);}finally{item.discard();}}
    /**
     * The fixed seed 773 makes the sample repeatable. It takes 100 random 4x6x4 boxes within ±40
     * in x and z and -40..+19 in y, plus a 161x13x161 sweep, a full-height column and two
     * one-block-high extremes: 104 queries. The loaded chunk count must not change.
     */
    private static void collisionParity(final ServerLevel level) { ServerSubLevel body=HugeWorldRuntime.validationBody(player); Vec3 local=body.logicalPose().transformPositionInverse(player.position()); BlockPos center=BlockPos.containing(local); Random random=new Random(773L); int chunks=body.getPlot().getLoadedChunks().size(); for(int i=0;i<100;i++){BlockPos from=center.offset(random.nextInt(80)-40,random.nextInt(60)-40,random.nextInt(80)-40);BlockPos to=from.offset(3,5,3);sameBlocks(body,from,to);} sameBlocks(body,center.offset(-80,-8,-80),center.offset(80,4,80)); sameBlocks(body,new BlockPos(center.getX()-1,Integer.MIN_VALUE,center.getZ()-1),new BlockPos(center.getX()+1,Integer.MAX_VALUE,center.getZ()+1)); sameBlocks(body,new BlockPos(center.getX()-1,Integer.MAX_VALUE,center.getZ()-1),new BlockPos(center.getX()+1,Integer.MAX_VALUE,center.getZ()+1)); sameBlocks(body,new BlockPos(center.getX()-1,Integer.MIN_VALUE,center.getZ()-1),new BlockPos(center.getX()+1,Integer.MIN_VALUE,center.getZ()+1)); if(body.getPlot().getLoadedChunks().size()!=chunks)throw new IllegalStateException("Collision query loaded chunks"); StellarAscent.LOGGER.info("STRESS COLLISION PARITY PASSED: 104 resident queries including section edges, sparse large sweep and extreme heights; repeatable solids and no chunk loads");
        // Repeats a 3x4x3 query 2,000 times for timing; the position checksum makes use of every
        // result.
        long checksum=0; long start=System.nanoTime(); for(int i=0;i<2_000;i++)for(BlockPos p:NativeCollisionBlocks.resident(body,center.offset(-1,-2,-1),center.offset(1,1,1)))checksum+=p.asLong(); StellarAscent.LOGGER.info("STRESS COLLISION PROBE: residentChunks={} queries=2000 elapsedMs={} checksum={}",body.getPlot().getLoadedChunks().size(),(System.nanoTime()-start)/1_000_000.0,checksum); }
    /**
     * The reference set comes from scanning only loaded chunks that overlap in x and z and
     * skipping air-only sections. The resident iterable is then walked three times, and each walk
     * must match exactly. A count differing from the set size reveals duplicate positions.
     */
    private static void sameBlocks(final ServerSubLevel body, final BlockPos from, final BlockPos to) { HashSet<BlockPos> reference=new HashSet<>(); for(PlotChunkHolder holder:body.getPlot().getLoadedChunks()){LevelChunk chunk=holder.getChunk();ChunkPos p=chunk.getPos();if(p.getMaxBlockX()<from.getX()||p.getMinBlockX()>to.getX()||p.getMaxBlockZ()<from.getZ()||p.getMinBlockZ()>to.getZ())continue;for(int i=0;i<chunk.getSections().length;i++)if(!chunk.getSections()[i].hasOnlyAir()){int y=chunk.getSectionYFromSectionIndex(i)*16;for(BlockPos at:NativeCollisionBlocks.sections(from,to,List.of(new AABB(p.getMinBlockX(),y,p.getMinBlockZ(),p.getMaxBlockX()+1,y+16,p.getMaxBlockZ()+1))))if(!chunk.getBlockState(at).isAir())reference.add(at.immutable());}} Iterable<BlockPos> resident=NativeCollisionBlocks.resident(body,from,to); for(int pass=0;pass<3;pass++){HashSet<BlockPos> actual=new HashSet<>(); int count=0; for(BlockPos at:resident){actual.add(at.immutable());count++;} if(count!=actual.size()||!actual.equals(reference))throw new IllegalStateException("Collision solids changed: "+from+" .. "+to+" expected="+reference.size()+" actual="+actual.size());}}

    /**
     * Private so the class holds only static state and is never instantiated.
     */
    private InteractionStressValidation() { }
}
