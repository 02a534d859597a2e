// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** A typewriter one player types on at a time; each pressed key turns its bound link on. */
public class LinkedTypewriterBlockEntity extends SmartBlockEntity {
    public boolean powered;
    private UUID currentUser;
    private final Set<Integer> pressedKeys = new HashSet<>();
    private final LinkedTypewriterEntries entries = new LinkedTypewriterEntries();

    public LinkedTypewriterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
    public LinkedTypewriterEntries getTypewriterEntries() { return entries; }
    public Set<Integer> getPressedKeys() { return pressedKeys; }
    public boolean isInUse() { return currentUser != null; }
    /** The player starts typing, unless someone else is. */
    public boolean checkAndStartUsing(UUID player) {
        if (currentUser != null && !currentUser.equals(player)) return false;
        currentUser = player; powered = true;
        return true;
    }
    public void disconnectUser() { currentUser = null; pressedKeys.clear(); entries.deactivateAll(); powered = false; if (level != null) entries.updateNetworks(level); }
    public void pressKey(Integer key) { key(key, true); }
    public void releaseKey(Integer key) { key(key, false); }
    private void key(Integer key, boolean down) {
        if (down) pressedKeys.add(key); else pressedKeys.remove(key);
        LinkedTypewriterEntries.KeyboardEntry entry = entries.getEntry(key);
        if (entry != null) entry.setActive(down);
        if (level != null) entries.updateNetworks(level);
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("Powered", powered);
        if (currentUser != null) tag.putUUID("User", currentUser);
    }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        powered = tag.getBoolean("Powered");
        currentUser = tag.hasUUID("User") ? tag.getUUID("User") : null;
    }
}
