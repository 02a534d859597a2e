// Plain stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what this project calls.
package net.minecraft.server.level;

import net.minecraft.world.phys.Vec3;
import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import net.minecraft.world.entity.RelativeMovement;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.OptionalInt;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final List<Component> receivedMessages = new ArrayList<>();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean disconnected;
    private int containerCounter;
    private long lastActionTime;
    private ClientInformation clientInformation;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.clientInformation = information;
    }

    /** Every message sent to this player (system messages and action-bar text), oldest first; the launcher prints them. */
    public List<Component> getReceivedMessages() { return Collections.unmodifiableList(receivedMessages); }
    @Override public void sendSystemMessage(Component message) { receivedMessages.add(message); }
    public void sendSystemMessage(Component message, boolean overlay) { receivedMessages.add(message); }
    @Override public void displayClientMessage(Component message, boolean actionBar) { receivedMessages.add(message); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    public ClientInformation clientInformation() { return clientInformation; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public ServerStatsCounter getStats() { return stats; }
    public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }
    public boolean canUseGameMasterBlocks() { return isCreative() && hasPermissions(2); }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, position(), serverLevel(), getPermissionLevel(), server, this); }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
    public void resetLastActionTime() { lastActionTime = System.currentTimeMillis(); }

    @Override public void tick() { gameMode.tick(); doTick(); }
    /** The player's own entity tick. */
    public void doTick() { super.tick(); }
    @Override public void travel(Vec3 input) { super.travel(input); }
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }
    /** As the host, the game mode and the level are kept with the player's data; PlayerList puts a joining player back in that level. */
    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("playerGameType", gameMode.getGameModeForPlayer().ordinal()); tag.putString("Dimension", level().dimension().location().toString()); }
    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) { super.readAdditionalSaveData(tag); if (tag.contains("playerGameType")) { int id = tag.getInt("playerGameType"); gameMode.changeGameModeForPlayer(id > 0 && id < GameType.values().length ? GameType.values()[id] : GameType.SURVIVAL); } }
    public void setServerLevel(ServerLevel level) { setLevel(level); }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    public boolean mayFly() { return getAbilities().mayfly; }
    /**
     * Empty here, whereas the game sends the player's abilities to the client.
     */
    public void onUpdateAbilities() {}

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (level != level()) { serverLevel().players().remove(this); setLevel(level); level.addFreshEntity(this); }
        moveTo(x, y, z, yRot, xRot);
    }
    @Override public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) { teleportTo(level, x, y, z, yRot, xRot); return true; }
    @Override public void teleportTo(double x, double y, double z) { teleportTo(serverLevel(), x, y, z, getYRot(), getXRot()); }
    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }
    /**
     * The inventory is emptied on every death whatever the keepInventory game rule says, unlike
     * the game.
     */
    @Override public void die(DamageSource source) { super.die(source); getInventory().clearContent(); }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public float getRespawnAngle() { return respawnAngle; }
    /**
     * The forced and sendMessage arguments are ignored, so no respawn message is ever sent, unlike
     * the game.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) { respawnDimension = pos == null ? Level.OVERWORLD : dimension; respawnPosition = pos; respawnAngle = angle; }
    /**
     * Sleeping as the game checks it: awake and alive, a natural dimension, the bed within 3 blocks
     * across and 2 up (a bed aboard a sub-level where the sub-level carries it) with room above; the
     * bed then becomes the respawn point; by day, or with a monster near a player not in creative,
     * it refuses, and CanPlayerSleepEvent may change the problem.
     */
    public com.mojang.datafixers.util.Either<Player.BedSleepingProblem, net.minecraft.util.Unit> startSleepInBed(BlockPos pos) {
        if (isSleeping() || !isAlive()) return com.mojang.datafixers.util.Either.left(Player.BedSleepingProblem.OTHER_PROBLEM);
        Vec3 bed = dev.ryanhcode.sable.Sable.HELPER.projectOutOfSubLevel(level(), Vec3.atBottomCenterOf(pos));
        Player.BedSleepingProblem problem = !level().dimensionType().natural() ? Player.BedSleepingProblem.NOT_POSSIBLE_HERE
                : Math.abs(getX() - bed.x) > 3 || Math.abs(getY() - bed.y) > 2 || Math.abs(getZ() - bed.z) > 3 ? Player.BedSleepingProblem.TOO_FAR_AWAY
                : !level().getBlockState(pos.above()).getCollisionShape(level(), pos.above()).isEmpty() ? Player.BedSleepingProblem.OBSTRUCTED : null;
        if (problem == null) setRespawnPosition(level().dimension(), pos, getYRot(), false, true);
        if (problem == null && level().isDay()) problem = Player.BedSleepingProblem.NOT_POSSIBLE_NOW;
        if (problem == null && !isCreative() && !level().getEntitiesOfClass(net.minecraft.world.entity.monster.Monster.class, new net.minecraft.world.phys.AABB(bed.x - 8, bed.y - 5, bed.z - 8, bed.x + 8, bed.y + 5, bed.z + 8)).isEmpty())
            problem = Player.BedSleepingProblem.NOT_SAFE;
        problem = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent(this, pos, problem)).getProblem();
        if (problem != null) return com.mojang.datafixers.util.Either.left(problem);
        setSleepingPos(pos); setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        return com.mojang.datafixers.util.Either.right(net.minecraft.util.Unit.INSTANCE);
    }
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) { stopSleeping(); }

    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // Unlike the game, a menu that is already open is not closed before the new one replaces
        // it.
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }
    @Override public void closeContainer() { containerMenu.removed(this); super.closeContainer(); }
}
