/*
 * Reproduces a controller outliving its ship: it deletes the ship's sub-level from the server
 * container, then puts the flight-assist block entity back into the live registry as if a stale
 * callback had re-registered it. It then checks that residence lookups already report both
 * controllers dead. It runs eight flight-assist server ticks and fails unless those ticks removed
 * the entity from LOADED and left the typewriter with no pressed keys.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AstralFlightAssist;
import com.obrolio.stellarascent.physics.PilotResidence;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class DeletedPilotValidation {
    /**
     * Removes the ship's storage, re-registers the stale controller and checks
     * that a few server ticks retire it and release its held keys.
     */
    static void run(ServerPlayer p, ServerSubLevel ship,
            AstralFlightAssistBlockEntity assist,
            LinkedTypewriterBlockEntity writer) {
        ServerSubLevelContainer container =
                SubLevelContainer.getContainer(p.serverLevel());
        container.removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
        // clearRemoved clears the block entity's removed flag, so it looks loaded again before it
        // is re-added to LOADED.
        assist.clearRemoved();
        AstralFlightAssistBlockEntity.LOADED.add(assist);
        if (PilotResidence.live(assist) || PilotResidence.live(writer)) {
            throw new IllegalStateException("deleted native storage reported a live controller");
        }
        // Several ticks give the registry a chance to notice and retire the stale entry before the
        // check below.
        for (int n = 0; n < 8; n++) {
            AstralFlightAssist.tick(new ServerTickEvent.Post(() -> true,
                    p.server));
        }
        if (AstralFlightAssistBlockEntity.LOADED.contains(assist)
                || !writer.getPressedKeys().isEmpty()) {
            throw new IllegalStateException("deleted pilot retained registration or control keys");
        }
        StellarAscent.LOGGER.info("DELETED PILOT CRASH REGRESSION PASSED: "
                + "real native storage removed, stale controller callbacks reproduced, "
                + "live registry retired without block updates or held keys");
    }

    private DeletedPilotValidation() {}
}
