// Plain stand-in for the host mod net.createmod.ponder.foundation.PonderScene: only what this project calls.
package net.createmod.ponder.foundation;

import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.PonderElement;
import net.createmod.ponder.api.level.PonderLevel;
import com.mojang.blaze3d.vertex.PoseStack;
import net.createmod.ponder.foundation.element.PonderElementBase;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * One scene: its world, its elements, and a timeline of instructions, each run at the tick it was
 * scheduled for; the scene ends when the last one has run.
 */
public class PonderScene {
    /** An action run when the scene reaches its tick. */
    public record Instruction(int tick, Consumer<PonderScene> action) {}

    private final PonderLevel world;
    private final ResourceLocation id;
    private String title = "";
    private final List<Instruction> timeline = new ArrayList<>();
    private final List<Integer> keyframes = new ArrayList<>();
    private final List<PonderElement> elements = new ArrayList<>();
    private final Map<UUID, PonderElement> linked = new HashMap<>();
    private int currentTime, totalTime, basePlateSize = 5;
    private float scaleFactor = 1f;
    private boolean finished;
    private final SceneTransform transform = new SceneTransform();

    public PonderScene(PonderLevel world, ResourceLocation id) { this.world = world; this.id = id; }

    public ResourceLocation getId() { return id; }
    public String getNamespace() { return id.getNamespace(); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public PonderLevel getWorld() { return world; }
    public int getCurrentTime() { return currentTime; }
    public int getTotalTime() { return totalTime; }
    public int getKeyframeCount() { return keyframes.size(); }
    public int getBasePlateSize() { return basePlateSize; }
    public float getScaleFactor() { return scaleFactor; }
    public boolean isFinished() { return finished; }
    public SceneTransform getTransform() { return transform; }

    /** Schedules an action at a tick; the scene lasts at least until then. */
    public void schedule(int tick, Consumer<PonderScene> action) { timeline.add(new Instruction(tick, action)); totalTime = Math.max(totalTime, tick); }
    public void addKeyframe(int tick) { keyframes.add(tick); }
    public void markFinished(int tick) { totalTime = Math.max(totalTime, tick); }

    /** Runs the instructions of the current tick, ticks the elements, and moves on one tick. */
    public void tick() {
        for (Instruction i : List.copyOf(timeline)) if (i.tick() == currentTime) i.action().accept(this);
        for (PonderElement e : List.copyOf(elements)) if (e instanceof PonderElementBase b) b.tick(this);
        if (currentTime >= totalTime) finished = true; else currentTime++;
    }

    public void addElement(PonderElement element) { elements.add(element); }
    public <T extends PonderElement> void linkElement(T element, ElementLink<T> link) { linked.put(link.getId(), element); }
    public <T extends PonderElement> T resolve(ElementLink<T> link) { return link.getType().cast(linked.get(link.getId())); }
    public <T extends PonderElement> void runWith(ElementLink<T> link, Consumer<T> action) { T e = resolve(link); if (e != null) action.accept(e); }

    public <T> void forEach(Class<T> type, Consumer<T> action) { for (PonderElement e : List.copyOf(elements)) if (type.isInstance(e)) action.accept(type.cast(e)); }
    public <T extends Entity> void forEachWorldEntity(Class<T> type, Consumer<T> action) {
        world.getEntitiesOfClass(type, new AABB(-1e6, -1e6, -1e6, 1e6, 1e6, 1e6)).forEach(action);
    }

    /** Places the scene's base plate in the middle of the screen it is shown on, sized to the plate and the scale factor. */
    public class SceneTransform {
        private int width, height;

        public void updateScreenParams(int width, int height) { this.width = width; this.height = height; }

        private float scale() { return 30f * 5f * scaleFactor / basePlateSize; }

        public PoseStack apply(PoseStack ms, float partialTicks) {
            float scale = scale();
            // partialTicks is ignored and no rotation is applied, unlike Ponder, which turns the
            // scene to its viewing angle.
            ms.translate(width / 2.0, height / 2.0, 200.0);
            ms.scale(scale, -scale, scale);
            ms.translate(basePlateSize / -2.0, -1.0, basePlateSize / -2.0);
            return ms;
        }

        /** The scene point drawn at a screen point and depth: the inverse of {@link #apply}. */
        public Vec3 screenToScene(double x, double y, int depth, float partialTicks) {
            float scale = scale();
            return new Vec3((x - width / 2.0) / scale + basePlateSize / 2.0, -(y - height / 2.0) / scale + 1.0, (depth - 200.0) / scale + basePlateSize / 2.0);
        }
    }
}
