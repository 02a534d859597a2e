// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.LinkBehaviour: only what this project calls.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.Create;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/** A block's membership in a redstone link network: two frequency slots, and either sending or listening. */
public class LinkBehaviour extends BlockEntityBehaviour implements IRedstoneLinkable {
    public static final BehaviourType<LinkBehaviour> TYPE = new BehaviourType<>("redstone_link");

    /** Set when the link moved or its network changed: the network is updated on the next tick. */
    public boolean newPosition = true;
    private final ValueBoxTransform firstSlot, secondSlot;
    private final IntSupplier transmission;
    private final IntConsumer signalCallback;
    private Couple<RedstoneLinkNetworkHandler.Frequency> frequency = Couple.create(RedstoneLinkNetworkHandler.Frequency.EMPTY, RedstoneLinkNetworkHandler.Frequency.EMPTY);

    protected LinkBehaviour(SmartBlockEntity be, ValueBoxTransform firstSlot, ValueBoxTransform secondSlot, IntSupplier transmission, IntConsumer signalCallback) {
        super(be);
        this.firstSlot = firstSlot; this.secondSlot = secondSlot; this.transmission = transmission; this.signalCallback = signalCallback;
    }
    public static LinkBehaviour receiver(SmartBlockEntity be, ValueBoxTransform first, ValueBoxTransform second, IntConsumer signalCallback) { return new LinkBehaviour(be, first, second, null, signalCallback); }
    public static LinkBehaviour transmitter(SmartBlockEntity be, ValueBoxTransform first, ValueBoxTransform second, IntSupplier transmission) { return new LinkBehaviour(be, first, second, transmission, null); }

    @Override public BehaviourType<?> getType() { return TYPE; }

    /**
     * Joins the network on client levels too, whereas Create's link behaviour returns early on the
     * client, so only server-side links register.
     */
    @Override public void initialize() { Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(getWorld(), this); newPosition = true; }
    @Override public void tick() {
        if (newPosition && getWorld() != null) { newPosition = false; Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(getWorld(), this); }
    }
    @Override public void unload() { if (getWorld() != null) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(getWorld(), this); }

    /** Sets one frequency slot; the link moves to the network of the new pair. */
    public void setFrequency(boolean first, ItemStack stack) {
        // Leaves the network, rejoins it and sends an update even when the held item matches the
        // slot, whereas Create's behaviour does this only when the frequency actually changes.
        if (getWorld() != null) Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(getWorld(), this);
        frequency = first ? Couple.create(RedstoneLinkNetworkHandler.Frequency.of(stack), frequency.getSecond())
                : Couple.create(frequency.getFirst(), RedstoneLinkNetworkHandler.Frequency.of(stack));
        if (getWorld() != null) Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(getWorld(), this);
        blockEntity.notifyUpdate();
    }
    /** A sender tells its network that its strength changed. */
    public void notifySignalChange() { if (getWorld() != null) Create.REDSTONE_LINK_NETWORK_HANDLER.updateNetworkOf(getWorld(), this); }

    /** Whether a block-local point hits the first or the second slot. */
    public boolean testHit(boolean first, Vec3 hit) {
        BlockPos pos = getPos();
        return (first ? firstSlot : secondSlot).testHit(getWorld(), pos, blockEntity.getBlockState(), hit.subtract(Vec3.atLowerCornerOf(pos)));
    }

    @Override public int getTransmittedStrength() { return transmission == null ? 0 : transmission.getAsInt(); }
    @Override public void setReceivedStrength(int power) { if (signalCallback != null) signalCallback.accept(power); }
    @Override public boolean isListening() { return signalCallback != null; }
    @Override public boolean isAlive() { return !blockEntity.isRemoved() && getWorld() != null && getWorld().getBlockEntity(getPos()) == blockEntity; }
    @Override public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return frequency; }
    @Override public BlockPos getLocation() { return getPos(); }

    @Override public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (!frequency.getFirst().getStack().isEmpty()) tag.put("FrequencyFirst", frequency.getFirst().getStack().save(registries));
        if (!frequency.getSecond().getStack().isEmpty()) tag.put("FrequencyLast", frequency.getSecond().getStack().save(registries));
    }
    @Override public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        frequency = Couple.create(RedstoneLinkNetworkHandler.Frequency.of(ItemStack.parseOptional(registries, tag.getCompound("FrequencyFirst"))),
                RedstoneLinkNetworkHandler.Frequency.of(ItemStack.parseOptional(registries, tag.getCompound("FrequencyLast"))));
    }
}
