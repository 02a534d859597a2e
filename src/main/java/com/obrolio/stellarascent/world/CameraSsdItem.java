/*
 * Keeps a wireless camera binding (id, body, position, anchor and owner) in an item stack's custom
 * data component. Every writer copies the stored tag, edits the copy and sets a new CustomData,
 * while readers copy the tag and return null for an absent key. The bind overloads write a placed
 * camera's endpoint and position, and ensureCameraIdentity gives a stack a lasting id.
 * copyFromCameraStack moves that data from a camera stack onto an SSD. A stack counts as bound
 * whenever the camera id key is present, and the tooltip shows that state with a short id.
 */
package com.obrolio.stellarascent.world;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/**
 * Stores a wireless camera's identity in the stack's custom data, together with
 * its body id, position and anchor.
 */
public final class CameraSsdItem extends Item {

    /**
     * Key names shared by all writers and readers; the presence of CAMERA_ID alone decides whether
     * a stack is bound.
     */
    private static final String CAMERA_ID = "CameraId";
    private static final String CAMERA_BODY = "CameraBody";
    private static final String CAMERA_POS = "CameraPos";
    private static final String CAMERA_ANCHOR = "CameraAnchor";
    private static final String CAMERA_OWNER = "CameraOwner";

    public CameraSsdItem(Item.Properties properties) {
        // Forces a stack size of one, so each SSD carries exactly one binding.
        super(properties.stacksTo(1));
    }

    /** Uses the camera's endpoint identity and block position. */
    public static void bind(ItemStack stack, WirelessCameraBlockEntity camera, UUID body, CameraAnchor anchor) {
        // An empty stack or a null camera leaves the stack unchanged; this overload and
        // bindCameraStack do the same work.
        if (stack.isEmpty() || camera == null) return;
        bind(stack, camera.endpoint(), camera.getBlockPos(), body, anchor);
    }

    public static void bindCameraStack(ItemStack stack, WirelessCameraBlockEntity camera, UUID body, CameraAnchor anchor) {
        if (stack.isEmpty() || camera == null) return;
        bind(stack, camera.endpoint(), camera.getBlockPos(), body, anchor);
    }

    private static void bind(ItemStack stack, UUID id, BlockPos position, UUID body, CameraAnchor anchor) {
        // A null id or position writes nothing, so any earlier binding is kept as it was.
        if (stack.isEmpty() || id == null || position == null) return;
        // The stored custom data is not edited in place; it is copied, changed and set again at
        // the end.
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        t.putUUID(CAMERA_ID, id);
        // A null body or anchor removes the old key, so a value from an earlier binding cannot
        // linger; other keys such as the owner are kept.
        if (body != null) t.putUUID(CAMERA_BODY, body);
        else t.remove(CAMERA_BODY);
        t.putLong(CAMERA_POS, position.asLong());
        if (anchor != null) t.put(CAMERA_ANCHOR, anchor.save());
        else t.remove(CAMERA_ANCHOR);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
    }

    /** Gives the stack a stable camera id, and the owner if one is given. */
    public static UUID ensureCameraIdentity(ItemStack stack, UUID owner) {
        if (stack == null || stack.isEmpty()) return null;
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Reuses an existing id, so repeated calls return the same UUID, and a random one is made
        // only on the first call.
        UUID id = t.hasUUID(CAMERA_ID) ? t.getUUID(CAMERA_ID) : UUID.randomUUID();
        t.putUUID(CAMERA_ID, id);
        // A null owner leaves any owner already stored.
        if (owner != null) t.putUUID(CAMERA_OWNER, owner);
        // A zero position is added when none is set, so the stack meets the id-and-position check
        // that copyFromCameraStack makes.
        if (!t.contains(CAMERA_POS)) t.putLong(CAMERA_POS, BlockPos.ZERO.asLong());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        return id;
    }

    public static boolean copyFromCameraStack(ItemStack cameraStack, ItemStack ssd) {
        if (cameraStack == null || ssd == null) return false;
        CompoundTag source = cameraStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Without both an id and a position the SSD is left untouched and false is returned.
        if (!source.hasUUID(CAMERA_ID) || !source.contains(CAMERA_POS)) return false;
        CompoundTag target = source.copy();
        // Replaces the SSD's whole custom data with the camera stack's, owner and any other keys
        // included.
        ssd.set(DataComponents.CUSTOM_DATA, CustomData.of(target));
        return true;
    }

    public static boolean bound(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().hasUUID(CAMERA_ID);
    }

    public static UUID cameraId(ItemStack stack) {
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return t.hasUUID(CAMERA_ID) ? t.getUUID(CAMERA_ID) : null;
    }

    public static UUID cameraBody(ItemStack stack) {
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return t.hasUUID(CAMERA_BODY) ? t.getUUID(CAMERA_BODY) : null;
    }

    public static BlockPos cameraPos(ItemStack stack) {
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // May return the origin when the position was only the default written by
        // ensureCameraIdentity.
        return t.contains(CAMERA_POS) ? BlockPos.of(t.getLong(CAMERA_POS)) : null;
    }

    public static CameraAnchor anchor(ItemStack stack) {
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return t.contains(CAMERA_ANCHOR) ? CameraAnchor.load(t.getCompound(CAMERA_ANCHOR)) : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        if (bound(stack)) {
            UUID id = cameraId(stack);
            lines.add(Component.translatable("item.stellarascent.camera_ssd.bound").withStyle(ChatFormatting.AQUA));
            // Shows only the first 8 characters of the id, e.g. "123e4567" from
            // "123e4567-e89b-...".
            if (id != null) lines.add(Component.literal(id.toString().substring(0, 8)).withStyle(ChatFormatting.DARK_AQUA));
        } else {
            lines.add(Component.translatable("item.stellarascent.camera_ssd.unbound").withStyle(ChatFormatting.GRAY));
        }
    }
}
