/*
 * Short-circuits Sable's physics-ticket load check for rope strands in huge-world server levels.
 * The handler runs before wouldBeLoaded and walks the strand's attachment points in enum order. At
 * the first point with no sub-level ID, no live body or an unloaded attachment block entity, it
 * returns without an answer and the default check runs. Only when every point passes does it force
 * true. A player strand's END point is judged by its endpoint body alone.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.oxygen.PlayerRopeStrand;

import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In huge worlds a rope strand counts as loaded once every attachment is
 * present: each attached body exists and its attachment block entity is
 * loaded. For the player strand, the end point only needs a live endpoint
 * body. In every other case the default check decides.
 */
@Mixin(value = PhysicsChunkTicketManager.class, remap = false)
public abstract class NativeRopeTicketsMixin {

    /**
     * Injected at HEAD, so setting a return value cancels the default check, while a plain return
     * leaves the default to decide.
     */
    @Inject(
            method = "wouldBeLoaded",
            at = @At("HEAD"),
            cancellable = true
    )
    private void stellarAscent$nativeAttachments(Level level, ArbitraryPhysicsObject object,
                                                 CallbackInfoReturnable<Boolean> cir) {
        // Client levels, other physics objects and worlds without the huge format take the default
        // path untouched.
        if (!(level instanceof ServerLevel serverLevel)
                || !(object instanceof ServerRopeStrand strand)
                || !HugeWorldFormat.enabled(serverLevel)) {
            return;
        }

        // With no sub-level container no attachment body can be resolved, so the default check
        // applies.
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }

        for (RopeAttachmentPoint point : RopeAttachmentPoint.values()) {
            // For a player strand's END point the attachment record is never read. A missing or
            // removed endpoint body falls back to the default check, and a live one lets the loop
            // go on to the next point.
            if (point == RopeAttachmentPoint.END && strand instanceof PlayerRopeStrand playerStrand) {
                ServerSubLevel body = playerStrand.endpointBody();
                if (body == null || body.isRemoved()) return;
                continue;
            }

            // An attachment that is absent or has no sub-level ID means the strand is not anchored
            // to a body at this point.
            RopeAttachment attachment = strand.getAttachment(point);
            if (attachment == null || attachment.subLevelID() == null) {
                return;
            }

            SubLevel body = container.getSubLevel(attachment.subLevelID());
            if (body == null || body.isRemoved()) {
                return;
            }

            BlockPos block = attachment.blockAttachment();
            // The attachment block position becomes a chunk position, which is made plot-local to
            // fetch the chunk from the body's plot. A null chunk is handled below.
            LevelChunk chunk = body.getPlot().getChunk(
                    body.getPlot().toLocal(new ChunkPos(block)));

            // Attachment block not loaded yet: leave it to the default check.
            if (chunk == null || chunk.getBlockEntity(block) == null) {
                return;
            }
        }

        // Reached only after every attachment point passed, so the strand is reported loaded
        // without running the default check.
        cir.setReturnValue(Boolean.TRUE);
    }
}
