package com.obrolio.stellarascent.client;

import dev.simulated_team.simulated.util.click_interactions.InteractCallback;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Connects the creative physics staff to celestial objects: a use press with the staff grabs or
 * throws a planet, asteroid or black hole (HugeStaffClient), attack locks the held body in
 * place, and the scroll wheel changes its distance. The staff's own contraption drag only gets a
 * click this hook leaves unused.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class RemoteCelestialStaff {
    /** Handles a use press with the staff; consumed when a celestial grab, throw or notice took it. */
    private static final InteractCallback CELESTIAL_CALLBACK = (modifiers, action, key) -> {
        Minecraft mc = Minecraft.getInstance();
        // Only a press of the use key counts, and only with a staff in either hand; anything else
        // is passed on to the staff's own handling.
        if (action != GLFW.GLFW_PRESS || key != mc.options.keyUse || !holding(mc)) return InteractCallback.Result.PASS;
        // PASS when no celestial object took the press, so the staff's contraption drag still gets
        // the click.
        return HugeStaffClient.use(mc.hitResult) ? InteractCallback.Result.CONSUME : InteractCallback.Result.PASS;
    };

    private static boolean holding(Minecraft mc) {
        return mc.player != null && (CreativeStaffClient.staff(mc.player.getMainHandItem())
                || CreativeStaffClient.staff(mc.player.getOffhandItem()));
    }

    /**
     * Picks a celestial object along the camera ray without going through the click path; false
     * when astral manipulation is off, something is already held, or nothing was picked.
     */
    private static boolean trySelect(Minecraft mc) {
        if (mc.player == null || !CreativeStaffClient.enabled() || HugeStaffClient.selected()) return false;
        HugeStaffClient.use(StaffTargeting.pick(mc));
        return HugeStaffClient.selected();
    }

    /** Lets go of whatever celestial object the staff holds. */
    public static void releaseAstral() {
        HugeStaffClient.release();
    }

    @SubscribeEvent
    public static void click(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!holding(mc)) return;
        // Attack locks only while a body is held; otherwise the attack goes through unchanged.
        if (event.isAttack() && HugeStaffClient.selected()) {
            HugeStaffClient.lock();
            event.setSwingHand(false);
            event.setCanceled(true);
        } else if (event.isUseItem() && CELESTIAL_CALLBACK.onUse(0, GLFW.GLFW_PRESS, mc.options.keyUse).consumed()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        // The wheel is taken only while a body is held and a staff is in hand, and cancelling
        // stops it from also reaching other handlers.
        if (!HugeStaffClient.selected() || !holding(Minecraft.getInstance())) return;
        HugeStaffClient.scroll(event.getScrollDeltaY());
        event.setCanceled(true);
    }

    /** Keeps a held object following the view, and drops it once the staff leaves the hands. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!HugeStaffClient.selected()) return;
        // Switching away from the staff drops the body rather than leaving it held without
        // controls.
        if (!holding(Minecraft.getInstance())) releaseAstral();
        else HugeStaffClient.tick();
    }

    private RemoteCelestialStaff() {
    }
}
