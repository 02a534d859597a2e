// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderPlayerEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class RenderPlayerEvent extends Event {
    private final Player player;
    private final float partialTick;
    private final PoseStack poseStack;

    protected RenderPlayerEvent(Player player, float partialTick, PoseStack poseStack) { this.player = player; this.partialTick = partialTick; this.poseStack = poseStack; }

    public Player getEntity() { return player; }

    public float getPartialTick() { return partialTick; }

    public PoseStack getPoseStack() { return poseStack; }

    /**
     * Not cancellable here, unlike NeoForge, where cancelling Pre skips drawing the player.
     */
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player player, float partialTick, PoseStack poseStack) { super(player, partialTick, poseStack); }
    }
}
