// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

/** Keeps the last assembly failure to show the player. */
public class PhysicsAssemblerBlockEntity extends SmartBlockEntity {
    protected boolean primaryAssembler = true;
    protected AssemblyException lastException;

    public PhysicsAssemblerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
    private void assemblyFailed(AssemblyException exception) { lastException = exception; sendData(); }
    protected void throwDisassemblyExceptions(ServerSubLevel body) throws AssemblyException {}
}
