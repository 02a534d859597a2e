// Plain stand-in for the host mod net.createmod.ponder.api.scene.SceneBuilder: only what this project calls.
package net.createmod.ponder.api.scene;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.TextWindowElement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/** Writes a scene's timeline: each instruction is scheduled at the time idle() has reached. */
public class SceneBuilder {
    protected final PonderScene scene;
    private int time;
    private final WorldInstructions world = new WorldInstructions();
    private final OverlayInstructions overlay = new OverlayInstructions();
    private final EffectInstructions effects = new EffectInstructions();

    public SceneBuilder(PonderScene scene) { this.scene = scene; }

    public PonderScene getScene() { return scene; }
    public WorldInstructions world() { return world; }
    public OverlayInstructions overlay() { return overlay; }
    public EffectInstructions effects() { return effects; }

    /** Names the scene; the title is its header text. */
    public void title(String sceneId, String title) { scene.setTitle(title); }
    public void addInstruction(Consumer<PonderScene> action) { scene.schedule(time, action); }
    public void idle(int ticks) { time += ticks; scene.markFinished(time); }
    public void addKeyframe() { scene.addKeyframe(time); }
    public void markAsFinished() { scene.markFinished(time); }

    public class WorldInstructions {
        /**
         * The particles flag is ignored here; Ponder spawns block particles for it.
         */
        public void setBlock(BlockPos pos, BlockState state, boolean particles) { addInstruction(s -> s.getWorld().setBlock(pos, state, 3)); }
        public void setBlocks(Selection selection, BlockState state, boolean particles) { addInstruction(s -> selection.positions().forEach(p -> s.getWorld().setBlock(p, state, 3))); }
        public void modifyBlock(BlockPos pos, UnaryOperator<BlockState> change, boolean particles) { addInstruction(s -> s.getWorld().setBlock(pos, change.apply(s.getWorld().getBlockState(pos)), 3)); }
        /** Changes the saved data of the block entities of a type in the selection. */
        public <T extends BlockEntity> void modifyBlockEntityNBT(Selection selection, Class<T> type, Consumer<CompoundTag> change) {
            addInstruction(s -> selection.positions().forEach(p -> {
                BlockEntity be = s.getWorld().getBlockEntity(p);
                if (!type.isInstance(be)) return;
                CompoundTag tag = be.saveWithFullMetadata(s.getWorld().registryAccess());
                change.accept(tag);
                be.loadWithComponents(tag, s.getWorld().registryAccess());
            }));
        }
        /**
         * The fade side is ignored: the section appears at once, where Ponder fades it in.
         */
        public void showSection(Selection selection, Direction fadeIn) { addInstruction(s -> s.addElement(new WorldSectionElement(selection))); }
        /** Shows a selection as its own element, which later instructions find and move by the returned link. */
        public ElementLink<WorldSectionElement> showIndependentSection(Selection selection, Direction fadeIn) {
            ElementLink<WorldSectionElement> link = new ElementLink<>(WorldSectionElement.class);
            addInstruction(s -> { WorldSectionElement element = new WorldSectionElement(selection); s.addElement(element); s.linkElement(element, link); });
            return link;
        }
        public void hideSection(Selection selection, Direction fadeOut) {
            addInstruction(s -> s.forEach(WorldSectionElement.class, e -> { if (e.getSection().equals(selection)) e.setVisible(false); }));
        }
        /**
         * The duration is ignored: the offset applies at once, where Ponder moves the section over
         * that many ticks.
         */
        public void moveSection(ElementLink<WorldSectionElement> link, Vec3 offset, int duration) { addInstruction(s -> s.runWith(link, e -> e.move(offset))); }
        /** Adds an entity made in the scene's world. */
        public ElementLink<EntityElement> createEntity(Function<Level, Entity> factory) {
            ElementLink<EntityElement> link = new ElementLink<>(EntityElement.class);
            addInstruction(s -> {
                Entity entity = factory.apply(s.getWorld());
                s.getWorld().addFreshEntity(entity);
                EntityElement element = new EntityElement(entity);
                s.addElement(element); s.linkElement(element, link);
            });
            return link;
        }
        public void modifyEntity(ElementLink<EntityElement> link, Consumer<Entity> change) { addInstruction(s -> s.runWith(link, e -> e.ifPresent(change))); }
    }

    public class OverlayInstructions {
        /** Shows an input hint at a point for a time; the hint can show an item. */
        public InputHint showControls(Vec3 at, Pointing pointing, int duration) { return new InputHint(at, pointing, duration); }
        /** Shows a caption for a time; its text and anchor are set on the returned builder. */
        public TextWindowElement.Builder showText(int duration) {
            TextWindowElement.Builder text = new TextWindowElement.Builder();
            addInstruction(s -> s.addElement(text.build()));
            return text;
        }
    }

    /** An input hint: where, which way, how long, the item it shows and whether it shows a right click. */
    public static class InputHint {
        public final Vec3 at;
        public final Pointing pointing;
        public final int duration;
        private ItemStack item = ItemStack.EMPTY;
        private boolean rightClick;

        InputHint(Vec3 at, Pointing pointing, int duration) { this.at = at; this.pointing = pointing; this.duration = duration; }

        public InputHint withItem(ItemStack item) { this.item = item; return this; }
        public InputHint rightClick() { rightClick = true; return this; }
    }

    public class EffectInstructions {
        /** Marks a block as done; drawing does nothing here. */
        public void indicateSuccess(BlockPos pos) {}
    }
}
