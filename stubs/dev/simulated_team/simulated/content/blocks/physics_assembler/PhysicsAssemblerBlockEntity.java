// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.service.SimConfigService;
import dev.simulated_team.simulated.util.SimAssemblyHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

/** Assembles the blocks on its sticky face into a sub-level, or takes apart the one it stands on; keeps the last failure to show the player. */
public class PhysicsAssemblerBlockEntity extends SmartBlockEntity {
    protected boolean primaryAssembler = true;
    protected AssemblyException lastException;

    public PhysicsAssemblerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
    private void assemblyFailed(AssemblyException exception) { lastException = exception; sendData(); }

    /**
     * Standing on a sub-level, puts that sub-level's blocks back into the world; else takes the
     * blocks on the sticky face out of the world into a new sub-level. A failure is kept to show.
     */
    public void assembleOrDisassemble() {
        if (!(level instanceof ServerLevel server)) return;
        SubLevel body = Sable.HELPER.getContaining(this);
        try {
            if (body instanceof ServerSubLevel ship) {
                throwDisassemblyExceptions(ship);
                SimAssemblyHelper.disassembleSubLevel(server, ship, worldPosition, worldPosition, Rotation.NONE, false);
            } else {
                SimAssemblyHelper.assembleFromSingleBlock(server, worldPosition, worldPosition.relative(PhysicsAssemblerBlock.getStickyFacing(getBlockState())), true, true);
            }
            lastException = null;
        } catch (AssemblyException e) {
            assemblyFailed(e);
        }
    }

    /** Refuses to take apart a sub-level in mid-air (no world block right under its bounds) while the setting asks for ground. */
    protected void throwDisassemblyExceptions(ServerSubLevel body) throws AssemblyException {
        if (!SimConfigService.INSTANCE.server().blocks.disassembleOnlyOnGround.get()) return;
        BoundingBox3dc b = body.boundingBox();
        int y = (int) Math.floor(b.minY()) - 1;
        for (int x = (int) Math.floor(b.minX()); x < Math.ceil(b.maxX()); x++)
            for (int z = (int) Math.floor(b.minZ()); z < Math.ceil(b.maxZ()); z++)
                if (!body.getLevel().getBlockState(new BlockPos(x, y, z)).isAir()) return;
        throw new AssemblyException(Component.literal("Cannot disassemble in mid-air"));
    }
}
