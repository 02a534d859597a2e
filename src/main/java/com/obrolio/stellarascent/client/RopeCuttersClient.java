/*
 * Draws the rope cutters as three separate models (left blade, right blade, pivot) and closes the
 * blades briefly after a cut packet. receive() records, for each player UUID, the time of the cut
 * and the hand used. While rendering, amount() maps the stack to its holder through OWNERS, finds
 * that holder's cut, and turns the elapsed time into a 0 to 1 closure using closure(). draw() then
 * rotates the two blades toward each other by that amount. Both maps are cleared whenever the
 * client level or local player changes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.RopeCutPacket;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class RopeCuttersClient extends BlockEntityWithoutLevelRenderer {
    /**
     * Keeps left, right, pivot in insertion order; the same three standalone models are registered
     * for loading and looked up in draw().
     */
    private static final Map<String, ModelResourceLocation> MODELS = new LinkedHashMap<>();
    /**
     * Keeps only the latest cut for each player UUID; receive() drops entries older than 16, the
     * length of the animation.
     */
    private static final Map<UUID, Cut> CUTS = new HashMap<>();
    /**
     * Links a rendered stack to the entity holding it; keys are held weakly, and entities through
     * WeakReference.
     */
    private static final Map<ItemStack, WeakReference<LivingEntity>> OWNERS = new WeakHashMap<>();
    private static net.minecraft.world.level.Level world;
    private static net.minecraft.client.player.LocalPlayer operator;
    private static RopeCuttersClient renderer;

    static {
        for (String name : List.of("left", "right", "pivot")) {
            MODELS.put(name, ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                    "stellarascent", "item/rope_cutters/" + name)));
        }
    }
    private RopeCuttersClient() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) { MODELS.values().forEach(event::register); }

    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is created on first request rather than at registration, and then
                // reused.
                if (renderer == null) renderer = new RopeCuttersClient();
                return renderer;
            }
        }, OxygenContent.ROPE_CUTTERS.get());
    }

    private static double now() {
        Minecraft mc = Minecraft.getInstance();
        // Time is the player's tick count plus the partial tick, so the animation is smooth
        // between ticks; with no player it stays at 0.
        return mc.player == null ? 0 : mc.player.tickCount + mc.getTimer().getGameTimeDeltaPartialTick(false);
    }

    private static void world() {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.level.Level current = mc.player == null ? mc.level : mc.player.level();
        // Cut times come from the current player's tickCount, so entries from another level or
        // player would give meaningless ages; both maps are reset instead.
        if (world != current || operator != mc.player) {
            world = current;
            operator = mc.player;
            CUTS.clear();
            OWNERS.clear();
        }
    }

    public static void owner(ItemStack stack, LivingEntity entity) {
        // Records an owner only for cutter stacks currently in that entity's main or off hand.
        if (stack.is(OxygenContent.ROPE_CUTTERS.get()) && entity != null
                && (entity.getMainHandItem() == stack || entity.getOffhandItem() == stack)) {
            world();
            OWNERS.put(stack, new WeakReference<>(entity));
        }
    }

    public static void receive(RopeCutPacket packet) {
        if (Minecraft.getInstance().level == null) return;
        world();
        double time = now();
        CUTS.entrySet().removeIf(entry -> time - entry.getValue().time > 16);
        CUTS.put(packet.player(), new Cut(time, packet.offhand()));
        // Forwards the packet to the validation run only when the system property is set.
        if (Boolean.getBoolean("stellarascent.hugeClientCutters")) RopeCuttersArtValidation.received(packet);
    }

    /**
     * Smoothstep: clamps to 0 to 1, then eases in and out, e.g. 0.5 gives 0.5*0.5*(3-1) = 0.5.
     */
    private static double smooth(double value) {
        double t = Math.clamp(value, 0, 1);
        return t * t * (3 - 2 * t);
    }

    // Blades close over 5 ticks, stay shut for 2, then reopen over 9.
    static double closure(double age) {
        // Ages outside 0 to 16 give 0. For example, age 10 falls in the reopen phase: t = 3/9,
        // smooth = 0.259, closure = 0.741.
        if (age < 0 || age >= 16) return 0;
        if (age < 5) return smooth(age / 5);
        if (age < 7) return 1;
        return 1 - smooth((age - 7) / 9);
    }

    private static double amount(ItemStack stack, ItemDisplayContext context) {
        // Only first-person and third-person hand views animate; GUI, ground and other contexts
        // always draw the blades open.
        if (!context.firstPerson() && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) return 0;
        world();
        WeakReference<LivingEntity> ref = OWNERS.get(stack);
        LivingEntity entity = ref == null ? null : ref.get();
        Cut cut = entity == null ? null : CUTS.get(entity.getUUID());
        if (entity == null || cut == null) return 0;
        // The stack must still be in the hand the cut was made with, so a second cutter stack in
        // the other hand stays open.
        if ((cut.offhand ? entity.getOffhandItem() : entity.getMainHandItem()) != stack) return 0;
        return closure(now() - cut.time);
    }


    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        double closure = amount(stack, context);
        draw(stack, pose, buffers, light, overlay, closure);
        // Reports each rendered closure to the validation run, which records closures of at least
        // .8.
        if (Boolean.getBoolean("stellarascent.hugeClientCutters")) RopeCuttersArtValidation.rendered(context, closure);
    }

    static void draw(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light,
            int overlay, double closure) {
        Minecraft mc = Minecraft.getInstance();
        // All three parts share one cutout, no-cull buffer on the block atlas, with foil added
        // when the stack has it.
        RenderType type = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
        VertexConsumer vertices = ItemRenderer.getFoilBufferDirect(buffers, type, true, stack.hasFoil());
        for (String name : List.of("left", "right", "pivot")) {
            pose.pushPose();
            if (!name.equals("pivot")) {
                // Open blades sit at -12 and +12 degrees and reach 0 at full closure; closure 0.5
                // gives about 6 degrees each.
                float angle = (float) ((name.equals("left") ? -12 : 12) * (1 - closure));
                // Rotates about the model's centre around Z, so the blades swing around the middle
                // instead of the corner.
                pose.translate(.5, .5, .5);
                pose.mulPose(Axis.ZP.rotationDegrees(angle));
                pose.translate(-.5, -.5, -.5);
            }
            mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(), vertices, null,
                    mc.getModelManager().getModel(MODELS.get(name)), 1, 1, 1, light, overlay);
            pose.popPose();
        }
    }

    /**
     * Exposes the three model locations so the validation run can check that each one loaded with
     * real geometry.
     */
    static java.util.Collection<ModelResourceLocation> models() { return MODELS.values(); }

    private record Cut(double time, boolean offhand) {}
}
