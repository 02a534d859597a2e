/*
 * Registers the stellarascent:angle item property for the dragon compass during client setup and
 * computes it in angle. A Ponder display with a stored PonderBearing returns that value unchanged.
 * Otherwise the holder, or else the local player, supplies a look and gravity-based up vector,
 * replaced by the free-flight camera's axes when that is active. These go with the offset to
 * DragonCompassItem's target into CompassBearing.angle; with no target or entity the value is 0.5.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.CompassBearing;
import com.obrolio.stellarascent.world.DragonCompassItem;
import com.obrolio.stellarascent.world.ModItems;

import gravitychanger.api.GravityChangerAPI;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Client item property that turns the dragon compass needle. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DragonCompassClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Client item registries are not thread-safe; marshal the actual insert.
        event.enqueueWork(() -> ItemProperties.register((Item) ModItems.DRAGON_COMPASS.get(),
                ResourceLocation.fromNamespaceAndPath("stellarascent", "angle"),
                DragonCompassClient::angle));
    }

    private static float angle(ItemStack stack, Level level, LivingEntity entity, int seed) {
        var representation = stack.getEntityRepresentation();
        // Only displays inside a PonderLevel use the stored bearing; stacks without the key
        // continue to the live computation.
        if (representation instanceof Display display && display.level() instanceof PonderLevel) {
            // Ponder scenes store a fixed bearing in the stack's custom data.
            final CompoundTag payload = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (payload.contains("PonderBearing")) {
                return payload.getFloat("PonderBearing");
            }
        }
        // Falls back to the local player when no entity is supplied.
        if (entity == null) {
            entity = Minecraft.getInstance().player;
        }
        final var target = DragonCompassItem.target(stack);
        if (target == null || entity == null) {
            return 0.5F;
        }
        var forward = entity.getLookAngle();
        // Up follows the entity's gravity; the free-flight camera overrides both axes.
        var up = Vec3.atLowerCornerOf(GravityChangerAPI.getGravityDirection(entity).getOpposite().getNormal());
        final var floatingBasis = FreeFlightCamera.active(entity);
        if (floatingBasis) {
            // Camera-local −Z is forward and +Y is up; partial tick 1.0 reads the latest
            // orientation.
            final Quaterniond orientation = FreeFlightCamera.rotation(1.0F);
            final var f = orientation.transform(new Vector3d(0.0D, 0.0D, -1.0D));
            final var u = orientation.transform(new Vector3d(0.0D, 1.0D, 0.0D));
            forward = new Vec3(f.x, f.y, f.z);
            up = new Vec3(u.x, u.y, u.z);
        }
        // The bearing is computed from the entity's position to the target.
        return CompassBearing.angle(target.subtract(entity.position()), forward, up);
    }

    private DragonCompassClient() {}
}
