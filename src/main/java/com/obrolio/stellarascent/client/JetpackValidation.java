/*
 * Runs a staged in-game check of the jetpack, helmet and comet features, driven by one tick call
 * per client frame until it returns true. The first stage hands setup to the integrated server
 * thread, which equips the player and runs the equipment and dye checks there. Later stages press
 * real key mappings, read back thrust, nozzle throttles, fuel, angular velocity and render
 * counters, and grab screenshots. The static fields carry state between ticks and between the
 * client and server threads. Any failed check throws IllegalStateException out of tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.oxygen.JetpackNozzles;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.SpaceHelmet;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.ArmorDyeRecipe;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Static-only state machine with stage order 0, 1, 2, 5, 6, 3, 4; tick sets stage and resets ticks
 * at each step.
 */
final class JetpackValidation {
    /**
     * Ticks spent in the current stage; zeroed at every stage change, so the 600-tick timeout
     * applies to each stage separately.
     */
    private static int ticks;
    private static int stage;
    /**
     * Set by the server-thread setup lambda and read on the client thread, hence volatile.
     */
    private static volatile boolean ready;
    /**
     * Holds any throwable caught on the server thread so the next client tick can rethrow it.
     */
    private static volatile Throwable failure;
    /**
     * Torso orientation captured in stage 1; later stages compare against it to prove that mouse
     * and translation input leave the torso alone.
     */
    private static Quaterniond body;
    /**
     * Jetpack air read on the server thread at stage-2 tick 97 and checked on the client after
     * tick 105.
     */
    private static volatile int fuel;
    /**
     * Angular velocity sampled at phase 11 of each stage-5 axis, after the key release; later
     * phases compare against it.
     */
    private static Vec3 coast;
    /**
     * Comet draw counter taken when stage 6 begins, so the stage can require that it grew.
     */
    private static long cometDraws;

    /**
     * Advances the run by one step; returns false while it is still running, true once all stages
     * pass, and throws on a failed check, a server-side failure or a timeout.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Jetpack fixture", failure);
        // Waits without counting ticks until a local player exists and the universe view is
        // active.
        if (mc.player == null || !ClientUniverse.active()) return false;
        mc.options.pauseOnLostFocus = false;
        // Counts this tick before any stage check runs, so a stage entered in this same call
        // starts at tick 0.
        if (++ticks > 600) throw new IllegalStateException("Jetpack fixture timed out at " + stage);
        if (stage == 0) {
            stage = 1;
            ticks = 0;
            UUID id = mc.player.getUUID();
            // Player and item setup must run on the server thread; only the UUID crosses over, and
            // the player is looked up again there.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                    p.setGameMode(GameType.CREATIVE);
                    validateDyes(p);
                    p.getAbilities().flying = false;
                    p.onUpdateAbilities();
                    // Puts the player at approach 0 and stores an asteroid position 0.2 above the
                    // observer with zero velocity, then clears spaceFlyEnabled so the jetpack, not
                    // space flight, gives the movement.
                    UniverseTravel.approach(p, 0);
                    UniverseTravel.storeAsteroidPosition(
                        p, UniverseTravel.observer(p).add(0, 0.2, 0), Vec3.ZERO
                    );
                    SpaceData data = SpaceData.load(p);
                    data.spaceFlyEnabled = false;
                    data.save(p);

                    ItemStack helmet = new ItemStack(OxygenContent.HELMET.get());
                    // Full jetpack air of 6000 is the baseline for the stage-2 fuel window of 5900
                    // to 5990.
                    SpaceHelmet.air(helmet, 1200);
                    p.setItemSlot(EquipmentSlot.HEAD, helmet);
                    ItemStack pack = new ItemStack(OxygenContent.JETPACK.get());
                    SpaceJetpack.air(pack, 6000);
                    p.setItemSlot(EquipmentSlot.CHEST, pack);
                    SpaceJetpack.toggle(p);
                    UniverseService.send(p);
                    // Set only after every setup step succeeds; any exception instead lands in
                    // failure.
                    ready = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        // Stage 1 waits more than 40 ticks after setup, then also for ready, transit mode and an
        // active jetpack.
        if (stage == 1 && ready && ticks > 40 && ClientUniverse.transit()
            && SpaceJetpack.active(mc.player)) {
            require(FreeFlightCamera.active(mc.player), "free camera active");
            // Quaternion dot products are taken in absolute value because q and -q give the same
            // rotation; a value near 1 means no change. A 260 by -150 mouse move must leave the
            // torso within 1e-10 while turning the view past 0.99.
            FreeFlightCamera.aim(0, 0);
            body = FreeFlightCamera.bodyRotation(1f);
            FreeFlightCamera.mouse(mc.player, 260, -150);
            require(Math.abs(body.dot(FreeFlightCamera.bodyRotation(1f))) > 0.9999999999,
                "mouse cannot rotate torso");
            require(Math.abs(body.dot(FreeFlightCamera.rotation(1f))) < 0.99,
                "mouse still rotates view");
            checkItems(mc);
            checkHud();
            checkComets();
            stage = 2;
            ticks = 0;
        }
        if (stage == 2) {
            if (mc.screen != null) mc.setScreen(null);
            // Every 16 ticks is one movement axis: the key for axis i is held in phases 0 to 9.
            // Axis 6 (ticks 96 to 111) holds forward and right together for phases 0 to 4. For
            // example, tick 37 is axis 2, phase 5, with the left key down.
            int axis = ticks / 16;
            int phase = ticks % 16;
            KeyMapping[] keys = {mc.options.keyUp, mc.options.keyDown, mc.options.keyLeft,
                mc.options.keyRight, mc.options.keyJump, SpaceEquipmentClient.DOWN};
            for (int i = 0; i < 6; i++) {
                keys[i].setDown(axis == i && phase < 10 || axis == 6 && phase < 5
                    && (i == 0 || i == 3));
            }
            // Checked every stage-2 tick, including while keys are released.
            require(Math.abs(body.dot(FreeFlightCamera.bodyRotation(1f))) > 0.999999,
                "translation must not rotate torso");
            // At phase 5 the thrust is rotated into the suit frame by the conjugate of the body
            // pose. It must point along the unit axis for that key, in the same order as the keys
            // array: forward -z, back +z, left -x, right +x, jump +y, DOWN -y.
            if (axis < 6 && phase == 5) {
                Vec3 force = SpaceEquipmentClient.lastThrust();
                Vector3d local = SpaceEquipmentClient.bodyPose(mc.player).conjugate()
                    .transform(new Vector3d(force.x, force.y, force.z));
                Vec3 expected = new Vec3[]{new Vec3(0, 0, -1), new Vec3(0, 0, 1),
                    new Vec3(-1, 0, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0),
                    new Vec3(0, -1, 0)}[axis];
                require(new Vec3(local.x, local.y, local.z).normalize()
                    .distanceTo(expected) < 1.0e-6,
                    "Movement stays in suit axes when looking away: " + axis);
                // A nozzle counts as lit above throttle 0.015. Every lit nozzle's exhaust must
                // point almost straight against the expected motion (dot below -0.999), and
                // exactly four must be lit.
                double[] jets = JetpackEffects.throttles(mc.player.getUUID());
                int active = 0;
                for (int i = 0; i < jets.length; i++) {
                    if (jets[i] > 0.015) {
                        active++;
                        require(JetpackNozzles.ALL.get(i).exhaust().dot(expected) < -0.999,
                            "Visible plume opposes requested movement: " + axis
                                + " nozzle " + i);
                    }
                }
                require(active == 4, "Exactly four visible jets for movement "
                    + axis + ": " + active);
            }
            // Tick 100 is axis 6, phase 4, the last tick with forward and right held. Both body
            // components must stay above 0.95 in size, so diagonal input is not scaled down.
            if (ticks == 100) {
                Vec3 force = SpaceEquipmentClient.lastThrust();
                Vector3d local = SpaceEquipmentClient.bodyPose(mc.player).conjugate()
                    .transform(new Vector3d(force.x, force.y, force.z));
                require(local.x > 0.95 && local.z < -0.95,
                    "W+D retains full force on both body axes");
            }
            if (ticks == 100) {
                Screenshot.grab(
                    mc.gameDirectory, "dev229-jetpack-hud.png",
                    mc.getMainRenderTarget(), m -> {}
                );
            }
            // Fuel is read on the server at tick 97 so the volatile value has arrived before the
            // check after tick 105. By then every key has been up since tick 101, so the thrust
            // must be zero.
            if (ticks == 97) {
                UUID id = mc.player.getUUID();
                mc.getSingleplayerServer().execute(() -> fuel = SpaceJetpack.air(
                    mc.getSingleplayerServer().getPlayerList().getPlayer(id)
                        .getItemBySlot(EquipmentSlot.CHEST)));
            }
            if (ticks > 105) {
                // Starting from 6000, a burn of all seven movement windows must use more than 10
                // and less than 100 units.
                require(fuel < 5990 && fuel > 5900,
                    "real packets consume fuel only while burning: " + fuel);
                require(SpaceEquipmentClient.lastThrust().lengthSqr() == 0,
                    "released input stops effects");
                stage = 5;
                ticks = 0;
                FreeFlightCamera.aim(0, 0);
            }
        }
        if (stage == 5) {
            if (mc.screen != null) mc.setScreen(null);
            // Every 35 ticks is one rotation axis (flip, yaw, roll). Positive keys are held in
            // phases 0 to 9, then the coast runs, then negative keys are held in phases 20 to 29.
            // Stage 5 ends when ticks reaches 106 (axis 3).
            int axis = (ticks - 1) / 35;
            int phase = (ticks - 1) % 35;
            KeyMapping[] positive = {FreeFlightCamera.FLIP_FORWARD,
                FreeFlightCamera.YAW_LEFT, FreeFlightCamera.ROLL_LEFT};
            KeyMapping[] negative = {FreeFlightCamera.FLIP_BACKWARD,
                FreeFlightCamera.YAW_RIGHT, FreeFlightCamera.ROLL_RIGHT};
            if (axis >= 3) {
                stage = 6;
                ticks = 0;
                // Before stage 6, the view is turned toward the strongest comet and the draw
                // counter is recorded.
                aimComet(mc);
                cometDraws = CollisionSkyRenderer.cometDraws;
            } else {
                // Each axis restarts from a level view.
                if (phase == 0) FreeFlightCamera.aim(0, 0);
                for (int i = 0; i < 3; i++) {
                    positive[i].setDown(axis == i && phase < 10);
                    negative[i].setDown(axis == i && phase >= 20 && phase < 30);
                }
                if (phase == 7) {
                    // Adds up lever cross force, scaled by throttle, over the lit nozzles. This
                    // visible torque must have a positive dot with the commanded turn, and exactly
                    // four nozzles must be lit.
                    double[] jets = JetpackEffects.throttles(mc.player.getUUID());
                    int active = 0;
                    Vec3 torque = Vec3.ZERO;
                    for (int i = 0; i < jets.length; i++) {
                        if (jets[i] > 0.015) {
                            active++;
                            JetpackNozzles.Nozzle n = JetpackNozzles.ALL.get(i);
                            torque = torque.add(n.lever().cross(n.force()).scale(jets[i]));
                        }
                    }
                    require(active == 4 && torque.dot(FreeFlightCamera.turnCommand()) > 0,
                        "Visible arrow/roll jets match commanded torque " + axis);
                }
                if (phase == 11) {
                    // Phase 11 is just after the key release; the spin must exceed 0.01 here. By
                    // phase 19 it may drift by at most 0.003, and after the opposite burn at phase
                    // 31 it must be below 60 percent of this value.
                    coast = FreeFlightCamera.angularVelocity();
                    require(coast.length() > 0.01, "rotation control accelerates axis " + axis);
                }
                if (phase == 19) {
                    require(FreeFlightCamera.angularVelocity().distanceTo(coast) < 0.003,
                        "release preserves angular momentum");
                }
                if (phase == 31) {
                    require(FreeFlightCamera.angularVelocity().length() < coast.length() * 0.6,
                        "opposite force slows rotation");
                }
            }
        }
        if (stage == 6 && ticks == 15) {
            Screenshot.grab(mc.gameDirectory, "dev229-comet-space.png",
                mc.getMainRenderTarget(), m -> {});
        }
        if (stage == 6 && ticks > 20) {
            // Requires comet draws after the aim, then opens the equipment gallery for the stage-3
            // screenshot.
            require(CollisionSkyRenderer.cometDraws > cometDraws,
                "Real comet tails reach the render pass");
            stage = 3;
            ticks = 0;
            mc.setScreen(new EquipmentGallery(2));
        }
        if (stage == 3 || stage == 4) {
            // Stages 3 and 4 feed an upward burn every tick so the captured frames show lit jets.
            JetpackEffects.burn(mc.player.getUUID(), new Vec3(0, 1, 0), Vec3.ZERO);
        }
        if (stage == 3 && ticks == 12) {
            Screenshot.grab(
                mc.gameDirectory, "dev229-jetpack-worn.png",
                mc.getMainRenderTarget(), m -> {}
            );
        }
        // Stage 3 grabs at tick 12 and moves on after tick 18; stage 4 does the same with a fresh
        // gallery and then closes the screen and reports success.
        if (stage == 3 && ticks > 18) {
            mc.setScreen(new EquipmentGallery(2));
            stage = 4;
            ticks = 0;
        }
        if (stage == 4 && ticks == 12) {
            Screenshot.grab(
                mc.gameDirectory, "dev229-jetpack-items.png",
                mc.getMainRenderTarget(), m -> {}
            );
        }
        if (stage == 4 && ticks > 18) {
            mc.setScreen(null);
            StellarAscent.LOGGER.info(
                "JETPACK VALIDATION PASSED: independent look, six movement inputs, fuel={}, "
                    + "release stop, models and textures",
                fuel
            );
            return true;
        }
        return false;
    }

    /**
     * Scores every shard selected for the render eye with cometSignal and keeps the highest. At
     * least one must score above 0.04.
     */
    private static void aimComet(Minecraft mc) {
        Vec3 eye = ClientUniverse.renderObserver(mc.player.position(), 1f);
        RockTrails environment = new RockTrails();
        ImpactPacket.Shard brightest = null;
        double score = 0;
        ClientMeteors.invalidate();
        for (ImpactPacket.Shard rock : ClientMeteors.shards(eye)) {
            Vec3 pos = ClientMeteors.position(rock);
            double signal = environment.cometSignal(rock, pos, pos.distanceTo(eye));
            if (signal > score) {
                score = signal;
                brightest = rock;
            }
        }
        require(brightest != null && score > 0.04,
            "Observable generated comet near test observer");
        // The comet offset is rotated into scene space and normalised, which keeps asin in range.
        // Yaw atan2(-x, z) and pitch -asin(y) turn it into view angles; for example direction (-1,
        // 0, 0) gives yaw 90 and pitch 0.
        Vec3 direction = UniverseTravel.rotate(
            ClientUniverse.cosmicToScene(1), ClientMeteors.position(brightest).subtract(eye)
        ).normalize();
        FreeFlightCamera.aim(
            (float) Math.toDegrees(Math.atan2(-direction.x, direction.z)),
            (float) -Math.toDegrees(Math.asin(direction.y))
        );
    }

    /**
     * Changes the client player's armour slots directly and ticks the HUD after each change. The
     * finally block puts the original helmet and jetpack back even when a check throws.
     */
    private static void checkHud() {
        LocalPlayer p = Minecraft.getInstance().player;
        ItemStack head = p.getItemBySlot(EquipmentSlot.HEAD);
        ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST);
        try {
            p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            // Ticking with both slots empty first gives a clean equip transition for the helmet.
            SpaceEquipmentHud.tick(null);
            p.setItemSlot(EquipmentSlot.HEAD, head);
            SpaceEquipmentHud.tick(null);
            require(SpaceEquipmentHud.visible(), "helmet equip shows display");
            KeyMapping.click(SpaceEquipmentHud.TOGGLE_DISPLAY.getKey());
            SpaceEquipmentHud.tick(null);
            require(!SpaceEquipmentHud.visible(), "key hides helmet amounts");
            SpaceEquipmentHud.tick(null);
            require(!SpaceEquipmentHud.visible(), "hidden state persists between ticks");
            p.setItemSlot(EquipmentSlot.CHEST, chest);
            SpaceEquipmentHud.tick(null);
            require(SpaceEquipmentHud.visible(), "adding jetpack restores display");
            KeyMapping.click(SpaceEquipmentHud.TOGGLE_DISPLAY.getKey());
            SpaceEquipmentHud.tick(null);
            require(!SpaceEquipmentHud.visible(), "key hides combined display");
            // Changing the jetpack fuel must not bring back a hidden display. The fuel is set back
            // to 6000 before the helmet unequip and re-equip, which must show the display again.
            SpaceJetpack.air(chest, 5999);
            SpaceEquipmentHud.tick(null);
            require(!SpaceEquipmentHud.visible(), "fuel changes do not reset display");
            SpaceJetpack.air(chest, 6000);
            p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            SpaceEquipmentHud.tick(null);
            p.setItemSlot(EquipmentSlot.HEAD, head);
            SpaceEquipmentHud.tick(null);
            require(SpaceEquipmentHud.visible(), "re-equipping helmet resets hidden display");
        } finally {
            p.setItemSlot(EquipmentSlot.HEAD, head);
            p.setItemSlot(EquipmentSlot.CHEST, chest);
            SpaceEquipmentHud.tick(null);
        }
        // With both flags true, the control lines joined by " | " must list every space action.
        // With both false, only upward thrust may appear.
        String space = SpaceEquipmentHud.controls(true, true).stream()
            .map(Component::getString).collect(Collectors.joining(" | "));
        for (String action : new String[]{"flip forward / backward",
            "roll sideways left / right", "turn left / right", "thrust up / down"}) {
            require(space.contains(action), "Space HUD includes " + action);
        }
        String air = SpaceEquipmentHud.controls(false, false).stream()
            .map(Component::getString).collect(Collectors.joining(" | "));
        require(air.contains("thrust up") && !air.contains("down")
            && !air.contains("flip") && !air.contains("roll"),
            "Atmosphere HUD only lists available actions");
    }

    /**
     * Places the eye one unit from body 0, treated as the star, and walks the shards the client
     * would select there. Shards with no wake or a non-comet wake are skipped. The run needs at
     * least one comet whose signal passes 0.04.
     */
    private static void checkComets() {
        ClientMeteors.invalidate();
        Vec3 star = ClientUniverse.body(0);
        Vec3 eye = star.add(1, 0, 0);
        RockTrails trails = new RockTrails();
        int visible = 0;
        for (ImpactPacket.Shard rock : ClientMeteors.shards(eye)) {
            Vec3 position = ClientMeteors.position(rock);
            RockTrails.Wake wake = trails.wake(rock, position);
            if (wake == null || !wake.comet()) continue;
            if (trails.cometSignal(rock, position, position.distanceTo(eye)) > 0.04) {
                visible++;
                // The tail offset must point away from the star: its dot with the star-to-comet
                // vector must be positive.
                require(wake.tail().subtract(position).dot(position.subtract(star)) > 0,
                    "Comet tail is anti-stellar");
            }
        }
        require(visible > 0, "Generated active comets survive the real client selection budget");
        // ClientMeteors.invalidate is called again after the artificial eye, as before the query.
        ClientMeteors.invalidate();
        StellarAscent.LOGGER.info(
            "COMET POPULATION VALIDATION PASSED: {} visible active comets in actual client selection",
            visible
        );
    }

    /**
     * Runs on the server thread. It checks that the sealed chestplate matches the iron one in
     * durability, attributes, enchantments, repair item and upgrade recipe, then runs the dye and
     * cauldron round trip for each space item.
     */
    private static void validateDyes(ServerPlayer player) {
        ItemStack sealed = new ItemStack(OxygenContent.SEALED_CHESTPLATE.get());
        ItemStack iron = new ItemStack(Items.IRON_CHESTPLATE);
        require(sealed.getMaxDamage() == iron.getMaxDamage() && sealed.isDamageableItem(),
            "Sealed chestplate has iron durability");
        require(sealed.isEnchantable() && sealed.getItem()
            .getDefaultAttributeModifiers().equals(iron.getItem()
                .getDefaultAttributeModifiers()),
            "Sealed iron armour attributes and enchanting");
        for (Enchantment enchantment : player.registryAccess()
            .registryOrThrow(Registries.ENCHANTMENT)) {
            require(enchantment.isSupportedItem(sealed) == enchantment.isSupportedItem(iron),
                "Sealed chestplate enchantment parity");
        }
        require(sealed.getItem().isValidRepairItem(sealed, new ItemStack(Items.IRON_INGOT)),
            "Sealed chestplate repairs with iron");
        // A 3 by 1 grid of ingot, iron chestplate and ingot must craft into the sealed chestplate.
        CraftingInput crafting = CraftingInput.of(3, 1, List.of(
            new ItemStack(Items.IRON_INGOT), iron, new ItemStack(Items.IRON_INGOT)));
        RecipeHolder<CraftingRecipe> upgrade = player.serverLevel().getRecipeManager()
            .getRecipeFor(RecipeType.CRAFTING, crafting, player.serverLevel()).orElseThrow();
        require(upgrade.value().assemble(crafting, player.registryAccess())
            .is(OxygenContent.SEALED_CHESTPLATE.get()),
            "Sealed chestplate crafting recipe");
        ServerLevel level = player.serverLevel();
        // Four blocks above the player is used as a scratch cauldron. The spot must have no block
        // entity, and its old state is restored in the finally block.
        BlockPos pos = player.blockPosition().above(4);
        BlockState before = level.getBlockState(pos);
        require(level.getBlockEntity(pos) == null, "disposable cauldron test position");
        try {
            for (ArmorItem item : List.of(OxygenContent.HELMET.get(),
                OxygenContent.JETPACK.get(), OxygenContent.CREATIVE_JETPACK.get())) {
                ItemStack original = new ItemStack(item);
                ItemStack counterpart = new ItemStack(item instanceof SpaceHelmet
                    ? Items.IRON_HELMET : Items.IRON_CHESTPLATE);
                require(original.has(DataComponents.UNBREAKABLE)
                        && !original.isDamageableItem(),
                    "Equipment is unbreakable");
                // A 10000-point hit on an unbreakable item must leave it in place with damage 0.
                original.hurtAndBreak(10000, player, item instanceof SpaceHelmet
                    ? EquipmentSlot.HEAD : EquipmentSlot.CHEST);
                require(!original.isEmpty() && original.getDamageValue() == 0,
                    "Damage cannot wear out equipment");
                require(original.isEnchantable(), "Equipment accepts enchanting-table enchantments");
                require(item.getDefaultAttributeModifiers()
                        .equals(counterpart.getItem().getDefaultAttributeModifiers()),
                    "Iron armour attributes");
                Registry<Enchantment> enchantments
                    = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
                for (Enchantment enchantment : enchantments) {
                    require(enchantment.isSupportedItem(original)
                            == enchantment.isSupportedItem(counterpart),
                        "Matching iron counterpart enchantments: " + enchantment);
                }
                // Name, damage 7 and custom data (air, oxygen, active flag) mark the stack so the
                // final comparison can prove that dyeing and washing keep every component.
                original.set(
                    DataComponents.CUSTOM_NAME,
                    Component.literal("Dye regression equipment")
                );
                original.setDamageValue(7);
                CompoundTag tag = new CompoundTag();
                tag.putInt("JetAir", 2345);
                tag.putInt("Oxygen", 678);
                tag.putBoolean("JetActive", true);
                original.set(
                    DataComponents.CUSTOM_DATA,
                    CustomData.of(tag)
                );
                // A nine-slot grid with the item in slot 0 and red and blue dye in slots 4 and 8
                // checks that scattered dye placement still matches.
                ArrayList<ItemStack> entries = new ArrayList<>(
                    Collections.nCopies(
                        9,
                        ItemStack.EMPTY
                    )
                );
                entries.set(0, original);
                entries.set(4, new ItemStack(Items.RED_DYE));
                entries.set(8, new ItemStack(Items.BLUE_DYE));
                CraftingInput input = CraftingInput.of(
                    3, 3, entries
                );
                RecipeHolder<CraftingRecipe> recipe = level.getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, input, level).orElseThrow();
                require(recipe.value() instanceof ArmorDyeRecipe,
                    "Uses vanilla armour dye recipe");
                ItemStack result = recipe.value().assemble(input, level.registryAccess());
                // The expected colour comes from dyeing a leather helmet with the same two dyes,
                // so the mixed colour must equal the vanilla result.
                ItemStack leather = DyedItemColor.applyDyes(
                    new ItemStack(Items.LEATHER_HELMET),
                    List.of((DyeItem) Items.RED_DYE, (DyeItem) Items.BLUE_DYE)
                );
                require(result.get(DataComponents.DYED_COLOR).equals(
                        leather.get(DataComponents.DYED_COLOR)
                    ),
                    "Vanilla mixed-dye colour");
                BlockState empty = Blocks.CAULDRON.defaultBlockState();
                level.setBlockAndUpdate(pos, empty);
                // Both cauldron interactions act on result and are checked on it. The empty
                // cauldron must leave the dye, while a level-3 water cauldron must remove it and
                // drop to level 2.
                CauldronInteraction.EMPTY.map().get(item).interact(
                    empty, level, pos, player, InteractionHand.MAIN_HAND, result
                );
                require(result.has(DataComponents.DYED_COLOR), "Empty cauldron cannot wash dye");
                BlockState water = Blocks.WATER_CAULDRON.defaultBlockState()
                    .setValue(LayeredCauldronBlock.LEVEL, 3);
                level.setBlockAndUpdate(pos, water);
                CauldronInteraction.WATER.map().get(item).interact(
                    water, level, pos, player, InteractionHand.MAIN_HAND, result
                );
                require(!result.has(DataComponents.DYED_COLOR), "Water removes colour");
                require(level.getBlockState(pos).getValue(LayeredCauldronBlock.LEVEL) == 2,
                    "Washing consumes one water level");
                // Because original was never dyed, washing must bring result back to exactly its
                // components.
                require(ItemStack.isSameItemSameComponents(original, result),
                    "Dye and wash preserve air, enabled state, name and damage");
            }
        } finally {
            level.setBlockAndUpdate(pos, before);
        }
        StellarAscent.LOGGER.info(
            "EQUIPMENT DYE VALIDATION PASSED: vanilla mixed crafting, cauldron washing, "
                + "water consumption and preserved equipment data"
        );
    }

    /**
     * Runs on the client. For each space item, a dye colour must come back from the colour
     * provider with opaque alpha in the top byte. The baked model must have both tinted and
     * untinted quads.
     */
    private static void checkItems(Minecraft mc) {
        for (ArmorItem item : List.of(OxygenContent.HELMET.get(),
            OxygenContent.JETPACK.get(), OxygenContent.CREATIVE_JETPACK.get())) {
            ItemStack stack = new ItemStack(item);
            stack.set(DataComponents.DYED_COLOR, new DyedItemColor(0xBB2266, true));
            require(mc.getItemColors().getColor(stack, 0) == 0xFFBB2266,
                "Inventory dye colour provider");
            List<BakedQuad> quads = mc.getItemRenderer()
                .getModel(stack, mc.level, mc.player, 0)
                .getQuads(null, null, RandomSource.create());
            require(quads.stream().anyMatch(BakedQuad::isTinted),
                "Dyed casing geometry");
            require(quads.stream().anyMatch(q -> !q.isTinted()),
                "Hardware retains original material colour");
        }
        // Only the two jetpacks are checked for tooltip control lines and resolved models. A quad
        // whose sprite path is missingno fails the run.
        for (SpaceJetpack item : List.of(OxygenContent.JETPACK.get(),
            OxygenContent.CREATIVE_JETPACK.get())) {
            List<Component> tooltip = new ItemStack(item).getTooltipLines(
                Item.TooltipContext.of(mc.level), mc.player,
                TooltipFlag.NORMAL
            );
            String text = tooltip.stream().map(Component::getString)
                .collect(Collectors.joining(" | "));
            for (String control : new String[]{"toggle thrusters",
                "thrust forward / backward", "thrust left / right", "thrust up / down",
                "turn left / right", "flip forward / backward",
                "roll sideways left / right", "Release to coast"}) {
                require(text.contains(control), "Tooltip includes " + control);
            }
            BakedModel model = mc.getItemRenderer().getModel(
                new ItemStack(item), mc.level, mc.player, 0
            );
            require(model != mc.getModelManager().getMissingModel(), "jetpack baked model");
            List<BakedQuad> quads = model.getQuads(null, null, RandomSource.create());
            require(!quads.isEmpty(), "jetpack has geometry");
            for (BakedQuad quad : quads) {
                require(!quad.getSprite().contents().name().getPath().equals("missingno"),
                    "jetpack material resolves");
            }
        }
    }

    /**
     * Throws the message as IllegalStateException; tick does not catch it, so the failure ends the
     * run.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private JetpackValidation() {
    }

}
