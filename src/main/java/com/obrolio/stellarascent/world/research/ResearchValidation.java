/*
 * Runs a two-stage in-game check of blueprint research, and every failed condition throws
 * IllegalStateException through check. prepare enables research and confirms that a locked helmet
 * recipe is refused by survival crafting, a workbench grid, shift-clicking, a vanilla crafter and
 * a Create mechanical crafter. It stores the fixture position and crafter in static fields.
 * afterPurchase reads those fields, so prepare must run first on the same server, and life_support
 * must be bought in between. afterPurchase then covers team merging, persistence, one-time core
 * rewards, unlock-all and thruster upgrades.
 */
package com.obrolio.stellarascent.world.research;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.SpaceHelmet;
import com.obrolio.stellarascent.world.party.PartyData;
import com.obrolio.stellarascent.world.starforge.DarkMatterFuel;
import com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity;
import com.simibubi.create.content.kinetics.crafter.RecipeGridHandler;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster.IonThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.joml.Vector3d;

public final class ResearchValidation {
    /**
     * Fixed identity for the second team member that afterPurchase joins to the player's team
     * after it already has its own progress.
     */
    private static final UUID late = UUID.fromString("3f1a3aaf-1d73-4e13-a927-4ec087d5b8c0");
    /**
     * used is how much fuel, burn time or energy a thruster consumed during engine's ticks, and
     * thrust is the thrust it reported afterwards.
     */
    private record Sample(int used, double thrust) {}
    /**
     * Set by prepare and reused by afterPurchase. The crafter keeps the two-per-slot ingredients
     * that it refused to craft while the recipe was locked.
     */
    private static BlockPos fixture; private static CrafterBlockEntity crafter;
    private ResearchValidation() {}

    /**
     * Before enabling research, this checks that a legacy world leaves the helmet craftable. After
     * enabling, it checks that each automation path refuses the recipe without using up items.
     * Every stack is given a count of 2, so a wrongly consumed craft shows up as a drop to 1.
     */
    public static void prepare(ServerPlayer p) throws Exception {
        ResearchHelpValidation.run(p);
        ServerLevel level = p.serverLevel();
        check(!ResearchService.enabled(level), "Legacy fixture unexpectedly enabled research");
        check(ResearchService.allowed(p, new ItemStack(OxygenContent.HELMET.get())), "Existing world recipe changed");
        p.setGameMode(GameType.SURVIVAL);
        // Invulnerability keeps the survival-mode player alive through the later block placements
        // and engine runs.
        p.getAbilities().invulnerable = true; p.onUpdateAbilities();
        command(p, "astralresearch enable");
        check(ResearchService.enabled(level), "Enable command failed");
        check(!ResearchService.allowed(p, new ItemStack(OxygenContent.HELMET.get())), "Unresearched survival recipe allowed");
        check(!ResearchService.allowed(p, new ItemStack(ModItems.TIME_WARPER.get())), "Time Warper blueprint was not locked");
        check(level.getRecipeManager().byKey(ResourceLocation.parse("stellarascent:time_warper")).isPresent(), "Time Warper recipe missing");
        check(!ResearchService.staffAllowed(p), "Unresearched survival staff permission granted");
        ItemStack infinite = new ItemStack(OxygenContent.CREATIVE_HELMET.get());
        // Draining the creative helmet to 0 must have no effect: its air still reads 1200
        // afterwards.
        SpaceHelmet.air(infinite, 0);
        check(SpaceHelmet.air(infinite) == 1200 && !infinite.isDamageableItem(), "Creative helmet oxygen or durability is finite");
        // A save and load round trip proves that the unlimited flag is stored in the item data and
        // is not only set at runtime.
        ItemStack restored=ItemStack.parseOptional(level.registryAccess(),(CompoundTag)infinite.saveOptional(level.registryAccess()));
        check(SpaceHelmet.infinite(restored),"Creative helmet lost unlimited supply during save/load");

        ServerSubLevel body = HugeWorldRuntime.habitat(p).scene().body();
        // A point offset by 16, 8 and 12 from the player is passed through the inverse of the
        // habitat body's logical pose, so the fixture blocks land in the body's own coordinates.
        Vector3d local = body.logicalPose().transformPositionInverse(new Vector3d(p.getX()+16, p.getY()+8, p.getZ()+12));
        fixture = BlockPos.containing(local.x, local.y, local.z);
        check(grid(p).getSlot(0).getItem().isEmpty(), "Workbench displayed a locked output");
        List<ItemStack> ingredients = helmet(level);
        List<ItemStack> input = ingredients.stream().map(s -> s.copyWithCount(2)).toList();
        CraftingMenu menu = grid(p); int before = menu.getSlot(1).getItem().getCount();
        // Slot 0 is the result slot. A refused shift-click returns an empty stack and leaves slot
        // 1 at its starting count.
        check(menu.quickMoveStack(p,0).isEmpty() && menu.getSlot(1).getItem().getCount()==before, "Locked shift craft consumed ingredients");
        level.setBlock(fixture, Blocks.CRAFTER.defaultBlockState(), 3, 0); crafter=(CrafterBlockEntity)level.getBlockEntity(fixture);
        // The owner is set before dispensing, because the lock check is made against the owner's
        // research.
        ResearchService.owner(crafter,p.getUUID()); fill(crafter,input); dispense(level);
        // Slot 0 still holding 2 means the dispense crafted nothing. afterPurchase expects this
        // same crafter to drop to 1.
        check(crafter.getItem(0).getCount()==2,"Locked vanilla crafter consumed ingredients");
        mechanical(p,false);
        long beforePoints=ResearchService.progress(p).points();command(p,"astralpoints give "+p.getGameProfile().getName()+" 500");
        check(ResearchService.progress(p).points()==beforePoints+500,"Point command awarded wrong amount");
        ResearchService.sync(p,false,"");
        StellarAscent.LOGGER.info("ASTRAL RESEARCH LOCKS PASSED: legacy world unchanged, survival/workbench/shift crafting and vanilla/Create automation reject locked blueprints without consuming a recipe");
    }

    /**
     * The crafter from prepare, which still holds 2 per slot, must now craft once and drop to 1.
     * The mechanical crafter must also leave IDLE.
     */
    public static void afterPurchase(ServerPlayer p) throws Exception {
        ServerLevel level = p.serverLevel();
        check(ResearchService.progress(p).has("life_support"), "Network purchase did not unlock blueprint");
        check(grid(p).getSlot(0).getItem().is(OxygenContent.HELMET.get()), "Researched workbench output missing");
        dispense(level); check(crafter.getItem(0).getCount()==1,"Researched vanilla crafter failed");
        mechanical(p,true);
        PartyData party=PartyData.get(level);
        ResearchProgress progress=ResearchService.progress(p); long wallet=progress.points();
        // The late member spends and earns on its own before joining. This gives it a purchase and
        // 43 points that the merge must add exactly once.
        ResearchProgress personal=party.personal(late).research(); personal.record("journal","once"); personal.buy("survey_equipment"); personal.give(43);
        PartyData.Team team=party.create(p.getUUID(),"Astral Flight School"); party.invite(p.getUUID(),late); party.join(late,team.id());
        check(ResearchService.progress(p).points()==wallet+43 && ResearchService.progress(p).has("survey_equipment") && ResearchService.progress(p).has("life_support"),"Late join did not merge existing progress and wallet exactly");
        // Three leave and rejoin cycles must each leave the balance at wallet+43. Re-merging on
        // every join would add another 43 each time.
        for(int i=0;i<3;i++){party.leave(late);party.invite(p.getUUID(),late);party.join(late,team.id());check(ResearchService.progress(p).points()==wallet+43,"Leave/rejoin minted currency");} 
        // Saving and reloading the party data must keep the shared balance and both unlocked nodes
        // for both members.
        PartyData loaded=PartyData.load(party.save(new CompoundTag(),level.registryAccess()),level.registryAccess());check(loaded.progress(p.getUUID()).research().points()==wallet+43 && loaded.progress(late).research().unlocked().containsAll(List.of("life_support","survey_equipment")),"Team research did not survive persistence");
        // Sending the same core id "91" twice must award points only the first time.
        ResearchService.event(p,"cores","91");long once=ResearchService.progress(p).points();ResearchService.event(p,"cores","91");check(ResearchService.progress(p).points()==once,"Revisited core awarded points twice");
        // The baseline thrusters are laid out in a grid. Because i++ runs before i/3, the
        // positions are (0,5), (3,5), (6,8), (0,8) and (3,8) as x and z offsets, so no two engines
        // share a block.
        LinkedHashMap<String,Sample>baseline=new LinkedHashMap<>();int i=0;for(String type:List.of("thruster","liquid_vector_thruster","ion_thruster","vector_thruster","solid_fuel_thruster"))baseline.put(type,engine(p,type,fixture.offset((i++%3)*3,0,5+(i/3)*3),false));
        // Unlock-all must grant every catalog node without spending points from the wallet.
        long balance=ResearchService.progress(p).points(); command(p,"astralresearch unlockall "+p.getGameProfile().getName()); check(ResearchService.progress(p).unlocked().size()==ResearchCatalog.nodes().size()&&ResearchService.progress(p).points()==balance,"Unlock-all changed wallet or missed blueprints");
        check(ResearchService.staffAllowed(p),"Researched staff cannot be used in survival");for(String output:List.of("stellarascent:time_warper","simulated:creative_physics_staff","stellarascent:creative_space_jetpack","stellarascent:creative_gas_tank","stellarascent:creative_space_helmet")){ItemStack stack=new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(output)));check(!stack.isEmpty()&&ResearchService.allowed(p,stack),"Missing/unavailable creative blueprint "+output);} 
        // Upgraded engines use a second row starting at z 14. Fuel use must fall to about half: a
        // baseline of 40 passes at 20 or 22 (ratio 0.55) but fails at 23 (0.575). Thrust must
        // match within 0.1% of the baseline, with a minimum tolerance of 0.01.
        i=0;for(String type:baseline.keySet()){Sample upgraded=engine(p,type,fixture.offset((i++%3)*3,0,14+(i/3)*3),true);Sample b=baseline.get(type);check(b.used>0&&upgraded.used>0&&Math.abs((double)upgraded.used/b.used-.5)<.06,"Fuel efficiency wrong for "+type+": "+b+" -> "+upgraded);check(Math.abs(upgraded.thrust-b.thrust)<Math.max(.01,b.thrust*.001),"Upgrade reduced thrust for "+ type+": "+b+" -> "+upgraded);StellarAscent.LOGGER.info("ASTRAL PROPULSION PASSED: {} resource {} -> {} at equal thrust {}",type,b.used,upgraded.used,upgraded.thrust);} 
        // A failure factor of 0 after unlock-all means full reliability. Disabling research must
        // make the helmet craftable again before it is re-enabled.
        check(Math.abs(ResearchService.progress(p).failureFactor()-0)<1e-9,"Complete debris shielding wrong");command(p,"astralresearch disable");check(ResearchService.allowed(p,new ItemStack(OxygenContent.HELMET.get())),"Disabled progression restricted recipe");command(p,"astralresearch enable");ResearchService.sync(p,false,"");
        PrehistoricMissionValidation.run(p,fixture.offset(-3,0,0));
StellarAscent.LOGGER.info("ASTRAL RESEARCH SERVER PASSED: real blueprint purchase/crafters, operator commands, late team merge with zero replay/refund, repeated leave/rejoin, save reload, unique core rewards, five native fuel types preserve thrust, reliability tiers, world mode");}

    /**
     * Places the named thruster pointing up, fuels it and forces it to full power, then measures
     * the fuel it uses and the thrust it gives. It also checks that a full save and reload keeps
     * the research owner, and that the fuel and failure multipliers match the upgrade state (0.5
     * and 0 when upgraded, 1 and 1 otherwise).
     */
    private static Sample engine(ServerPlayer p,String type,BlockPos pos,boolean upgraded)throws Exception{ServerLevel level=p.serverLevel();Block block=BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("createpropulsion",type));level.setBlock(pos,block.defaultBlockState().setValue(BlockStateProperties.FACING,Direction.UP),3,0);AbstractThrusterBlockEntity be=(AbstractThrusterBlockEntity)level.getBlockEntity(pos);be.initialize();ResearchService.owner(be,p.getUUID());
        // Each thruster kind is fuelled through its own path: energy for ion, 16 coal for solid
        // fuel, and for liquid thrusters, 100000 mB of the first registered non-dark source fluid
        // that the thruster accepts as fuel.
        if(be instanceof IonThrusterBlockEntity ion&&be.isIon())ion.getEnergyHandler(null).receiveEnergy(Integer.MAX_VALUE,false);
        else if(be instanceof SolidFuelThrusterBlockEntity solid)solid.setFuelStack(new ItemStack(net.minecraft.world.item.Items.COAL,16));
        else if(be instanceof ThrusterBlockEntity liquid){Fluid fuel=(Fluid)BuiltInRegistries.FLUID.stream().filter(f->!DarkMatterFuel.dark(f)&&f.isSource(f.defaultFluidState())&&liquid.getFuelProperties(f)!=null).findFirst().orElseThrow();liquid.getFluidHandler(null).fill(new FluidStack(fuel,100000),IFluidHandler.FluidAction.EXECUTE);}
        // Skip startup and obstruction checks so the engine runs at full power right away
        CompoundTag tag=be.saveWithoutMetadata(level.registryAccess());tag.putInt("StartupTicks",10);tag.putBoolean("StartupOperational",true);tag.putFloat("StartupFadePower",1);tag.putInt("emptyBlocks",10);tag.putFloat("ObstructionEfficiency",1);be.loadWithComponents(tag,level.registryAccess());be.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL);be.setDigitalInput(1);ResearchEngines.refresh(be);AbstractThrusterBlockEntity copy=(AbstractThrusterBlockEntity)BlockEntity.loadStatic(pos,be.getBlockState(),be.saveWithFullMetadata(level.registryAccess()),level.registryAccess());check(p.getUUID().equals(ResearchService.owner(copy)),"Native assembly NBT lost research owner");check(Math.abs(ResearchEngines.fuel(be)-(upgraded?.5:1))<1e-9,"Engine did not use its owner's team upgrades");check(Math.abs(ResearchEngines.failure(be)-(upgraded?0:1))<1e-9,"Engine did not use reliability research");int before=resource(be);if(be instanceof SolidFuelThrusterBlockEntity){Method m=be.getClass().getDeclaredMethod("tickFuel");m.setAccessible(true);for(int i=0;i<100;i++)m.invoke(be);be.getClass().getMethod("updateThrust",BlockState.class).invoke(be,be.getBlockState());}else for(int i=0;i<4;i++)be.getClass().getMethod("updateThrust",BlockState.class).invoke(be,be.getBlockState());
        // A thruster that produced no thrust would make the fuel ratio check meaningless, so it
        // fails here.
        double thrust=be.getCurrentThrust();check(thrust>0,"Fixture engine not producing thrust: "+type);return new Sample(before-resource(be),thrust);}
    /**
     * Solid-fuel thrusters are measured by remaining burn time and all others by stored fuel in
     * mB, so a Sample only compares engines of the same type.
     */
    private static int resource(AbstractThrusterBlockEntity be){if(be instanceof SolidFuelThrusterBlockEntity s)return s.getDisplayBurnTimeRemaining();return be.getFuelAmountMb();}

    // Forces the mechanical crafter straight into its assembling phase with a full helmet grid
    private static void mechanical(ServerPlayer p,boolean unlocked)throws Exception{ServerLevel level=p.serverLevel();BlockPos at=fixture.east(4);Block block=BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create:mechanical_crafter"));level.setBlock(at,block.defaultBlockState(),3,0);MechanicalCrafterBlockEntity be=(MechanicalCrafterBlockEntity)level.getBlockEntity(at);ResearchService.owner(be,p.getUUID());
        // Grid rows run with x = i%3 and y = 2-i/3, so ingredient 0 sits at (0,2) and ingredient 8
        // at (2,0). Before any forcing, the grid must form a valid recipe. After one tick with
        // countDown at -1, a locked owner should send the phase back to IDLE, and an unlocked one
        // should move it on. The block is then removed so both calls can reuse the spot.
        CompoundTag tag=new CompoundTag();ListTag rows=new ListTag();List<ItemStack> ingredients=helmet(level);for(int i=0;i<9;i++){CompoundTag row=new CompoundTag();row.putInt("x",i%3);row.putInt("y",2-i/3);row.put("item",ingredients.get(i).saveOptional(level.registryAccess()));rows.add(row);}tag.put("Grid",rows);RecipeGridHandler.GroupedItems grouped=RecipeGridHandler.GroupedItems.read(tag,level.registryAccess());check(RecipeGridHandler.tryToApplyRecipe(level,grouped)!=null,"Mechanical fixture recipe invalid");Field groupedField=be.getClass().getDeclaredField("groupedItems");groupedField.setAccessible(true);groupedField.set(be,grouped);Field phase=be.getClass().getDeclaredField("phase");phase.setAccessible(true);Object assembling=Arrays.stream(phase.getType().getEnumConstants()).filter(v->v.toString().equals("ASSEMBLING")).findFirst().orElseThrow();phase.set(be,assembling);Field countdown=be.getClass().getDeclaredField("countDown");countdown.setAccessible(true);countdown.setInt(be,-1);be.tick();String after=phase.get(be).toString();check(unlocked?!after.equals("IDLE"):after.equals("IDLE"),"Mechanical blueprint enforcement wrong: "+after+" unlocked="+unlocked);level.removeBlock(at,false);}
    /**
     * Builds a fresh workbench menu each time with two of every helmet ingredient in slots 1 to 9,
     * so the result shown in slot 0 shows what the lock allows.
     */
    private static CraftingMenu grid(ServerPlayer p){CraftingMenu menu=new CraftingMenu(99,p.getInventory(),ContainerLevelAccess.create(p.level(),p.blockPosition()));List<ItemStack> items=helmet(p.serverLevel());for(int i=0;i<9;i++)menu.getSlot(i+1).set(items.get(i).copyWithCount(2));return menu;}
    /**
     * The helmet layout: iron across the top, glass on both sides of an empty centre, and iron,
     * copper, iron along the bottom.
     */
    private static List<ItemStack> helmet(ServerLevel level){return List.of(new ItemStack(Items.IRON_INGOT),new ItemStack(Items.IRON_INGOT),new ItemStack(Items.IRON_INGOT),new ItemStack(Items.GLASS),ItemStack.EMPTY,new ItemStack(Items.GLASS),new ItemStack(Items.IRON_INGOT),new ItemStack(Items.COPPER_INGOT),new ItemStack(Items.IRON_INGOT));}
    /**
     * Copies each stack so that what the crafter consumes does not change the shared ingredient
     * list.
     */
    private static void fill(CrafterBlockEntity be,List<ItemStack> items){for(int i=0;i<9;i++)be.setItem(i,items.get(i).copy());}
    /**
     * Calls the crafter's dispense routine directly through reflection on the block at fixture,
     * without needing a redstone pulse.
     */
    private static void dispense(ServerLevel level)throws Exception{Method m=CrafterBlock.class.getDeclaredMethod("dispenseFrom",BlockState.class,ServerLevel.class,BlockPos.class);m.setAccessible(true);m.invoke(Blocks.CRAFTER,level.getBlockState(fixture),level,fixture);}
    /**
     * Runs with permission level 2 and treats a zero result as failure.
     */
    private static void command(ServerPlayer p,String command)throws Exception{check(p.server.getCommands().getDispatcher().execute(command,p.createCommandSourceStack().withPermission(2))>0,"Command failed: "+command);}
    /**
     * Throws on the first failed condition, which ends the current stage.
     */
    private static void check(boolean ok,String message){if(!ok)throw new IllegalStateException(message);}
}
