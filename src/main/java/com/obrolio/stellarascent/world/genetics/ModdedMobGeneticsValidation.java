/*
 * Runs an in-game check, only when the stellarascent.hugeClientUniversalGenetics system property
 * is true. It confirms that three entity types from another installed mod go through the generic
 * DNA path end to end: extraction through interaction events, hatching from the registry, hybrids,
 * and the PCR and worktop machines. A fake player does the interactions next to the real player,
 * and every failed expectation throws through req(). Spawned entities, touched blocks and the fake
 * player's inventory, slot and position are recorded up front and restored in the finally block,
 * so a failed check still undoes its changes.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.huge.WirePowerFixture;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Opt-in actual-mod reproduction proof across generated metadata, registry hatching, and PCR/worktop. */
public final class ModdedMobGeneticsValidation {
    public static void run(ServerPlayer real) {
        // Without the property, the exception is thrown before any world or player state is read
        // or changed.
        if (!Boolean.getBoolean("stellarascent.hugeClientUniversalGenetics")) throw new IllegalStateException("Disposable universal-genetics fixture only");
        ServerLevel level = real.serverLevel();
        // FakePlayerFactory returns the cached fake player for this profile, which is why its
        // existing inventory, position and selected slot are snapshotted next.
        FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("977d14aa-5ec1-48aa-9cf0-aa158c199baa"), "[Modded DNA Test]"));
        ArrayList<ItemStack> oldItems = new ArrayList<>(); for (int i = 0; i < fake.getInventory().getContainerSize(); i++) oldItems.add(fake.getInventory().getItem(i).copy());
        Vec3 oldPos = fake.position(); int oldSlot = fake.getInventory().selected;
        ArrayList<Entity> cleanup = new ArrayList<>(); LinkedHashMap<BlockPos, BlockState> oldBlocks = new LinkedHashMap<>();
        var extractor = GeneticsContent.EXTRACTOR.get(); ArrayList<CompoundTag> donors = new ArrayList<>(); ArrayList<String> ids=new ArrayList<>();
        try {
            fake.getInventory().clearContent(); fake.getInventory().selected = 0; fake.setPos(real.position()); fake.getCooldowns().removeCooldown(extractor);
            for (String modded : List.of("ars_nouveau:starbuncle", "ars_nouveau:drygmy", "ars_nouveau:whirlisprig")) {
                ResourceLocation id = ResourceLocation.parse(modded); req(BuiltInRegistries.ENTITY_TYPE.containsKey(id), "Installed test mob missing: " + modded);
                // The entity is queued for cleanup before the Mob check, so it is still discarded
                // if that check throws.
                Entity created = BuiltInRegistries.ENTITY_TYPE.get(id).create(level); cleanup.add(created); req(created instanceof Mob, "Installed entity is not a Mob: " + modded); Mob mob = (Mob)created;
                // Requires that no hand-written profile exists but generic support does, so only
                // the fallback path is exercised.
                req(VanillaGenes.profile(modded) == null && VanillaGenes.supported(mob), "Test did not exercise generic fallback: " + modded);
                // The diamond and the persistent-data marker are bait: later checks require that
                // neither one reaches the DNA or the hatchling.
                mob.setPos(real.position().add(2, 0, 0)); mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND)); mob.getPersistentData().putString("DnaFixtureSecret", "not inherited");
                fake.getInventory().clearContent(); fake.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(extractor)); fake.getCooldowns().removeCooldown(extractor);
                // Posting the specific event must cancel it and yield exactly one sample.
                var specific = new PlayerInteractEvent.EntityInteractSpecific(fake, InteractionHand.MAIN_HAND, mob, Vec3.ZERO); NeoForge.EVENT_BUS.post(specific);
                req(specific.isCanceled() && samples(fake)==1, "Specific event did not extract " + modded);
                // The cooldown from the first extraction is not cleared here, so the general event
                // must be canceled without producing a second sample.
                var general = new PlayerInteractEvent.EntityInteract(fake, InteractionHand.MAIN_HAND, mob); NeoForge.EVENT_BUS.post(general);
                req(general.isCanceled() && samples(fake)==1, "Cooldown duplicated extraction: " + modded);
                CompoundTag dna = fake.getInventory().items.stream().filter(s -> s.is(GeneticsContent.DNA.get())).map(DnaItem::data).findFirst().orElseThrow();
                // The phenotype must carry exactly five module entries.
                req(Genomes.valid(dna) && dna.getString("VanillaType").equals(modded) && dna.getCompound("Phenotype").getAllKeys().size()==5, "Unusable mod sample: " + modded);
                if (modded.equals("ars_nouveau:whirlisprig")) req(VanillaGenes.flying(mob) && dna.getBoolean("Flying") && dna.getCompound("Phenotype").getCompound("Appendages").getBoolean("Flying"), "Actual mod flying navigation was not inherited");
                req(!dna.contains("ResourceItem") && !dna.toString().contains("DnaFixtureSecret"), "Donor runtime/resource data escaped into DNA");
                // Plants the donor UUID, an owner, hand items and the donor's persistent data in
                // the appearance tag, to check that hatching discards all of them.
                CompoundTag forged = dna.copy(); CompoundTag vanilla = forged.getCompound("VanillaAppearance"); vanilla.putUUID("UUID", mob.getUUID()); vanilla.putString("Owner", "not inherited"); vanilla.put("HandItems", new ListTag()); vanilla.put("ForgeData", mob.getPersistentData().copy());
                Mob hatch = VanillaGenes.hatch(level, forged); cleanup.add(hatch); req(hatch != null && hatch.getType()==mob.getType() && !hatch.getUUID().equals(mob.getUUID()), "Registry hatch changed mod species/identity: " + modded);
                req(!hatch.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.DIAMOND) && !hatch.getPersistentData().contains("DnaFixtureSecret"), "Hatch replayed donor possessions/runtime state");
                // A part entity must resolve to its parent mob, and an interaction on the part
                // must add exactly one sample taken from that parent.
                var part = new FixturePart(mob); cleanup.add(part); req(DnaInteractions.donor(part) == mob, "NeoForge part did not resolve its parent");
                fake.getCooldowns().removeCooldown(extractor); int samples = samples(fake); NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(fake, InteractionHand.MAIN_HAND, part));
                req(samples(fake)==samples + 1, "Multipart event did not extract its modded parent");
                // Zero health makes the donor dead; the event must then stay uncanceled and add no
                // sample.
                mob.setHealth(0); fake.getCooldowns().removeCooldown(extractor); samples = samples(fake); var deadEvent = new PlayerInteractEvent.EntityInteract(fake, InteractionHand.MAIN_HAND, mob); NeoForge.EVENT_BUS.post(deadEvent);
                req(!deadEvent.isCanceled() && samples(fake)==samples, "Dead modded donor produced DNA");
                donors.add(dna); ids.add(modded);
            }

            // Donors 0 and 2 are the first and third ids, crossed with the fixed seed 773060.
            CompoundTag hybrid = Genomes.hybrid(donors.get(0), donors.get(2), 773060L);
            req(!hybrid.contains("VanillaType") && hybrid.getCompound("Phenotype").getAllKeys().size() == 5, "Modded hybrid lost module provenance");
            HashSet<String> hybridFlightSources = new HashSet<>();
            // Tries up to 128 seeds starting from 773060 and stops once appendages have come from
            // two sources. Each candidate must fly exactly when its appendages fly and its body is
            // not aquatic.
            for (int seed = 0; seed < 128 && hybridFlightSources.size() < 2; seed++) {
                CompoundTag candidate = Genomes.hybrid(donors.get(0), donors.get(2), 773060L + seed);
                CompoundTag body = candidate.getCompound("Phenotype"), limbs = body.getCompound("Appendages");
                hybridFlightSources.add(limbs.getString("Source"));
                req(candidate.getBoolean("Flying") == (limbs.getBoolean("Flying") && !body.getCompound("Body").getBoolean("Aquatic")), "Hybrid ignored actual mod appendage flight flags");
            }
            // The appendage sources seen must be exactly the first and third donors.
            req(hybridFlightSources.equals(Set.of("ars_nouveau:starbuncle", "ars_nouveau:whirlisprig")), "Hybrid flight proof did not exercise both actual appendage donors");
            Mob hybridMob = VanillaGenes.hatch(level, hybrid); cleanup.add(hybridMob); req(hybridMob instanceof ProceduralAlienEntity, "Hybrid did not become an expressible genome");
            // Extracting DNA back from the hatched hybrid must give an identical phenotype.
            req(((ProceduralAlienEntity) hybridMob).extractDna().getCompound("Phenotype").equals(hybrid.getCompound("Phenotype")), "Hybrid module recipes did not survive expression");

            // An unregistered id and a registered non-mob type must both hatch nothing.
            CompoundTag unknown = donors.getFirst().copy(); unknown.putString("VanillaType", "missing_test_mod:removed_species"); req(VanillaGenes.hatch(level, unknown) == null, "Missing mod ID silently hatched another type");
            unknown.putString("VanillaType", "minecraft:armor_stand"); req(VanillaGenes.hatch(level, unknown) == null, "Non-mob registered type hatched");
            // The machines go 8 blocks up and 8 east of the real player. Four positions are
            // snapshotted before any of them is changed.
            BlockPos pcr = real.blockPosition().above(8).east(8), worktop = pcr.above();
            for (BlockPos pos : List.of(pcr, worktop, pcr.east(4), worktop.east(4))) oldBlocks.put(pos, level.getBlockState(pos));
            // Flag 3 updates neighbours and clients. The PCR is then given wire power and the
            // first donor sample in input slot 0.
            level.setBlock(pcr, GeneticsContent.PCR.get().defaultBlockState(), 3); LabMachine machine = (LabMachine) level.getBlockEntity(pcr); WirePowerFixture.attach(level, pcr); machine.storage.setItem(0, DnaItem.sample(donors.getFirst()));
            // One unit of energy must be enough for process(). Output slot 2 must hold identical
            // DNA while the input stays at count 1; storage is then cleared before the block is
            // swapped.
            machine.power.receiveEnergy(1, false); req(machine.process() && DnaItem.data(machine.storage.getItem(2)).equals(donors.getFirst()) && machine.storage.getItem(0).getCount()==1, "Actual powered PCR failed modded DNA"); machine.storage.clearContent();
            // The worktop replaces the PCR at the same position, so a fresh block entity is
            // fetched. It takes DNA in slot 0 and a vanilla egg in slot 1.
            level.setBlock(pcr, GeneticsContent.WORKTOP.get().defaultBlockState(), 3); machine = (LabMachine) level.getBlockEntity(pcr); machine.storage.setItem(0, DnaItem.sample(donors.getFirst())); machine.storage.setItem(1, new ItemStack(Items.EGG)); req(machine.process(), "Worktop rejected modded DNA");
            // 1202 ticks (0 through 1201) must finish the run. By then the output must be a
            // genetics egg carrying the same DNA, and both inputs must be consumed.
            for (int i = 0; i <= 1201; i++) machine.processTick(); req(machine.storage.getItem(2).is(GeneticsContent.EGG.get()) && DnaItem.data(machine.storage.getItem(2)).equals(donors.getFirst()) && machine.storage.getItem(0).isEmpty() && machine.storage.getItem(1).isEmpty(), "Worktop changed DNA or duplicated carriers");

            StellarAscent.LOGGER.info("MODDED MOB GENETICS PASSED: {} actual installed donors {}; generic profiles, specific/general/multipart events, cooldown/dead rejection, exact registry hatch, scrubbed runtime/possessions, missing/nonmob IDs, hybrid expression, powered PCR and consumed egg carrier; no AI finalization/ticking", ids.size(), ids);
        } finally {
            // Machine contents are cleared before the old block states go back. The fake player's
            // cooldown, inventory, selected slot and position are then restored from the snapshot.
            for (var entity : cleanup) if (entity != null) entity.discard(); for (BlockPos pos : oldBlocks.keySet()) if (level.getBlockEntity(pos) instanceof LabMachine old) old.storage.clearContent(); oldBlocks.forEach((pos, state) -> level.setBlock(pos, state, 3)); fake.getCooldowns().removeCooldown(extractor); fake.getInventory().clearContent(); for (int i=0;i<oldItems.size();i++) fake.getInventory().setItem(i, oldItems.get(i)); fake.getInventory().selected=oldSlot; fake.setPos(oldPos);
        }
    }

    /**
     * Counts DNA items across the main inventory list by summing stack sizes; armor and offhand
     * slots are not included.
     */
    private static int samples(ServerPlayer player) { int count = 0; for (ItemStack stack : player.getInventory().items) if (stack.is(GeneticsContent.DNA.get())) count += stack.getCount(); return count; }
    /**
     * Every failed check throws with a shared prefix, which unwinds the run into the finally
     * block.
     */
    private static void req(boolean ok, String message) { if (!ok) throw new IllegalStateException("Modded mob genetics: " + message); }

    /**
     * A minimal part entity with no synced or saved data, used only to check that a part resolves
     * to its parent.
     */
    private static final class FixturePart extends PartEntity<Mob> { FixturePart(Mob parent){super(parent);} protected void defineSynchedData(SynchedEntityData.Builder builder) {} protected void readAdditionalSaveData(CompoundTag tag) {} protected void addAdditionalSaveData(CompoundTag tag) {} }
    private ModdedMobGeneticsValidation() {}
}
