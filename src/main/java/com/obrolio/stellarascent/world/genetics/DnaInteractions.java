package com.obrolio.stellarascent.world.genetics;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class DnaInteractions {
    /** Find a Mob donor for an interaction: walk multipart entity parts up to their parent
     * until a supported mob is reached. The depth cap breaks an A↔B mutual-parent cycle so a
     * malformed multipart can never loop forever on the game thread. */
    static Mob donor(Entity target) {
        for (int i = 0; target != null && i < 16; i++) {
            // Ender dragon parts predate the NeoForge PartEntity API and expose their owner
            // through parentMob.
            if (target instanceof EnderDragonPart part) target = part.parentMob;
            else if (target instanceof PartEntity<?> part) {
                Entity parent = part.getParent();
                if (parent == target) return null; // self-parent — malformed, don't loop
                target = parent;
            }
            else return target instanceof Mob mob && VanillaGenes.supported(mob) ? mob : null;
        }
        return null; // chain didn't resolve to a mob within the cap
    }

    private static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getItemStack().getItem() instanceof DnaExtractor extractor)) return;
        Mob mob = donor(event.getTarget()); if (mob == null) return;
        // The resolved parent mob is passed, not the clicked part, so genes come from the whole
        // creature.
        event.setCancellationResult(extractor.interactLivingEntity(event.getItemStack(), event.getEntity(), mob, event.getHand()));
        // Cancelling stops the default interaction (and any lower-priority listener) from also
        // acting on the same click.
        event.setCanceled(true);
    }

    /**
     * HIGHEST priority lets the extractor claim the click before other mods' handlers use it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void entity(PlayerInteractEvent.EntityInteract event) { interact(event); }
    /**
     * The position-specific event fires first for some entities; handling it too keeps extraction
     * from falling through to them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void specific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getItemStack().getItem() instanceof DnaExtractor extractor)) return;
        Mob mob = donor(event.getTarget()); if (mob == null) return;
        event.setCancellationResult(extractor.interactLivingEntity(event.getItemStack(), event.getEntity(), mob, event.getHand()));
        event.setCanceled(true);
    }
    private DnaInteractions() {}
}
