/*
 * Runs a timed client-side self-test. The client calls tick once per tick, and at tick 30 it hands
 * check to the integrated server thread. That check equips the player, places solar panels and
 * asserts on power, shadowing, shared array energy, saved data, the block capability and a
 * reflective external extraction, then drags two bodies with a staff. Results cross threads only
 * through the volatile ready and failure fields. Once ready, the client opens the Gallery screen,
 * grabs two screenshots, and reports success after tick 85 or throws after tick 240.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.SolarExposure;
import com.obrolio.stellarascent.world.SolarPanelBlockEntity;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.RopeCuttersValidation;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.joml.Quaterniond;

/** Validates solar panels, energy sharing and the physics staff, then captures an item gallery. */
final class SolarWindValidation {
    /**
     * Counts only ticks that have a player and level, because the early return comes before the
     * increment; it is never reset, so the schedule runs once.
     */
    private static int ticks;
    /**
     * Written on the server thread and read on the client thread, hence volatile.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;

    /**
     * The screen steps test ticks for equality, so each runs only if ready is already set when its
     * exact tick arrives.
     */
    static boolean tick(Minecraft mc) {
        // Rethrows a server-side error on the client thread, with the original as the cause.
        if (failure != null) throw new IllegalStateException("Solar/staff validation", failure);
        if (mc.player == null || mc.level == null) return false;
        // Keeps an unfocused window from opening the pause menu during the scripted run.
        mc.options.pauseOnLostFocus = false;
        // The pre-increment makes this fire exactly once, on the 30th counted tick.
        if (++ticks == 30) {
            // The UUID is taken on the client and resolved inside the task, because check needs
            // the server's own ServerPlayer.
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                // ready is set only if check returns without throwing; any Throwable lands in
                // failure instead.
                try { check(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); ready = true; }
                catch (Throwable t) { failure = t; }
            });
        }
        // Gallery opens at 60 and is captured at 74; the screen closes at 78 so the capture at 83
        // shows the plain HUD.
        if (ready && ticks == 60) {
            EquipmentVisualValidation.check();
            mc.setScreen(new Gallery());
        }
        if (ready && ticks == 74)
            Screenshot.grab(mc.gameDirectory, "dev235-solar-pump.png", mc.getMainRenderTarget(), m -> {});
        if (ready && ticks == 78) mc.setScreen(null);
        if (ready && ticks == 83)
            Screenshot.grab(mc.gameDirectory, "dev235-compact-hud.png", mc.getMainRenderTarget(), m -> {});
        if (ticks > 240) throw new IllegalStateException("Solar test timeout");
        // Reports completion only after the last capture at tick 83 has been requested.
        return ready && ticks > 85;
    }

    private static void check(ServerPlayer p) throws Exception {
        ServerLevel level = p.serverLevel();
        // Jetpack, helmet and creative mode are set before any travel or block placement.
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(OxygenContent.CREATIVE_JETPACK.get()));
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(OxygenContent.HELMET.get()));
        p.setGameMode(GameType.CREATIVE);
        UniverseTravel.approach(p, 0);
        UniverseSavedData data = UniverseSavedData.get(level);
        // Star position is body 0 of system 0 at the current game time.
        Vec3 star = CollisionPhysics.position(data.bodyNow(0, 0, level.getGameTime()));
        // Place the asteroid one unit above the star.
        UniverseTravel.storeAsteroidPosition(p, star.add(0, 1.0, 0), Vec3.ZERO);
        // The conjugate inverts the scene-to-cosmic rotation, mapping cosmic down (toward the
        // star, which sits one unit below) into scene space.
        Vec3 sun = UniverseTravel.rotate(UniverseTravel.sceneToCosmic(p).conjugate(),
                new Vec3(0, -1, 0));
        // Snaps the sun vector to its nearest axis, e.g. (0.1, -0.9, 0.2) gives DOWN, so the panel
        // faces the star.
        Direction facing = Direction.getNearest(sun.x, sun.y, sun.z);
        BlockPos pos = p.blockPosition().above(8);
        level.setBlockAndUpdate(pos, ModBlocks.SOLAR_PANEL.get().defaultBlockState()
                .setValue(BlockStateProperties.FACING, facing));
        // The cast relies on the solar panel block creating a SolarPanelBlockEntity.
        SolarPanelBlockEntity panel = (SolarPanelBlockEntity) level.getBlockEntity(pos);
        int power = SolarExposure.production(level, panel);
        require(power > 0, "Direct space sunlight produces power: " + power);
        // Stone on all six sides must drop production to zero.
        for (Direction d : Direction.values())
            level.setBlockAndUpdate(pos.relative(d), Blocks.STONE.defaultBlockState());
        require(SolarExposure.production(level, panel) == 0, "Enclosing shadow blocks generation");
        for (Direction d : Direction.values()) level.removeBlock(pos.relative(d), false);

        // Any direction off the facing axis lines three panels up side by side with the same
        // facing.
        Direction along = Arrays.stream(Direction.values())
            .filter(d -> d.getAxis() != facing.getAxis()).findFirst().orElseThrow();
        BlockPos middle = pos.relative(along);
        BlockPos far = middle.relative(along);
        level.setBlockAndUpdate(middle, panel.getBlockState());
        level.setBlockAndUpdate(far, panel.getBlockState());
        SolarPanelBlockEntity second = (SolarPanelBlockEntity) level.getBlockEntity(middle);
        SolarPanelBlockEntity third = (SolarPanelBlockEntity) level.getBlockEntity(far);
        // Buffers 0, 70 and 130 give an array total of 200, reported through any member.
        panel.energy.restore(0); second.energy.restore(70); third.energy.restore(130);
        require(panel.arraySize() == 3 && panel.energy.getEnergyStored() == 200,
            "array discovers all adjacent panels");
        // Simulated extraction of 150 must leave the total, read through the far panel, at 200.
        require(panel.energy.extractEnergy(150, true) == 150
            && third.energy.getEnergyStored() == 200, "simulation does not consume remote buffers");
        // A real extraction through the first panel alone leaves 200 - 150 = 50 across the array.
        require(panel.energy.extractEnergy(150, false) == 150
            && third.energy.getEnergyStored() == 50, "single connector drains remote panels");
        // With 10 + 20 + 30 = 60 shared, the saved tag must hold only the local 10.
        panel.energy.restore(10); second.energy.restore(20); third.energy.restore(30);
        CompoundTag saved = panel.saveWithFullMetadata(level.registryAccess());
        require(saved.getInt("Energy") == 10, "save only local buffer, not shared total");
        // Removing the middle panel discards its 20; the ends then report 10 and 30 separately.
        level.removeBlock(middle, false);
        require(panel.arraySize() == 1 && panel.energy.getEnergyStored() == 10
            && third.energy.getEnergyStored() == 30, "removing bridge separates energy without duplication");
        // The new middle panel starts empty, so the rejoined total is 10 + 0 + 30 = 40.
        level.setBlockAndUpdate(middle, panel.getBlockState());
        require(panel.arraySize() == 3 && panel.energy.getEnergyStored() == 40,
            "replacement rejoins array without resurrecting removed energy");
        // An opposite-facing middle breaks the row, leaving the first panel alone.
        level.setBlockAndUpdate(middle, panel.getBlockState()
                .setValue(BlockStateProperties.FACING, facing.getOpposite()));
        require(panel.arraySize() == 1, "differently facing panels do not join");
        level.setBlockAndUpdate(middle, panel.getBlockState());
        require(panel.arraySize() == 3, "rotating panel reconnects array");
        panel.energy.restore(0);
        ((SolarPanelBlockEntity) level.getBlockEntity(middle)).energy.restore(70);
        third.energy.restore(130);
        // Queried from below; the capability must allow extraction but not insertion.
        var capability = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.DOWN);
        require(capability != null && capability.canExtract() && !capability.canReceive(),
            "Output-only FE capability");

        // Loaded by reflection; if the classes are absent, Class.forName throws and the failure
        // surfaces on the client.
        Class<?> api = Class.forName("org.antarcticgardens.esl.energy.EnergyStorage");
        Object storage = api.getMethod("findForBlock", Level.class, BlockPos.class, Direction.class)
                .invoke(null, level, pos, Direction.DOWN);
        require(storage != null && (Boolean) api.getMethod("supportsExtraction").invoke(storage),
            "New Age finds solar energy storage");
        Class<?> context = Class.forName("org.antarcticgardens.esl.transaction.TransactionContext");
        Class<?> transaction = Class.forName("org.antarcticgardens.esl.transaction.Transaction");
        // The transaction is committed after extraction and always closed in finally, even when
        // require throws.
        Object tx = Class.forName("org.antarcticgardens.esl.transaction.TransactionUtil")
                .getMethod("openOuterOrNested").invoke(null);
        try {
            long extracted = (Long) api.getMethod("extract", long.class, context)
                    .invoke(storage, 100L, tx);
            require(extracted > 0, "New Age extracts panel energy");
            transaction.getMethod("commit").invoke(tx);
        } finally { transaction.getMethod("close").invoke(tx); }
        // 200 - 100 = 100 on both panels shows the request was debited once from the shared total.
        require(panel.energy.getEnergyStored() == 100 && third.energy.getEnergyStored() == 100,
            "New Age single connector debits shared array exactly once");

        // Clears all three panels before the rope cutter checks run.
        level.removeBlock(far, false); level.removeBlock(middle, false); level.removeBlock(pos, false);
        RopeCuttersValidation.check(p);

        // Staff looked up by registry id and held in the main hand for the drag checks.
        Item staff = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                "simulated", "creative_physics_staff"));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(staff));
        HugePlanetDynamics dynamics = HugePlanetDynamics.get(level);
        // The moon is the first entry in system 0 whose parent index is above 0.
        UniverseRegistry.Entry moon = UniverseRegistry.inSystem(0).stream()
                .filter(e -> e.spec().parent() > 0).findFirst().orElseThrow();
        for (UniverseRegistry.Entry entry : List.of(UniverseRegistry.entry(0), moon)) {
            OrbitalGravity.State state = data.bodyNow(entry.system(), entry.body(),
                    level.getGameTime());
            // A tiny offset from the current position, so the drag target differs from where the
            // body already is.
            Vec3 target = CollisionPhysics.position(state).add(0.005, 0.003, -0.004);
            Quaterniond rotation = HugePlanetDynamics.orientation(level, entry.planet(),
                    level.getGameTime());
            // After a drag and one dynamics tick the body must sit within 1e-10 of the target, and
            // must stay there after release.
            dynamics.drag(p, entry.planet(), target, rotation);
            dynamics.tick(level);
            require(CollisionPhysics.position(data.bodyNow(entry.system(), entry.body(),
                    level.getGameTime())).distanceTo(target) < 1.0e-10,
                "Held body matches distant staff target");
            dynamics.release(p);
            require(CollisionPhysics.position(data.bodyNow(entry.system(), entry.body(),
                    level.getGameTime())).distanceTo(target) < 1.0e-10,
                "Release does not snap body back");
        }
        StellarAscent.LOGGER.info("SOLAR STAFF VALIDATION PASSED: sunlight, shadow, array sharing/splitting/rotation/save/simulation, New Age remote extraction, planet/moon authoritative drag and release");
    }

    /**
     * Throws on the calling thread; inside check, that exception is caught and stored in failure.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }

    /**
     * Renders two items, each centred in its half of the screen, for the first screenshot.
     */
    private static final class Gallery extends Screen {
        Gallery() { super(Component.literal("Solar and antimatter")); }
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics g, int mx, int my, float partial) {
            g.fill(0, 0, this.width, this.height, 0xFF15202B);
            List<ItemStack> items = List.of(new ItemStack(ModItems.SOLAR_PANEL.get()),
                    new ItemStack(OxygenContent.PUMP.get()));
            for (int i = 0; i < 2; i++) {
                // Fits items to the window, e.g. 640x360 gives min(9.85, 10.29) = 9.85.
                float scale = Math.min(this.width / 65f, this.height / 35f);
                // Centres fall at one quarter and three quarters of the width.
                int x = this.width * (1 + 2 * i) / 4, y = this.height / 2;
                g.pose().pushPose();
                // Offsetting by 8 * scale centres the 16-pixel item on (x, y).
                g.pose().translate(x - 8 * scale, y - 8 * scale, 0);
                g.pose().scale(scale, scale, scale);
                g.renderItem(items.get(i), 0, 0);
                g.pose().popPose();
                // The label sits 10 * scale below the centre, just under the scaled item.
                g.drawCenteredString(this.font, items.get(i).getHoverName(), x,
                        y + (int) (10 * scale), 0xFFDDDDFF);
            }
            // Flushes the batched draws so they are drawn before rendering moves on.
            g.flush();
        }
    }
}
