/*
 * Runs a time warper's three-second precharge, then fast-forwards the universe save by a
 * player-chosen duration. begin validates the duration, records the player, their focus system and
 * the start tick, and adds the entity to the static CHARGING set. tick is reached both from the
 * block's ticker and from the server tick loop over CHARGING; once 60 ticks have passed it clears
 * the charge, starts a 40-tick cooldown and reports the outcome. Every state change ends in sync,
 * which mirrors the charge into the block's POWERED property and pushes the saved fields to
 * clients.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.PilotResidence;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class TimeWarperBlockEntity extends BlockEntity {
    /** Warpers currently charging; ticked from the server tick loop. */
    public static final Set<TimeWarperBlockEntity> CHARGING = ConcurrentHashMap.newKeySet();

    private String amount = "1";
    private String result = "Ready";
    private int unit = 4;
    private int focus;
    private long started = -1, cooldown;
    private UUID user;

    @SubscribeEvent public static void service(ServerTickEvent.Post event) {
        // Iterates a copy because tick and the removal below both change CHARGING; entries that
        // PilotResidence.live rejects are dropped without ticking.
        for (TimeWarperBlockEntity be : List.copyOf(CHARGING)) {
            if (PilotResidence.live(be)) be.tick();
            else CHARGING.remove(be);
        }
    }

    @SubscribeEvent public static void stop(ServerStoppedEvent event) {
        // The static set outlives a stopped server, so it is emptied to hold no entities of that
        // server.
        CHARGING.clear();
    }

    /** Re-registers a warper that was still charging when it was loaded. */
    @Override public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide && charging()) CHARGING.add(this);
    }

    @Override public void clearRemoved() {
        super.clearRemoved();
        if (level != null && !level.isClientSide && charging()) CHARGING.add(this);
    }

    @Override public void setRemoved() {
        // Removed before super so an unloaded or broken warper is not ticked again by the server
        // loop.
        CHARGING.remove(this);
        super.setRemoved();
    }

    public TimeWarperBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TIME_WARPER_ENTITY.get(), pos, state);
    }

    public String amount() {
        return amount;
    }

    public int unit() {
        return unit;
    }

    public String result() {
        return result;
    }

    public boolean charging() {
        return started >= 0L;
    }

    public float charge(float partial) {
        // Progress runs from 0 to 1 over 60 ticks, with partial adding the render frame's
        // fraction: started at 100, game time 130 and partial 0.5 give 30.5 / 60 ≈ 0.51.
        return charging() && level != null
                ? (float) Math.clamp((level.getGameTime() - started + partial) / 60.0D, 0.0D, 1.0D) : 0.0F;
    }

    /** Starts the precharge: nothing is committed until the charge completes. */
    public void begin(ServerPlayer player, String value, int option) {
        TimeWarpDuration.years(value, option);  // validate before any state changes
        // A running charge keeps its amount, unit and focus; a second begin throws rather than
        // overwrite them.
        if (charging()) throw new IllegalArgumentException("Already charging. Cancel before changing the duration.");
        if (level == null || level.isClientSide) return;
        // cooldown lies 40 ticks past the last completed warp; before that tick begin throws with
        // every field untouched.
        if (level.getGameTime() < cooldown) throw new IllegalArgumentException("Time coils are cooling. Try again shortly.");
        amount = value.strip();
        unit = option;
        user = player.getUUID();
        // The focus system is captured now and applied when the charge completes.
        focus = UniverseTravel.system(player);
        started = level.getGameTime();
        CHARGING.add(this);
        result = "Charging for three seconds";
        sync();
        level.playSound(null, worldPosition, TimeWarperSounds.CHARGE.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
    }

    public void cancel() {
        if (!charging()) return;
        started = -1L;
        CHARGING.remove(this);
        result = "Warp cancelled";
        sync();
    }

    /** Server tick: performs the warp once the three-second charge has elapsed. */
    public void tick() {
        // Does nothing until 60 ticks have passed since started, so both callers can invoke it
        // every tick.
        if (level == null || level.isClientSide || !charging()
                || level.getGameTime() - started < 60L) return;
        // The charge is cleared and the cooldown set before the warp runs, so a failing warp still
        // ends the charge and still cools down.
        started = -1L;
        CHARGING.remove(this);
        cooldown = level.getGameTime() + 40L;
        MinecraftServer server = level.getServer();
        // The starter is looked up by UUID; if they are offline, player is null and only the
        // stored result reports the outcome.
        ServerPlayer player = user == null ? null : server.getPlayerList().getPlayer(user);
        try {
            List<String> report = UniverseSavedData.get((ServerLevel) level)
                    .fastForwardYears(TimeWarpDuration.years(amount, unit), focus);
            String label = TimeWarpDuration.Unit.values()[unit].label.toLowerCase(Locale.ROOT);
            // compareTo ignores scale, so "1" and "1.0" both count as one and drop the label's
            // final character for a singular word.
            if (new BigDecimal(amount).compareTo(BigDecimal.ONE) == 0)
                label = label.substring(0, label.length() - 1);
            result = "Advanced " + amount + " " + label;
            for (ServerPlayer online : server.getPlayerList().getPlayers())
                UniverseService.send(online);
            StellarAscent.LOGGER.debug("Time Warper jump: {}", report);
            if (player != null) player.sendSystemMessage(Component.literal(result + "."));
            level.playSound(null, worldPosition, TimeWarperSounds.ARRIVE.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        } catch (RuntimeException ex) {
            // A runtime failure from the duration, the label lookup or fastForwardYears becomes
            // the shown result instead of escaping the tick.
            result = "Time skip aborted: " + ex.getMessage();
            if (player != null) player.sendSystemMessage(Component.literal(result));
        }
        sync();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            // POWERED follows charging(), which changes the light level; flag 3 also notifies
            // neighbours. sendBlockUpdated with flag 2 then sends the new result to clients, even
            // when POWERED did not change.
            if (state.getValue(BlockStateProperties.POWERED) != charging())
                level.setBlock(worldPosition, state.setValue(BlockStateProperties.POWERED, charging()), 3);
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("Amount", amount);
        tag.putInt("Unit", unit);
        tag.putInt("Focus", focus);
        tag.putLong("Started", started);
        tag.putLong("Cooldown", cooldown);
        tag.putString("Result", result);
        if (user != null) tag.putUUID("User", user);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        boolean valid = true;
        try {
            // The stored duration is validated again; if it throws, amount and unit fall back to
            // their defaults and valid is cleared.
            TimeWarpDuration.years(tag.getString("Amount"), tag.getInt("Unit"));
            amount = tag.getString("Amount");
            unit = tag.getInt("Unit");
        } catch (IllegalArgumentException ignored) {
            amount = "1";
            unit = 4;
            valid = false;
        }
        focus = tag.getInt("Focus");
        // Never resume a charge from a saved duration that no longer validates.
        started = valid && tag.contains("Started") ? tag.getLong("Started") : -1L;
        cooldown = tag.getLong("Cooldown");
        result = tag.contains("Result") ? tag.getString("Result") : "Ready";
        user = tag.hasUUID("User") ? tag.getUUID("User") : null;
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same fields as the save, including started, which charge() needs for
        // its progress.
        return saveWithoutMetadata(registries);
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
