/*
 * Moves item entities on Sable ships to positions taken from server snapshots in ship-local space.
 * receive keeps, per entity id, the previous and latest snapshot and the motion step it arrived
 * on. position interpolates between them, or extrapolates past the latest, and maps the point
 * through the ship's render pose. Each client tick drops states older than 40 steps, places each
 * tracked item at its next position and sets its old position to the current one. State is cleared
 * whenever the client level object changes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.SpaceItemFramePacket;
import com.obrolio.stellarascent.physics.SpacewalkMomentum;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Re-bases Sable item animation to the server's in-transform snapshot. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "stellarascent")
public final class ClientItemFrames {
    /**
     * before and after are the two snapshots used for interpolation; received is the motion step
     * id on arrival, used for expiry.
     */
    private record State(SpaceItemFramePacket before, SpaceItemFramePacket after, long received) {}

    private static final Map<Integer, State> states = new HashMap<>();
    private static Object level;
    /**
     * Counts render calls for tracked items; it is only ever increased here.
     */
    private static volatile long rendered;

    public static long renderedItems() { return rendered; }
    public static void rendered(ItemEntity item) { if (managed(item)) rendered++; }

    public static void receive(SpaceItemFramePacket packet) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != level) {
            states.clear();
            level = current;
        }
        if (!SpacewalkMomentum.finite(packet.point()) || !SpacewalkMomentum.finite(packet.relative())) return;
        State old = states.get(packet.entity());
        // Snapshots older than the stored latest are ignored, while equal ticks replace it.
        if (old != null && old.after.tick() > packet.tick()) return;
        states.put(packet.entity(), new State(
            old != null && old.after.ship().equals(packet.ship()) ? old.after : packet, packet, NativeMotionClock.stepId()));
        NativeMotionClock.heartbeat(packet.tick());
    }

    public static boolean managed(ItemEntity item) {
        return item.level() == level && states.containsKey(item.getId());
    }

    public static Vec3 position(ItemEntity item, float partial) {
        State state = states.get(item.getId());
        if (item.level() != level || state == null) return null;
        var container = SubLevelContainer.getContainer((Level) item.level());
        var body = container == null ? null : container.getSubLevel(state.after.ship());
        if (!(body instanceof ClientSubLevel ship) || ship.isRemoved()) return null;
        double tick = NativeMotionClock.current() + partial;
        Vec3 point;
        // Between the two snapshots the point is interpolated: before tick 10, after tick 14 and a
        // current tick of 12 give p = 0.5, the midpoint.
        if (tick <= state.after.tick() && state.after.tick() > state.before.tick()) {
            double p = Math.clamp((tick - state.before.tick()) / (state.after.tick() - state.before.tick()), 0, 1);
            point = state.before.point().lerp(state.after.point(), p);
        } else {
            // Past the latest snapshot the point moves by relative times 0.05 per tick, for at
            // most 3 ticks, then holds.
            point = state.after.point().add(state.after.relative().scale(0.05 * Math.clamp(tick - state.after.tick(), 0, 3)));
        }
        return ship.renderPose(partial).transformPosition(point);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != level) {
            states.clear();
            level = mc.level;
        }
        if (mc.level == null) return;
        // An entry not refreshed within 40 motion steps is discarded.
        states.entrySet().removeIf(entry -> NativeMotionClock.stepId() - entry.getValue().received > 40);
        for (Integer id : states.keySet()) {
            if (!(mc.level.getEntity(id) instanceof ItemEntity item)) continue;
            Vec3 at = position(item, 1.0F);
            if (at == null) continue;
            // previous cannot be null here, because position at partial 0 passes the same checks
            // that just passed for partial 1.
            Vec3 previous = position(item, 0F);
            ((EntityStickExtension) item).sable$setPlotPosition(null);
            ((EntityMovementExtension) item).sable$setTrackingSubLevel(null);
            item.setPos(at);
            // Old coordinates are the partial 0 position, so vanilla interpolation spans exactly
            // the snapshot motion.
            item.xo = item.xOld = previous.x; item.yo = item.yOld = previous.y; item.zo = item.zOld = previous.z;
        }
    }

    private ClientItemFrames() {}
}
