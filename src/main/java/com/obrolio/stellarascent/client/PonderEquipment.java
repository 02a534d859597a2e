/*
 * Builds the Ponder tutorial scenes for the mod's equipment, from antimatter and the Starforge
 * through genetics machines to the air network, suits and tools. Each scene method calls
 * PonderWorkshop.stage first. It then places its subject, in most scenes through machine or
 * gasNetwork at (3,1,3). It steps through pairs of status-panel updates and text, with a 95-tick
 * idle and a keyframe between steps, and ends with markAsFinished. The private helpers share this
 * fixed layout. Block-entity NBT edits, kinetic speeds and instruction callbacks all target
 * (3,1,3), so they only work after the block they expect is placed there. Animations go through
 * PonderWorkshop.animate callbacks. On each step these write fields of the PonderReadout,
 * PonderTimeCoils or PonderThrusterDamage elements, or push a freshly built update tag into a
 * block entity.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.GravimeterBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.genetics.LabMachine;
import com.obrolio.stellarascent.world.oxygen.GasMachine;
import com.obrolio.stellarascent.world.oxygen.GasPipeBlock;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.SpaceHelmet;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;
import com.obrolio.stellarascent.world.starforge.StarforgeBlockEntity;
import com.obrolio.stellarascent.world.starforge.StarforgeContent;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static scene methods and helpers; the private constructor at the end blocks
 * instantiation. Every scene method has the same (SceneBuilder, SceneBuildingUtil) signature, so
 * any of them can be used as a Ponder storyboard.
 */
final class PonderEquipment {
    /**
     * Covers finding, mining and smelting the ore, then what antimatter is used for next. The
     * centre block starts as the ore and is later replaced by a blast furnace through a second
     * machine call, because setBlock overwrites the same (3,1,3) position.
     */
    static void antimatter(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "antimatter", "Find and process antimatter", Blocks.DEEPSLATE);
        machine(s, u, ModBlocks.ANTIMATTER_ORE.get());
        // The scenes place input items above x=1 and outputs above x=5, one block over the floor
        // row. This keeps inputs on the west side and results on the east side of the centre
        // machine.
        PonderWorkshop.display(s, ModItems.ANTIMATTER.get(), PonderWorkshop.v(1, 2, 3));
        status(s, "Rare asteroid deposits", -1);
        // Each step uses the same pattern: text, then a 95-tick idle so the text can be read, then
        // a keyframe that lets the viewer jump back to this point.
        PonderWorkshop.say(s, "Explore asteroids for rare antimatter ore pockets buried inside them. Only a tiny fraction of asteroids carry it; some carrier impacts leave small deposits in the crater floor.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        PonderWorkshop.control(s, PonderWorkshop.v(3, 1, 3), Items.NETHERITE_PICKAXE);
        status(s, "Mine with netherite", -1);
        PonderWorkshop.say(s, "Mine the ore with a netherite pickaxe to collect antimatter directly. Fortune can increase the drop. Silk Touch instead preserves the ore block.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // The blast furnace is oriented by a horizontal facing rather than the six-way FACING that
        // machine checks, so it keeps its default orientation.
        machine(s, u, Blocks.BLAST_FURNACE);
        // Shows the ore item at x=2, beside the furnace, as the Silk Touch input. The antimatter
        // display from the first step stays in place at x=1.
        PonderWorkshop.display(s, ModBlocks.ANTIMATTER_ORE.get().asItem(), PonderWorkshop.v(2, 2, 3));
        status(s, "Silk Touch ore to antimatter", .5);
        PonderWorkshop.say(s, "If you collected ore with Silk Touch, smelt it in a furnace or blast furnace using ordinary fuel. One ore produces one antimatter.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        PonderWorkshop.display(s, StarforgeContent.STARFORGE_ITEM.get(), PonderWorkshop.v(5, 2, 3));
        status(s, "Explosives or stellar refining", 1);
        // markAsFinished closes the storyboard; nothing may be queued after it in this method.
        PonderWorkshop.say(s, "Research Antimatter engineering for bombs, or continue to Stellar refining. A Starforge on a star converts antimatter into dark matter without fuel.", PonderWorkshop.v(5, 2, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Walks through research, placement on a star, one refining cycle and collection. The readout,
     * LIT state and block-entity NBT are all driven at the Starforge at (3,1,3).
     */
    static void starforge(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "starforge", "Refine antimatter with stellar power", Blocks.MAGMA_BLOCK);
        machine(s, u, StarforgeContent.STARFORGE.get());
        // The input link is kept so the same antimatter entity can be moved into the forge and
        // discarded once the cycle ends.
        ElementLink<EntityElement> input = PonderWorkshop.display(s, ModItems.ANTIMATTER.get(), PonderWorkshop.v(1, 2, 3));
        status(s, "Research Stellar refining", -1);
        PonderWorkshop.say(s, "Unlock Stellar refining after Antimatter engineering. Craft a Starforge and take it to a star's outer surface; ordinary planets and free-flying spacecraft cannot power it.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Sets LIT on the Starforge's block state to show it powered. The readout and NBT changes
        // that follow are separate from this block-state change.
        s.world().modifyBlock(PonderWorkshop.p(3, 1, 3), b -> b.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT, true), false);
        // Calling forgeVisual with progress 0 writes Stellar true but Working false, so the forge
        // appears powered while still idle.
        forgeVisual(s, u, true, 0); status(s, "Powered by the star", 0);
        PonderWorkshop.say(s, "Place it on the star, then right-click to open it. Its focusing rings turn when stellar power is available. No fuel, shaft or electrical wire is required.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Moves the antimatter from the west display to just above the forge over 50 ticks, while
        // the next text is showing.
        PonderWorkshop.transfer(s, input, PonderWorkshop.v(1, 2, 3), PonderWorkshop.v(3, 2, 3), 50);
        status(s, "One antimatter · 20 seconds", 0);
        PonderWorkshop.say(s, "Put antimatter in the input slot. Each 20-second cycle consumes one antimatter and produces one dark matter. Hoppers can supply the input and extract the output.", PonderWorkshop.v(3, 1, 3));
        // Across the 80-tick run, t/80 maps the counter onto the readout. At t=40 it shows 0.5,
        // and at t=80 it shows 1.
        PonderWorkshop.animate(s, 80, (scene, t) -> {
            scene.forEach(PonderReadout.class, r -> r.value = t / 80d);
            // The instanceof check skips the write for any step where (3,1,3) does not hold a
            // StarforgeBlockEntity.
            if (scene.getWorld().getBlockEntity(PonderWorkshop.p(3, 1, 3)) instanceof StarforgeBlockEntity f) {
                // A new tag is built on every step. Progress is t*4, so t=20 gives 80 and t=80
                // gives 320. Working stays true for the whole run.
                CompoundTag n = new CompoundTag(); n.putBoolean("Stellar", true); n.putBoolean("Working", true); n.putInt("Progress", t * 4);
                // handleUpdateTag applies the tag straight to the live block entity in the scene
                // world, using that world's registry access. No modifyBlockEntityNBT instruction
                // is queued here.
                f.handleUpdateTag(n, scene.getWorld().registryAccess());
            }
        });
        s.idle(95); s.addKeyframe();
        // Removes the consumed input, then writes progress 0 again, which also writes Working
        // false. This puts the forge back to idle before the output appears.
        s.world().modifyEntity(input, Entity::discard); forgeVisual(s, u, true, 0);
        PonderWorkshop.display(s, StarforgeContent.DARK_MATTER_ITEM.get(), PonderWorkshop.v(5, 2, 3));
        status(s, "Dark matter ready", 1);
        PonderWorkshop.say(s, "Collect the dark matter. A full output or loss of stellar power pauses refining without consuming the input. Move the Starforge back onto a star to resume.", PonderWorkshop.v(5, 2, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows dark matter going into a Create tank in whole 1,000 mB units, then pumped through a
     * pipe into a thruster. The tank level is set directly through darkTank rather than through
     * fluid flow.
     */
    static void darkMatter(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "dark_matter", "Store dark matter and fuel a spacecraft", Blocks.POLISHED_BLACKSTONE);
        // darkTank later reads the block entity at (3,1,3) as a FluidTankBlockEntity, so the
        // Create fluid tank must stay at the centre for the whole scene.
        machine(s, u, AllBlocks.FLUID_TANK.get());
        ElementLink<EntityElement> item = PonderWorkshop.display(s, StarforgeContent.DARK_MATTER_ITEM.get(), PonderWorkshop.v(1, 2, 3));
        status(s, "An exotic state of matter", -1);
        PonderWorkshop.say(s, "Refine antimatter in a Starforge on a star. Dark matter has its own exotic state: neither solid, liquid nor gas. Create tanks contain it like a fluid.", PonderWorkshop.v(1, 2, 3)); s.idle(95); s.addKeyframe();
        PonderWorkshop.control(s, PonderWorkshop.v(3, 1, 3), StarforgeContent.DARK_MATTER_ITEM.get());
        // The item moves into the tank over 50 ticks. The tank is then set to exactly one unit,
        // 1,000 mB.
        PonderWorkshop.transfer(s, item, PonderWorkshop.v(1, 2, 3), PonderWorkshop.v(3, 2, 3), 50); darkTank(s, 1000);
        status(s, "Click: one unit · 1,000 mB", .125);
        PonderWorkshop.say(s, "Right-click a Create fluid tank with dark matter: one item adds 1,000 mB. Shift-right-click inserts as many whole items from the stack as fit.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        status(s, "Whole units only", .125);
        PonderWorkshop.say(s, "A tank with other contents, or less than 1,000 mB of free space, leaves your items untouched. Leave room for a complete unit before adding more.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Raises the stored amount to six units, 6,000 mB. It then adds a default-state Create
        // fluid pipe at x=4 that links the tank to the engine placed next.
        darkTank(s, 6000); s.world().setBlock(PonderWorkshop.p(4, 1, 3), AllBlocks.FLUID_PIPE.getDefaultState(), false); s.world().showSection(u.select().position(4, 1, 3), net.minecraft.core.Direction.DOWN);
        // Fetches the thruster block from the block registry by its id and puts its default state
        // at x=5, east of the pipe. It is shown sliding in from the same direction as the other
        // blocks.
        s.world().setBlock(PonderWorkshop.p(5, 1, 3), net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.parse("createpropulsion:thruster")).defaultBlockState(), false); s.world().showSection(u.select().position(5, 1, 3), net.minecraft.core.Direction.DOWN);
        // Draws a line for 80 ticks from above the tank to above the thruster to mark the fuel
        // route.
        PonderWorkshop.line(s, PonderWorkshop.v(3, 2, 3), PonderWorkshop.v(5, 2, 3), 80);
        status(s, "Pump to liquid thrusters", .75);
        PonderWorkshop.say(s, "Pump dark matter through Create pipes into liquid or liquid vector thrusters. Use their normal controls and supply oxidizer where required.", PonderWorkshop.v(5, 1, 3)); s.idle(95); s.addKeyframe();
        status(s, "1,000 times the endurance", 1);
        PonderWorkshop.say(s, "An equal volume of dark matter lasts 1,000 times longer than the best other finite liquid fuel. Engines produce their usual thrust, and propulsion research increases fuel endurance. Run a supplied engine to complete the fuel mission.", PonderWorkshop.v(5, 1, 3)); s.idle(95); s.markAsFinished();
    }

    // Fills the scene's Create tank and updates its rendered fluid level to match.
    private static void darkTank(SceneBuilder s, int amount) {
        // Queued as an instruction, so it runs when playback reaches it rather than while the
        // storyboard is built. It replaces the tank's whole contents with the given amount of dark
        // matter. It then sets the rendered level to amount divided by capacity, with no easing
        // from the old value. If the capacity were 8,000 mB, 1,000 would give 0.125 and 6,000
        // would give 0.75. If the block at (3,1,3) is not a Create fluid tank, nothing changes.
        s.addInstruction(scene -> { if (scene.getWorld().getBlockEntity(PonderWorkshop.p(3, 1, 3)) instanceof FluidTankBlockEntity t) { t.getTankInventory().setFluid(new net.neoforged.neoforge.fluids.FluidStack(StarforgeContent.DARK_MATTER.get(), amount)); t.setFluidLevel(net.createmod.catnip.animation.LerpedFloat.linear().startWithValue((float) amount / t.getTankInventory().getCapacity())); } });
    }

    /**
     * Writes the Starforge's display fields through a queued NBT edit on (3,1,3). Working is
     * derived from progress: 0 or less writes false, and any positive value writes true. Every
     * current caller passes stellar true and progress 0, so it is used to show a powered forge at
     * rest.
     */
    private static void forgeVisual(SceneBuilder s, SceneBuildingUtil u, boolean stellar, int progress) {
        s.world().modifyBlockEntityNBT(u.select().position(3, 1, 3), StarforgeBlockEntity.class, n -> { n.putBoolean("Stellar", stellar); n.putBoolean("Working", progress > 0); n.putInt("Progress", progress); });
    }

    /**
     * Shows the unlock, placement, a three-second charge and the jump forward in time. The charge
     * is drawn by a PonderTimeCoils element rather than by block-entity NBT.
     */
    static void timeWarper(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "time_warper", "Travel into the astronomical future", Blocks.POLISHED_DEEPSLATE);
        machine(s, u, ModBlocks.TIME_WARPER.get());
        // Adds the coil element once. Both later animations find it by class through
        // scene.forEach, so it must be added before them.
        s.addInstruction(scene -> scene.addElement(new PonderTimeCoils()));
        PonderWorkshop.display(s, ModItems.TIME_WARPER.get(), PonderWorkshop.v(1, 2, 3));
        status(s, "Complete every mission", -1);
        PonderWorkshop.say(s, "Complete every mission and research Creative staff & Time Warper. One purchase unlocks both blueprints. Both recipes require dark matter from a Starforge.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        PonderWorkshop.control(s, PonderWorkshop.v(3, 1, 3), ModItems.TIME_WARPER.get());
        status(s, "Duration: 10 years", -1);
        PonderWorkshop.say(s, "Place the Time Warper and right-click it. Type a positive duration, choose its unit, then select Travel to the future. One planet day is 20 minutes; one year is 365 planet days.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        status(s, "Three-second charge", 0);
        PonderWorkshop.say(s, "The luminous coils accelerate during a three-second charge-up with a rising tone. Cancel warp stops a charging request before the time skip.", PonderWorkshop.v(3, 2, 3));
        // Over 60 ticks, coil charge and readout rise together as t/60. At t=30 both are 0.5.
        PonderWorkshop.animate(s, 60, (scene, t) -> { scene.forEach(PonderTimeCoils.class, c -> c.charge = t / 60f); scene.forEach(PonderReadout.class, c -> c.value = t / 60d); });
        s.idle(95); s.addKeyframe(); status(s, "Astronomical clock advanced", 1);
        // Winds the coils back down over 20 ticks as 1 minus t/20, for example 0.5 at t=10. This
        // runs after the panel has already switched to the completed status.
        PonderWorkshop.animate(s, 20, (scene, t) -> scene.forEach(PonderTimeCoils.class, c -> c.charge = 1 - t / 20f));
        // The success indicator marks the centre block as the jump finishes.
        s.effects().indicateSuccess(PonderWorkshop.p(3, 1, 3));
        PonderWorkshop.say(s, "Time travel can destroy the planet or moon you are on. The jump changes orbits, stars and galaxies for everyone, while machines and players keep their normal pace. Choose carefully: you can only travel forward.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows a debris strike, the visible damage and a three-second repair with the Spanner. The
     * damage is drawn by a PonderThrusterDamage element that the repair animation fades out.
     */
    static void spanner(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "spanner", "Repair a damaged spacecraft thruster", Blocks.IRON_BLOCK);
        // Uses the same registry lookup by id as the dark matter scene. If machine finds a FACING
        // property on the thruster, it turns it north.
        net.minecraft.world.level.block.Block engine = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.parse("createpropulsion:thruster"));
        machine(s, u, engine); PonderWorkshop.display(s, ModItems.SPANNER.get(), PonderWorkshop.v(1, 2, 3));
        // The damage element must exist before the repair animation, which finds it by class.
        s.addInstruction(scene -> scene.addElement(new PonderThrusterDamage()));
        // The debris is a cobblestone item entity at (3.5, 2, 3.5), just above the thruster. With
        // gravity off and a fixed velocity of (0.16, 0.08, 0.05), it drifts up and away to the
        // east.
        ElementLink<EntityElement> debris = s.world().createEntity(level -> { ItemEntity d = new ItemEntity(level, 3.5, 2, 3.5, new ItemStack(Blocks.COBBLESTONE)); d.setNoGravity(true); d.setDeltaMovement(.16, .08, .05); return d; });
        status(s, "Debris strike · thrust disabled", 0);
        // The debris is discarded only after the idle, so it stays visible for the whole strike
        // text.
        PonderWorkshop.say(s, "Tiny debris can disable thrusters only in space. Each engine fails independently, averaging about five hours before research upgrades.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.world().modifyEntity(debris, Entity::discard); s.addKeyframe();
        status(s, "Find cracks and smoke", 0);
        PonderWorkshop.say(s, "A damaged thruster stays attached but produces no thrust. Look for its cracked casing and smoke, then approach with a Spanner.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        PonderWorkshop.control(s, PonderWorkshop.v(3, 1, 3), ModItems.SPANNER.get());
        status(s, "Repair · three seconds", 0);
        PonderWorkshop.say(s, "Right-click the damaged thruster with a Spanner. Stay within reach and keep it in hand for three seconds while the cracks and smoke fade.", PonderWorkshop.v(3, 1, 3));
        // Over 60 ticks, damage falls as 1 minus t/60 while the readout rises as t/60. At t=30
        // both are 0.5, and at t=60 the damage reaches 0.
        PonderWorkshop.animate(s, 60, (scene, t) -> { scene.forEach(PonderThrusterDamage.class, d -> d.damage = 1 - t / 60f); scene.forEach(PonderReadout.class, p -> p.value = t / 60d); });
        // The completed status and success marker come after the idle that follows the repair
        // animation, so they appear once the fade has had time to finish.
        s.idle(95); s.addKeyframe(); status(s, "Repaired · controls restored", 1); s.effects().indicateSuccess(PonderWorkshop.p(3, 1, 3));
        PonderWorkshop.say(s, "A repaired thruster responds to your flight controls. Keep the Spanner in hand and stay within reach until the repair finishes.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows a handheld instrument aboard a moving ship. There is no centre machine: a pedestal at
     * x=2 holds the item, and a ship section is moved to show motion relative to space.
     */
    static void pocket(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "pocket_speedometer", "Read your speed on the move", Blocks.SMOOTH_STONE);
        PonderWorkshop.pedestal(s, u, 2, 3, Blocks.IRON_BLOCK);
        // Both links are kept. The item is carried onto the ship, and the ship section is moved
        // and then brought back.
        ElementLink<EntityElement> item = PonderWorkshop.display(s, ModItems.POCKET_SPEEDOMETER.get(), PonderWorkshop.v(2, 2, 3)); ElementLink<WorldSectionElement> craft = PonderWorkshop.ship(s, u, Blocks.IRON_BLOCK);
        status(s, "Pocket instrument", -1);
        PonderWorkshop.say(s, "Keep the Pocket Speedometer in your inventory. Its display updates automatically; it needs no mounted block or wired power.", PonderWorkshop.v(2, 2, 3)); s.idle(95); s.addKeyframe();
        status(s, "Speed in blocks/second", -1);
        PonderWorkshop.say(s, "Read your speed relative to space. The measurement includes your movement, your ship and your planet.", PonderWorkshop.v(2, 2, 3));
        // Moves the speedometer from its pedestal to (4,3,3), above the ship, over 60 ticks.
        PonderWorkshop.transfer(s, item, PonderWorkshop.v(2, 2, 3), PonderWorkshop.v(4, 3, 3), 60);
        // Moves the ship section one block north over 70 ticks. A matching move one block south in
        // the next step returns it to where it started.
        s.world().moveSection(craft, new Vec3(0, 0, -1), 70); s.idle(95); s.addKeyframe(); status(s, "Moving with the ship", -1);
        PonderWorkshop.say(s, "Standing still aboard a travelling ship does not mean zero speed relative to space.", PonderWorkshop.v(4, 2, 3)); s.world().moveSection(craft, new Vec3(0, 0, 1), 70); s.idle(95); s.addKeyframe();
        status(s, "Compare before and after", -1);
        PonderWorkshop.say(s, "Compare readings as you accelerate or brake. Use a mounted Space Speedometer when you also need directional ship readings.", PonderWorkshop.v(2, 2, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows placement, wire power and the redstone output in both states. The on and off states
     * are shown by setting POWERED on the sensor and LIT on a lamp directly, not by any computed
     * signal.
     */
    static void oxygenSensor(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "oxygen_sensor", "Detect breathable cabin air", Blocks.IRON_BLOCK);
        machine(s, u, ModBlocks.OXYGEN_SENSOR.get());
        status(s, "Place inside the cabin", -1);
        PonderWorkshop.say(s, "Place the Oxygen Sensor in the room you want to monitor. It checks whether the air at its position is breathable.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Adds the shared wire-power setup with a connector above the sensor.
        power(s, u);
        status(s, "Live wire power", -1);
        PonderWorkshop.say(s, "Attach an electrical connector and wire it to a power source. The sensor needs live electrical power to report breathable air.", PonderWorkshop.v(3, 2, 3)); s.idle(95); s.addKeyframe();
        // Puts a lit redstone lamp at x=4 and sets the sensor's POWERED property, so the lamp and
        // the sensor both show the signal-on state.
        s.world().setBlock(PonderWorkshop.p(4, 1, 3), Blocks.REDSTONE_LAMP.defaultBlockState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT, true), false); s.world().showSection(u.select().position(4, 1, 3), net.minecraft.core.Direction.DOWN); s.world().modifyBlock(PonderWorkshop.p(3, 1, 3), b -> b.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED, true), false); status(s, "Breathable: signal ON", -1);
        // After the idle, clears POWERED on the sensor and LIT on the lamp. This shows the unsafe
        // or unpowered state in the same positions.
        PonderWorkshop.say(s, "Breathable air turns the redstone output on. Connect the output to a lamp to show a safe cabin.", PonderWorkshop.v(4, 1, 3)); s.idle(95); s.addKeyframe(); s.world().modifyBlock(PonderWorkshop.p(3, 1, 3), b -> b.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED, false), false); s.world().modifyBlock(PonderWorkshop.p(4, 1, 3), b -> b.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT, false), false); status(s, "Unsafe or unpowered: OFF", -1);
        PonderWorkshop.say(s, "Low oxygen or loss of electrical power turns the output off. Invert the signal with a redstone torch for a warning alarm.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows one panel, then a three-panel array wired to a device, then shading over the array.
     * The sensor at x=5 only serves as a wired consumer here.
     */
    static void solar(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "solar_panel", "Generate electricity from starlight", Blocks.SMOOTH_STONE);
        machine(s, u, ModBlocks.SOLAR_PANEL.get());
        status(s, "Expose the panel face", -1);
        // Draws a line from (5,5,3), high to the east, down to the panel for 90 ticks to mark
        // incoming starlight.
        PonderWorkshop.say(s, "Mount the Solar Panel with its collecting face exposed to the star. Its output depends on illumination and orientation.", PonderWorkshop.v(3, 1, 3)); PonderWorkshop.line(s, PonderWorkshop.v(5, 5, 3), PonderWorkshop.v(3, 1, 3), 90); s.idle(95); s.addKeyframe();
        // The loop also rewrites x=3, which machine may have turned north. All three panels end up
        // in the same default state, so they face the same way as the joined-array text requires.
        for (int x = 2; x <= 4; x++) { s.world().setBlock(PonderWorkshop.p(x, 1, 3), ModBlocks.SOLAR_PANEL.get().defaultBlockState(), false); s.world().showSection(u.select().position(x, 1, 3), net.minecraft.core.Direction.DOWN); }
        status(s, "Joined array", -1);
        PonderWorkshop.say(s, "Adjacent panels facing the same way share stored energy. Expand the array to increase its total generation and storage.", PonderWorkshop.v(2, 1, 3)); s.idle(95); s.addKeyframe();
        // Places an oxygen sensor at x=5 as the wired load. wirePower runs from a connector at
        // (5,2,3), facing up, to the panel at (3,1,3) and the point above it.
        s.world().setBlock(PonderWorkshop.p(5, 1, 3), ModBlocks.OXYGEN_SENSOR.get().defaultBlockState(), false); s.world().showSection(u.select().position(5, 1, 3), net.minecraft.core.Direction.DOWN); PonderWorkshop.wirePower(s, u, PonderWorkshop.p(5, 2, 3), net.minecraft.core.Direction.UP, PonderWorkshop.p(3, 1, 3), PonderWorkshop.p(3, 2, 3), true);
        status(s, "Array to wired devices", -1);
        PonderWorkshop.say(s, "Attach a connector to the array and wire it to your equipment. A connector can draw from the connected panels.", PonderWorkshop.v(3, 2, 3)); s.idle(95); s.addKeyframe();
        // Fills a 3 by 3 layer of tinted glass at y=3 over x and z from 2 to 4. This covers the
        // whole array to show shading.
        s.world().setBlocks(u.select().fromTo(2, 3, 2, 4, 3, 4), Blocks.TINTED_GLASS.defaultBlockState(), false); s.world().showSection(u.select().fromTo(2, 3, 2, 4, 3, 4), net.minecraft.core.Direction.DOWN); status(s, "Check output before use", -1);
        PonderWorkshop.say(s, "Shade and poor exposure reduce production. Right-click a panel to inspect array size, generation and stored FE before relying on it.", PonderWorkshop.v(3, 1, 3)); PonderWorkshop.control(s, PonderWorkshop.v(3, 1, 3), ModItems.SOLAR_PANEL.get()); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows the rear-shaft drive and the three rotation states: allow, suppress and stopped. Each
     * state is set as a kinetic speed on the manipulator at (3,1,3).
     */
    static void gravity(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "artificial_gravity_manipulator", "Control artificial cabin gravity", Blocks.IRON_BLOCK);
        // machine turns the manipulator north, so the shaft at (3,1,4) sits directly behind it.
        machine(s, u, ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR.get()); shaft(s, u);
        status(s, "On the moving contraption", -1);
        PonderWorkshop.say(s, "Mount the Artificial Gravity Manipulator on your contraption. Connect Create rotation through its rear shaft.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // A new CreateSceneBuilder wraps the same builder each time to reach setKineticSpeed. This
        // scene uses -32 for the allow state, 32 for suppression and 0 for stopped.
        new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), -32);
        status(s, "Rear clockwise: allow", -1);
        PonderWorkshop.say(s, "Viewed into the rear shaft, clockwise rotation allows the craft's artificial cabin gravity. The craft's motion determines the force you feel.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), 32);
        status(s, "Rear anticlockwise: off", -1);
        PonderWorkshop.say(s, "Reverse the rotation to suppress artificial cabin gravity. This changes the cabin effect, not the planet's gravity or the craft's trajectory.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), 0);
        status(s, "Stopped: normal behaviour", -1);
        PonderWorkshop.say(s, "Stopping the shaft restores normal behaviour. If several manipulators share a craft, any controller suppressing gravity takes priority.", PonderWorkshop.v(3, 2, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows orientation, wire power, a sample reading and the redstone output. The reading and
     * output are written straight into NBT and block state, not measured.
     */
    static void gravimeter(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "gravimeter", "Measure the gravity you feel", Blocks.IRON_BLOCK); machine(s, u, ModBlocks.GRAVIMETER.get());
        status(s, "Orient toward the floor", -1);
        PonderWorkshop.say(s, "Mount the Gravimeter so the direction through the back of its display points toward the floor you want to measure.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        power(s, u);
        status(s, "Electrical power required", -1);
        PonderWorkshop.say(s, "Supply live wire power through an electrical connector. An unpowered Gravimeter clears its reading and redstone output.", PonderWorkshop.v(3, 2, 3)); s.idle(95); s.addKeyframe();
        // Marks the block entity powered and writes G as 1 and UpG as -1. These are the values
        // behind the 1 g example on the panel.
        s.world().modifyBlockEntityNBT(u.select().position(3, 1, 3), GravimeterBlockEntity.class, n -> { n.putBoolean("Powered", true); n.putDouble("G", 1); n.putDouble("UpG", -1); });
        status(s, "Example: 1 g", -1);
        PonderWorkshop.say(s, "The display shows g-force and directional components. On a spacecraft it can reveal the effects of spin and acceleration inside the cabin.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Sets the Gravimeter's POWER property to 8, inside the vanilla 0 to 15 range, and adds a
        // lit lamp at x=4. This shows a mid-range output driving a device.
        s.world().modifyBlock(PonderWorkshop.p(3, 1, 3), b -> b.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWER, 8), false); s.world().setBlock(PonderWorkshop.p(4, 1, 3), Blocks.REDSTONE_LAMP.defaultBlockState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT, true), false); s.world().showSection(u.select().position(4, 1, 3), net.minecraft.core.Direction.DOWN); status(s, "Gravity to redstone", -1);
        PonderWorkshop.say(s, "Use its variable redstone output to monitor changing gravity. Compare readings at different places in a spinning cabin.", PonderWorkshop.v(4, 1, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows opening the Microscope, loading a sample, inspecting it and taking the sample away.
     * Whether a sample is drawn on the slide is set by the VisualSample flag on the LabMachine
     * block entity.
     */
    static void microscope(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "microscope", "Inspect a DNA sample", Blocks.SMOOTH_QUARTZ); machine(s, u, GeneticsContent.MICROSCOPE.get());
        // The sample link is kept, because the same entity moves onto the slide and later leaves
        // it.
        ElementLink<EntityElement> sample = PonderWorkshop.display(s, GeneticsContent.DNA.get(), PonderWorkshop.v(1, 2, 3));
        status(s, "Open the microscope", -1);
        PonderWorkshop.say(s, "Right-click the Microscope to open its sample slot and inspection panel. It does not require electrical power.", PonderWorkshop.v(3, 1, 3)); PonderWorkshop.control(s, PonderWorkshop.v(3, 1, 3), GeneticsContent.DNA.get()); s.idle(95); s.addKeyframe();
        // Once the sample reaches the slide, labSample turns on the slide visual.
        PonderWorkshop.transfer(s, sample, PonderWorkshop.v(1, 2, 3), PonderWorkshop.v(3, 2, 3), 50); labSample(s, u);
        status(s, "DNA on the slide", -1);
        PonderWorkshop.say(s, "Insert a DNA sample to reveal its cell. Drag the view to move around and scroll to zoom towards the pointer.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        status(s, "Inspect traits and size", -1);
        PonderWorkshop.say(s, "Zoom in on a colourful cell structure and keep the pointer over it for two seconds. Its trait appears in the list and the discovery counter increases. Each trait has a recognisable structure.", PonderWorkshop.v(3, 2, 3)); s.idle(95); s.addKeyframe();
        // Moves the sample on to the output side. It then clears VisualSample so the slide appears
        // empty again.
        PonderWorkshop.transfer(s, sample, PonderWorkshop.v(3, 2, 3), PonderWorkshop.v(5, 2, 3), 50); s.world().modifyBlockEntityNBT(u.select().position(3, 1, 3), LabMachine.class, n -> n.putBoolean("VisualSample", false));
        status(s, "Sample is reusable", -1);
        PonderWorkshop.say(s, "Identified traits stay recorded on the sample. Click a discovered trait to find its structure again. Take the reusable sample to a PCR Machine or Hybridiser.", PonderWorkshop.v(5, 2, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows loading, a powered thawing cycle and the DNA output. Progress is driven by pushing
     * update tags into the LabMachine block entity.
     */
    static void thaw(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "thawing_block", "Recover DNA from frozen specimens", Blocks.SMOOTH_QUARTZ); machine(s, u, GeneticsContent.THAWER.get());
        ElementLink<EntityElement> frozen = PonderWorkshop.display(s, GeneticsContent.FROZEN.get().asItem(), PonderWorkshop.v(1, 2, 3));
        status(s, "Frozen specimen input", -1);
        PonderWorkshop.say(s, "Open the Thawing Block and place a frozen specimen containing DNA in the input slot.", PonderWorkshop.v(3, 1, 3));
        // Starts the 55-tick move before the idle, so the specimen travels while the loading text
        // is showing.
        PonderWorkshop.transfer(s, frozen, PonderWorkshop.v(1, 2, 3), PonderWorkshop.v(3, 2, 3), 55); s.idle(95); s.addKeyframe();
        // Wires power first. labActive then writes WirePowered, an ActiveUntil of Long.MAX_VALUE
        // and a thaw progress of 0.
        power(s, u); labActive(s, u, true, 0); status(s, "Live wire power", 0);
        PonderWorkshop.say(s, "Connect electrical power and keep the machine supplied for two minutes to thaw a specimen.", PonderWorkshop.v(3, 2, 3)); s.idle(95); s.addKeyframe();
        // Over 80 ticks, the readout rises as t/80 and ThawProgress is written as t*29, reaching
        // 2,320 at t=80. The instanceof guard skips steps where (3,1,3) is not a LabMachine.
        PonderWorkshop.animate(s, 80, (scene, t) -> { scene.forEach(PonderReadout.class, r -> r.value = t / 80d); if (scene.getWorld().getBlockEntity(PonderWorkshop.p(3, 1, 3)) instanceof LabMachine m) { CompoundTag n = new CompoundTag(); n.putBoolean("WirePowered", true); n.putInt("ThawProgress", t * 29); n.putLong("ActiveUntil", Long.MAX_VALUE); m.handleUpdateTag(n, scene.getWorld().registryAccess()); } });
        PonderWorkshop.say(s, "The progress bar advances while powered. Losing power pauses thawing; a blocked output also pauses the machine.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Removes the specimen, shows DNA on the output side, and calls labActive with false. This
        // writes ActiveUntil 0 and resets thaw progress to 0.
        s.world().modifyEntity(frozen, Entity::discard); PonderWorkshop.display(s, GeneticsContent.DNA.get(), PonderWorkshop.v(5, 2, 3)); labActive(s, u, false, 0);
        status(s, "Specimen becomes DNA", 1);
        PonderWorkshop.say(s, "The completed cycle consumes one frozen specimen and produces its DNA sample. Remove the output before processing another specimen.", PonderWorkshop.v(5, 2, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows the two carrier paths, egg for mob DNA and seeds for plant DNA. The DNA sits at z=2
     * and carriers at z=4, with each result shown at x=5 in its own row.
     */
    static void worktop(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "lab_worktop", "Turn DNA into eggs or seeds", Blocks.SMOOTH_QUARTZ); machine(s, u, GeneticsContent.WORKTOP.get());
        PonderWorkshop.display(s, GeneticsContent.DNA.get(), PonderWorkshop.v(1, 2, 2)); status(s, "DNA plus a carrier", -1);
        PonderWorkshop.say(s, "Open the Lab Worktop. Put a DNA sample in the first input slot and a compatible carrier in the second.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        ElementLink<EntityElement> egg = PonderWorkshop.display(s, Items.EGG, PonderWorkshop.v(1, 2, 4));
        PonderWorkshop.transfer(s, egg, PonderWorkshop.v(1, 2, 4), PonderWorkshop.v(3, 2, 3), 50); status(s, "Mob DNA + egg", -1);
        // The DNA egg result appears at (5,2,2) while the text is showing. It is never removed, so
        // it stays on screen for the plant step.
        PonderWorkshop.say(s, "For mob DNA, use an ordinary egg. Press Process and wait one minute to produce a DNA egg carrying that sample's genome.", PonderWorkshop.v(3, 1, 3)); PonderWorkshop.display(s, GeneticsContent.EGG.get(), PonderWorkshop.v(5, 2, 2)); s.idle(95); s.addKeyframe();
        // Only the plain egg is discarded. The wheat seeds appear in the freed carrier spot, and
        // the DNA seed appears in the z=4 output row.
        s.world().modifyEntity(egg, Entity::discard); PonderWorkshop.display(s, Items.WHEAT_SEEDS, PonderWorkshop.v(1, 2, 4)); PonderWorkshop.display(s, GeneticsContent.SEED.get(), PonderWorkshop.v(5, 2, 4)); status(s, "Plant DNA + seeds", -1);
        PonderWorkshop.say(s, "For plant DNA, use supported seeds such as wheat seeds. Press Process and wait one minute to produce a DNA seed.", PonderWorkshop.v(5, 2, 4)); s.idle(95); s.addKeyframe();
        status(s, "Both inputs are consumed", -1);
        PonderWorkshop.say(s, "Processing consumes one sample and one carrier. Make spare DNA copies first, and keep the output slot available. The worktop needs no wire power.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows two parent samples going in and one hybrid coming out. The LabMachine is only marked
     * active, without progress values.
     */
    static void hybridiser(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "hybridiser", "Combine two different genomes", Blocks.SMOOTH_QUARTZ); machine(s, u, GeneticsContent.HYBRIDISER.get());
        // Both parents use the same DNA item, so the two links, at z=2 and z=4, are what keeps
        // them apart in the scene.
        ElementLink<EntityElement> a = PonderWorkshop.display(s, GeneticsContent.DNA.get(), PonderWorkshop.v(1, 2, 2)); ElementLink<EntityElement> b = PonderWorkshop.display(s, GeneticsContent.DNA.get(), PonderWorkshop.v(1, 2, 4));
        status(s, "Two different DNA samples", -1);
        PonderWorkshop.say(s, "Insert two different DNA samples into the Hybridiser. Identical samples cannot be combined.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Both transfers are queued back to back, so the parents move into their rows above the
        // machine at the same time.
        PonderWorkshop.transfer(s, a, PonderWorkshop.v(1, 2, 2), PonderWorkshop.v(3, 2, 2), 50); PonderWorkshop.transfer(s, b, PonderWorkshop.v(1, 2, 4), PonderWorkshop.v(3, 2, 4), 50); status(s, "Choose two different parents", -1);
        PonderWorkshop.say(s, "Mob hybrids inherit organs, skin patterns, voices, temperament and traits from both parents. Related features stay together, preserving a recognisable family resemblance.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        PonderWorkshop.say(s, "Combine a plant with an animal for an equal chance of rooted or mobile offspring. Both outcomes carry features and traits from both parents.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Marks the machine active, removes both parents and shows a single hybrid DNA at (5,2,3).
        // This shows that one of each input is used up.
        labActive(s, u, true, 0); s.world().modifyEntity(a, Entity::discard); s.world().modifyEntity(b, Entity::discard); PonderWorkshop.display(s, GeneticsContent.DNA.get(), PonderWorkshop.v(5, 2, 3));
        status(s, "Process into hybrid DNA", -1);
        PonderWorkshop.say(s, "With an empty output slot, press Process. After one minute, one of each input is consumed and a new hybrid DNA sample is produced without wire power.", PonderWorkshop.v(5, 2, 3)); s.idle(95); s.addKeyframe();
        status(s, "Inspect the new traits", -1);
        PonderWorkshop.say(s, "Inspect the result in a Microscope. Use the Lab Worktop to turn the new DNA into an egg or seed, and PCR to preserve extra copies.", PonderWorkshop.v(5, 2, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows a template that stays in the machine while powered copying produces new samples. The
     * dna link is never discarded, which keeps the template visible above the machine to the end.
     */
    static void pcr(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "pcr_machine", "Copy DNA without consuming the template", Blocks.SMOOTH_QUARTZ); machine(s, u, GeneticsContent.PCR.get());
        ElementLink<EntityElement> dna = PonderWorkshop.display(s, GeneticsContent.DNA.get(), PonderWorkshop.v(1, 2, 3)); status(s, "Keep a template", -1);
        PonderWorkshop.say(s, "Place a valid DNA sample in the PCR Machine's first input slot. The original template stays in the machine.", PonderWorkshop.v(3, 1, 3)); PonderWorkshop.transfer(s, dna, PonderWorkshop.v(1, 2, 3), PonderWorkshop.v(3, 2, 3), 50); s.idle(95); s.addKeyframe();
        // Wire power comes before labActive, so the connector is visible when the machine turns
        // active.
        power(s, u); labActive(s, u, true, 0); status(s, "Powered automatic copying", -1);
        PonderWorkshop.say(s, "Connect live electrical power with connectors and wire. The PCR Machine automatically makes one identical copy every two seconds.", PonderWorkshop.v(3, 2, 3)); s.idle(95); s.addKeyframe();
        // Each copy is a separate display created above the machine and moved to the output side.
        // The template entity stays where it is.
        ElementLink<EntityElement> copy = PonderWorkshop.display(s, GeneticsContent.DNA.get(), PonderWorkshop.v(3, 2, 3)); PonderWorkshop.transfer(s, copy, PonderWorkshop.v(3, 2, 3), PonderWorkshop.v(5, 2, 3), 50); status(s, "Template retained", -1);
        PonderWorkshop.say(s, "Copies appear in the output slot. No second ingredient is needed, and the input sample is not consumed.", PonderWorkshop.v(5, 2, 3)); s.idle(95); s.addKeyframe();
        // labActive with false clears WirePowered and ActiveUntil to show copying paused.
        labActive(s, u, false, 0); status(s, "No power: copying pauses", -1);
        PonderWorkshop.say(s, "Copying stops when power is lost or the output cannot accept another copy. Take the copies and restore power to continue.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows sampling a flora block with the extractor and what to do with the DNA next. The
     * extractor sits on a pedestal at x=1 and the flora block is the centre block.
     */
    static void extractor(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "dna_extractor", "Collect DNA for the laboratory", Blocks.MOSS_BLOCK);
        PonderWorkshop.pedestal(s, u, 1, 3, Blocks.SMOOTH_QUARTZ);
        PonderWorkshop.display(s, GeneticsContent.EXTRACTOR.get(), PonderWorkshop.v(1, 2, 3));
        // The flora block is placed first. Its block entity then gets a fixed Genome value through
        // a queued NBT edit.
        machine(s, u, ModBlocks.FLORA.get()); s.world().modifyBlockEntityNBT(u.select().position(3, 1, 3), FloraBlockEntity.class, n -> n.putLong("Genome", 42));
        status(s, "Find flora or fauna", -1);
        PonderWorkshop.say(s, "Sample creatures and plants from any installed mod: mobs, crops, flowers, trees, fungi and aquatic plants. Cloned DNA retains its original species.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        PonderWorkshop.control(s, PonderWorkshop.v(3, 1, 3), GeneticsContent.EXTRACTOR.get());
        status(s, "Right-click to extract", -1);
        PonderWorkshop.say(s, "Hold the extractor and right-click a creature or plant. Plant extraction records its genome; extracting from a creature also hurts it slightly.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // The DNA appears above the flora and travels west to the extractor's pedestal, showing
        // the sample going to the player.
        ElementLink<EntityElement> dna = PonderWorkshop.display(s, GeneticsContent.DNA.get(), PonderWorkshop.v(3, 2, 3)); PonderWorkshop.transfer(s, dna, PonderWorkshop.v(3, 2, 3), PonderWorkshop.v(1, 2, 3), 50);
        status(s, "Sample added to inventory", -1);
        PonderWorkshop.say(s, "The sample goes into your inventory, or drops nearby if it is full. Wait for the short cooldown before extracting again.", PonderWorkshop.v(1, 2, 3)); s.idle(95); s.addKeyframe();
        // Adds a Microscope at x=5 as the next station, shown in the same way as machine's blocks.
        s.world().setBlock(PonderWorkshop.p(5, 1, 3), GeneticsContent.MICROSCOPE.get().defaultBlockState(), false); s.world().showSection(u.select().position(5, 1, 3), net.minecraft.core.Direction.DOWN);
        status(s, "Inspect, copy and combine", -1);
        PonderWorkshop.say(s, "Inspect the DNA in a Microscope, copy it in a powered PCR Machine, or combine compatible samples in a Hybridiser.", PonderWorkshop.v(5, 1, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows cutting a rope and releasing a personal tether. The rope is drawn as a line from
     * (1,1,3) to the armor stand's height at (4,2,3).
     */
    static void cutters(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "rope_cutters", "Release a rope or safety tether", Blocks.IRON_BLOCK);
        PonderWorkshop.pedestal(s, u, 1, 3, Blocks.IRON_BLOCK);
        PonderWorkshop.display(s, OxygenContent.ROPE_CUTTERS.get(), PonderWorkshop.v(1, 2, 3));
        // The armor stand wears the helmet filled by astronaut, and its link is kept so it can be
        // moved once the rope is cut.
        ElementLink<EntityElement> actor = astronaut(s, OxygenContent.HELMET.get(), EquipmentSlot.HEAD);
        PonderWorkshop.line(s, PonderWorkshop.v(1, 1, 3), PonderWorkshop.v(4, 2, 3), 100);
        status(s, "Aim at the rope", -1);
        // The control hint shows the cutters at the middle of the rope, where the text says to
        // aim.
        PonderWorkshop.say(s, "Hold Rope Cutters and aim at a rope strand or its anchor. Right-click to cut the selected connection.", PonderWorkshop.v(2, 2, 3)); PonderWorkshop.control(s, PonderWorkshop.v(2, 2, 3), OxygenContent.ROPE_CUTTERS.get()); s.idle(95); s.addKeyframe();
        status(s, "Connection released", -1);
        PonderWorkshop.say(s, "Cutting releases the connected bodies. Check your surroundings and your means of movement before cutting a tether in space.", PonderWorkshop.v(4, 2, 3));
        // Shifts the armor stand 0.6 blocks east from its current position to show the released
        // body drifting. The queued line is not moved with it.
        s.world().modifyEntity(actor, e -> e.setPos(e.position().add(.6, 0, 0))); s.idle(95); s.addKeyframe();
        // Draws the line again for 90 ticks, this time as the wearer's own tether for the
        // sneak-release step.
        PonderWorkshop.line(s, PonderWorkshop.v(1, 1, 3), PonderWorkshop.v(4, 2, 3), 90); status(s, "Release your own tether", -1);
        PonderWorkshop.say(s, "To release your own safety tether, sneak and use the cutters while aiming into empty space.", PonderWorkshop.v(4, 2, 3)); PonderWorkshop.control(s, PonderWorkshop.v(4, 2, 3), OxygenContent.ROPE_CUTTERS.get()); s.idle(95); s.addKeyframe();
        status(s, "Use with care in vacuum", -1);
        PonderWorkshop.say(s, "Cutters release ropes; they do not brake your motion. Use your jetpack or another secure attachment to control where you go next.", PonderWorkshop.v(4, 2, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows pipe connection, the pump driving flow, the pipe window and a broken route. All of
     * these use the gasNetwork layout, whose centre block is the pressure pump.
     */
    static void gasPipe(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "gas_pipe", "Connect a pressurized air network", Blocks.IRON_BLOCK); gasNetwork(s, u);
        status(s, "Connect the gas ports", -1);
        PonderWorkshop.say(s, "Join an Oxygenator and Gas Tank with Gas Pipes. Place adjacent pipe segments to form a continuous network.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Speed 32 is set on the pump at (3,1,3), and the forward flow marker runs from the
        // Oxygenator to the tank.
        new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), 32); flow(s, true);
        status(s, "Pump drives the flow", -1);
        PonderWorkshop.say(s, "Add a Pressure Pump and supply Create rotation to move pressurized air through the pipes. Pipes alone do not generate air.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Sets WINDOW on the pipe at x=2 to show the wrench toggle. The control hint shows a
        // Create wrench at the same spot.
        s.world().modifyBlock(PonderWorkshop.p(2, 1, 3), b -> b.setValue(GasPipeBlock.WINDOW, true), false); status(s, "Inspect through a window", -1);
        PonderWorkshop.say(s, "Use a Create wrench on a straight pipe to switch its viewing window. Keep the route connected to both machines.", PonderWorkshop.v(2, 1, 3)); PonderWorkshop.control(s, PonderWorkshop.v(2, 1, 3), AllItems.WRENCH.get()); s.idle(95); s.addKeyframe();
        // Hides the pipe at x=4, sliding it up out of view, and stops the pump. This breaks the
        // route in two ways at once.
        s.world().hideSection(u.select().position(4, 1, 3), net.minecraft.core.Direction.UP); new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), 0);
        status(s, "Broken route: no transfer", -1);
        PonderWorkshop.say(s, "A broken route stops transfer. Check pipe connections, pump direction and the source's air reserve when a tank does not fill.", PonderWorkshop.v(4, 1, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows charging, equipping and a short powered lift. The jetpack is first a loose item at the
     * tank and is then worn by the armor stand.
     */
    static void jetpack(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "space_jetpack", "Fly with pressurized air", Blocks.IRON_BLOCK); machine(s, u, OxygenContent.TANK.get());
        ElementLink<EntityElement> item = PonderWorkshop.display(s, OxygenContent.JETPACK.get(), PonderWorkshop.v(1, 2, 3));
        status(s, "Refill before departure", 0);
        // The 6,000 figure matches the air value astronaut puts into a jetpack stack.
        PonderWorkshop.say(s, "Open a Gas Tank containing pressurized air and put the Space Jetpack in a charging slot. Its reserve holds 6,000 units.", PonderWorkshop.v(3, 1, 3));
        PonderWorkshop.transfer(s, item, PonderWorkshop.v(1, 2, 3), PonderWorkshop.v(3, 2, 3), 50); s.idle(95); s.addKeyframe();
        // The item entity is removed first, so only the worn jetpack on the armor stand is left.
        s.world().modifyEntity(item, Entity::discard); ElementLink<EntityElement> actor = astronaut(s, OxygenContent.JETPACK.get(), EquipmentSlot.CHEST);
        status(s, "Equip in the chest slot", 1);
        PonderWorkshop.say(s, "Equip the charged jetpack in your chest slot. Use the Toggle Space Jetpack key listed in Controls to enable it.", PonderWorkshop.v(4, 2, 3)); s.idle(95); s.addKeyframe();
        // Raises the armor stand from Y 1 to Y 2 over 70 ticks as 1 + t/70, for example 1.5 at
        // t=35. Writing yo from the current Y before setPos gives the renderer a previous position
        // to blend from on each step.
        PonderWorkshop.animate(s, 70, (scene, t) -> scene.runWith(actor, e -> e.ifPresent(a -> { a.yo = a.getY(); a.setPos(4.5, 1 + t / 70d, 3.5); })));
        status(s, "Thrust consumes air", .7);
        PonderWorkshop.say(s, "Use the movement and jetpack thrust controls to manoeuvre. Check Controls for downward thrust and the pitch, yaw and roll bindings.", PonderWorkshop.v(4, 3, 3)); s.idle(95); s.addKeyframe();
        status(s, "Air reserve is finite", .3);
        PonderWorkshop.say(s, "Watch the air bar and return for refills. Switch the jetpack off when you want to stop applying thrust; existing momentum can remain in space.", PonderWorkshop.v(4, 3, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows charging, equipping and air use for the helmet, using the same tank and armor stand
     * layout as the jetpack scene.
     */
    static void helmet(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "space_helmet", "Carry a personal oxygen supply", Blocks.IRON_BLOCK); machine(s, u, OxygenContent.TANK.get());
        ElementLink<EntityElement> item = PonderWorkshop.display(s, OxygenContent.HELMET.get(), PonderWorkshop.v(1, 2, 3));
        status(s, "Charge with pressurized air", 0);
        // The 1,200 figure matches the air value astronaut puts into a helmet stack.
        PonderWorkshop.say(s, "Open a Gas Tank with pressurized air and place the Space Helmet in a charging slot. It can hold 1,200 seconds of oxygen.", PonderWorkshop.v(3, 1, 3));
        PonderWorkshop.transfer(s, item, PonderWorkshop.v(1, 2, 3), PonderWorkshop.v(3, 2, 3), 50); s.idle(95); s.addKeyframe();
        // The armor stand link is not kept because nothing later in this scene moves or changes
        // it.
        s.world().modifyEntity(item, Entity::discard); astronaut(s, OxygenContent.HELMET.get(), EquipmentSlot.HEAD);
        status(s, "Equip in the head slot", 1);
        PonderWorkshop.say(s, "Equip the charged helmet in your head slot before entering an environment without breathable air.", PonderWorkshop.v(4, 2, 3)); s.idle(95); s.addKeyframe();
        status(s, "Unsafe air uses oxygen", .65);
        PonderWorkshop.say(s, "When the surrounding air is unsafe, the helmet uses its stored oxygen. Check the item tooltip and oxygen bar to monitor your reserve.", PonderWorkshop.v(4, 2, 3)); s.idle(95); s.addKeyframe();
        status(s, "Refill before it empties", .25);
        PonderWorkshop.say(s, "Breathable surroundings preserve the helmet's oxygen. Return to a safe cabin or refill it in a Gas Tank before the reserve runs out.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows the pump's role in the gasNetwork route and its three rotation states. The sign of the
     * speed on the pump at (3,1,3) chooses which way the flow marker points.
     */
    static void pump(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "pressure_pump", "Move air between machines", Blocks.IRON_BLOCK); gasNetwork(s, u);
        status(s, "Pump in the pipe route", -1);
        PonderWorkshop.say(s, "Place a Pressure Pump inline between a source of pressurized air and a destination tank. Connect both sides with Gas Pipes.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), 32); flow(s, true);
        status(s, "Rotation drives transfer", -1);
        PonderWorkshop.say(s, "Supply Create rotational power to the pump. Check that its flow direction leads from the source toward the destination.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // The negative speed is paired with flow(false), which draws the line and control hint
        // from the tank end back toward the Oxygenator.
        new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), -32); flow(s, false);
        status(s, "Reverse the rotation", -1);
        PonderWorkshop.say(s, "Reversing rotation reverses the pumping direction. Use the direction appropriate to filling or emptying the connected tank.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), 0);
        status(s, "Stopped shaft: no pumping", -1);
        PonderWorkshop.say(s, "A stopped pump cannot drive transfer. Also check for empty sources, full destinations and disconnected pipes; the pump does not create air.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows the tank as a buffer and as a charging station. Its contents are set with fill rather
     * than by running the network.
     */
    static void tank(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "gas_tank", "Store air and refill equipment", Blocks.IRON_BLOCK); gasNetwork(s, u);
        status(s, "64,000-unit buffer", 0);
        PonderWorkshop.say(s, "A Gas Tank stores up to 64,000 units of pressurized air. Connect it to an air source using Gas Pipes and a powered Pressure Pump.", PonderWorkshop.v(5, 1, 3)); s.idle(95); s.addKeyframe();
        // Puts 48,000 units into the tank at x=5. Against the 64,000 stated for the tank this is
        // three quarters full, which matches the 0.75 panel value.
        flow(s, true); new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), 32); fill(s, PonderWorkshop.p(5, 1, 3), 48000); status(s, "Stored air ready", .75);
        PonderWorkshop.say(s, "Right-click the tank to view its stored air and charging slots. The tank can store air without a rotating shaft of its own.", PonderWorkshop.v(5, 1, 3)); PonderWorkshop.control(s, PonderWorkshop.v(5, 1, 3), OxygenContent.HELMET.get()); s.idle(95); s.addKeyframe();
        // The helmet display starts one block above the tank top and drops into it over 45 ticks.
        ElementLink<EntityElement> helmet = PonderWorkshop.display(s, OxygenContent.HELMET.get(), PonderWorkshop.v(5, 3, 3)); PonderWorkshop.transfer(s, helmet, PonderWorkshop.v(5, 3, 3), PonderWorkshop.v(5, 2, 3), 45); status(s, "Recharge equipment", .7);
        PonderWorkshop.say(s, "Put Space Helmets, air-powered Space Jetpacks or Create backtanks in its slots. They refill while the tank has air available.", PonderWorkshop.v(5, 1, 3)); s.idle(95); s.addKeyframe();
        // After charging, the helmet moves to (6,2,4), off to the south-east, to show it being
        // taken out.
        PonderWorkshop.transfer(s, helmet, PonderWorkshop.v(5, 2, 3), PonderWorkshop.v(6, 2, 4), 45); status(s, "Take the charged item", -1);
        PonderWorkshop.say(s, "Take your equipment out when charged. Charging consumes stored air, so keep the tank supplied before a long trip.", PonderWorkshop.v(6, 2, 4)); s.idle(95); s.markAsFinished();
    }

    /**
     * Shows the rear shaft and the two modes, collect and disperse. A glass wall and a powered
     * sensor stand for the sealed cabin.
     */
    static void oxygenator(SceneBuilder s, SceneBuildingUtil u) {
        PonderWorkshop.stage(s, u, "oxygenator", "Collect air or pressurize a cabin", Blocks.IRON_BLOCK); machine(s, u, OxygenContent.OXYGENATOR.get()); shaft(s, u);
        status(s, "Rear shaft connection", -1);
        PonderWorkshop.say(s, "Connect rotational power to the Oxygenator's rear shaft. Its two modes depend on rotation viewed into that rear connection.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Speed -32 is shown as collecting, and fill sets the Oxygenator's stored air to 32,000.
        // The panel shows 0.5 for this step.
        new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), -32); fill(s, PonderWorkshop.p(3, 1, 3), 32000); status(s, "Clockwise: collect air", .5);
        PonderWorkshop.say(s, "Clockwise rotation collects available breathable air into storage. It cannot harvest breathable air from empty vacuum.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Raises a 5-wide, 3-high glass wall along z=5, from x 1 to 5 and y 1 to 3, for the sealed
        // room the air is released into.
        new CreateSceneBuilder(s).world().setKineticSpeed(u.select().position(3, 1, 3), 32); s.world().setBlocks(u.select().fromTo(1, 1, 5, 5, 3, 5), Blocks.GLASS.defaultBlockState(), false); s.world().showSection(u.select().fromTo(1, 1, 5, 5, 3, 5), net.minecraft.core.Direction.DOWN); status(s, "Anticlockwise: disperse", .35);
        PonderWorkshop.say(s, "Anticlockwise rotation disperses stored air into a sealed room. Supply air from storage and close openings in the cabin.", PonderWorkshop.v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // The sensor at x=5 is placed with POWERED already set, to show breathable air being
        // confirmed.
        s.world().setBlock(PonderWorkshop.p(5, 1, 3), ModBlocks.OXYGEN_SENSOR.get().defaultBlockState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED, true), false); s.world().showSection(u.select().position(5, 1, 3), net.minecraft.core.Direction.DOWN); status(s, "Verify breathable air", -1);
        PonderWorkshop.say(s, "Use a separately powered Oxygen Sensor to confirm the cabin is breathable. Leaks and an exhausted air reserve prevent reliable life support.", PonderWorkshop.v(5, 1, 3)); s.idle(95); s.markAsFinished();
    }

    // Places the featured block at the scene centre, turned north when it has a facing.
    private static void machine(SceneBuilder s, SceneBuildingUtil u, Block block) {
        // Starts from the default state, so each call resets any earlier block-state changes at
        // the centre.
        BlockState b = block.defaultBlockState();
        // Only the six-way FACING property is checked. Blocks with a horizontal facing or an axis
        // keep their default orientation.
        if (b.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING)) b = b.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING, net.minecraft.core.Direction.NORTH);
        // Every scene that uses this helper relies on (3,1,3) being this block for its later NBT
        // edits, kinetic speeds and tank writes.
        s.world().setBlock(PonderWorkshop.p(3, 1, 3), b, false); s.world().showSection(u.select().position(3, 1, 3), net.minecraft.core.Direction.DOWN);
    }
    /**
     * Passes the phase text and progress unchanged to PonderWorkshop.panel under the fixed
     * "equipment" key. The scenes pass either -1 or a value from 0 to 1.
     */
    private static void status(SceneBuilder s, String phase, double progress) { PonderWorkshop.panel(s, "equipment", phase, progress); }
    /**
     * Adds a connector at (3,2,3), facing up, just above the centre block. wirePower links it to
     * (1,1,1) and (1,2,1) in the north-west corner, and the final flag is passed through as true.
     */
    private static void power(SceneBuilder s, SceneBuildingUtil u) { PonderWorkshop.wirePower(s, u, PonderWorkshop.p(3, 2, 3), net.minecraft.core.Direction.UP, PonderWorkshop.p(1, 1, 1), PonderWorkshop.p(1, 2, 1), true); }
    /**
     * The Z-axis shaft at (3,1,4) is directly south of the centre. When machine has turned the
     * block north, that puts the shaft at its rear. It slides in from the south.
     */
    private static void shaft(SceneBuilder s, SceneBuildingUtil u) { s.world().setBlock(PonderWorkshop.p(3, 1, 4), AllBlocks.SHAFT.getDefaultState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.AXIS, net.minecraft.core.Direction.Axis.Z), false); s.world().showSection(u.select().position(3, 1, 4), net.minecraft.core.Direction.SOUTH); }
    /**
     * ActiveUntil is Long.MAX_VALUE when powered and 0 otherwise. ThawProgress is always
     * overwritten, and every caller passes 0, so each call also resets thaw progress.
     */
    private static void labActive(SceneBuilder s, SceneBuildingUtil u, boolean powered, int progress) { s.world().modifyBlockEntityNBT(u.select().position(3, 1, 3), LabMachine.class, n -> { n.putBoolean("WirePowered", powered); n.putLong("ActiveUntil", powered ? Long.MAX_VALUE : 0L); n.putInt("ThawProgress", progress); }); }
    /**
     * Sets the slide visual and an unlimited ActiveUntil but leaves WirePowered unchanged, so the
     * microscope scene never needs wire power.
     */
    private static void labSample(SceneBuilder s, SceneBuildingUtil u) { s.world().modifyBlockEntityNBT(u.select().position(3, 1, 3), LabMachine.class, n -> { n.putBoolean("VisualSample", true); n.putLong("ActiveUntil", Long.MAX_VALUE); }); }
    // Armor stand stand-in for a player, wearing the given item pre-filled with air.
    private static ElementLink<EntityElement> astronaut(SceneBuilder s, Item item, EquipmentSlot slot) {
        // The stand is at (4.5, 1, 3.5), one block east of the centre, with no gravity, arms shown
        // and iron leggings and boots. A SpaceHelmet stack is given 1,200 air and a SpaceJetpack
        // stack 6,000, while any other item is worn as a plain stack.
        return s.world().createEntity(level -> { ArmorStand a = new ArmorStand(level, 4.5, 1, 3.5); a.setNoGravity(true); a.setShowArms(true); a.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS)); a.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS)); ItemStack stack = new ItemStack(item); if (item instanceof SpaceHelmet) SpaceHelmet.air(stack, 1200); if (item instanceof SpaceJetpack) SpaceJetpack.air(stack, 6000); a.setItemSlot(slot, stack); return a; });
    }
    /**
     * Lays out the air network along the z=3 row: Oxygenator at x=1, pipes at x=2 and x=4, pump at
     * the centre and tank at x=5. A cogwheel south of the pump takes the kinetic speeds the scenes
     * set.
     */
    private static void gasNetwork(SceneBuilder s, SceneBuildingUtil u) {
        s.world().setBlock(PonderWorkshop.p(1, 1, 3), OxygenContent.OXYGENATOR.get().defaultBlockState(), false); s.world().setBlock(PonderWorkshop.p(5, 1, 3), OxygenContent.TANK.get().defaultBlockState(), false);
        // Both pipes come from getAxisState along X, so they run east–west between their
        // neighbours.
        for (int x : new int[] { 2, 4 }) s.world().setBlock(PonderWorkshop.p(x, 1, 3), OxygenContent.PIPE.get().getAxisState(net.minecraft.core.Direction.Axis.X), false);
        // The pump faces east, toward the tank, matching the forward flow that flow(true) draws
        // from x=1 to x=5.
        s.world().setBlock(PonderWorkshop.p(3, 1, 3), OxygenContent.PUMP.get().defaultBlockState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING, net.minecraft.core.Direction.EAST), false);
        // The whole row is shown in one section. The X-axis cogwheel at (3,1,4) slides in from the
        // south, and the Oxygenator is filled with 64,000 units so the route has a source.
        s.world().showSection(u.select().fromTo(1, 1, 3, 5, 1, 3), net.minecraft.core.Direction.DOWN); s.world().setBlock(PonderWorkshop.p(3, 1, 4), AllBlocks.COGWHEEL.getDefaultState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.AXIS, net.minecraft.core.Direction.Axis.X), false); s.world().showSection(u.select().position(3, 1, 4), net.minecraft.core.Direction.SOUTH); fill(s, PonderWorkshop.p(1, 1, 3), 64000);
    }
    /**
     * forward true draws the 85-tick line from x=1 to x=5 and puts a pipe-item control hint over
     * the destination at x=5. false swaps both ends, so the hint sits over x=1.
     */
    private static void flow(SceneBuilder s, boolean forward) { PonderWorkshop.line(s, PonderWorkshop.v(forward ? 1 : 5, 2, 3), PonderWorkshop.v(forward ? 5 : 1, 2, 3), 85); s.overlay().showControls(PonderWorkshop.v(forward ? 5 : 1, 2, 3), net.createmod.catnip.math.Pointing.DOWN, 60).withItem(OxygenContent.PIPE.get().asItem().getDefaultInstance()); }
    /**
     * Queued as an instruction that replaces the air stored in the GasMachine at pos with the
     * given amount. If the block entity there is not a GasMachine, nothing changes.
     */
    private static void fill(SceneBuilder s, BlockPos pos, int amount) { s.addInstruction(scene -> { if (scene.getWorld().getBlockEntity(pos) instanceof GasMachine tank) tank.air.setFluid(new net.neoforged.neoforge.fluids.FluidStack(OxygenContent.AIR.get(), amount)); }); }
    private PonderEquipment() {}
}
