/*
 * Picks the speed cap for a moving entity and returns the given normal cap outside huge worlds.
 * Huge-world state comes from the client flag on the client and from the level on the server.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

/** In huge worlds the speed limit only applies while the entity touches a portal. */
public final class PortalMovement {
    private static Method contact;

    public static double speedLimit(double normal, Entity movement) {
        boolean huge = movement.level().isClientSide ? ClientHugeWorld.enabled() : HugeWorldFormat.enabled(movement.level());
        if (!huge) return normal;
        try {
            // The method is looked up once and cached; if it is missing, the error surfaces as
            // IllegalStateException on every call in a huge world.
            if (contact == null) contact = Entity.class.getMethod("ip_isCollidingWithPortal");
            return (boolean) contact.invoke(movement) ? normal : Double.MAX_VALUE;
        } catch (ReflectiveOperationException error) { throw new IllegalStateException("Portal collision API changed", error); }
    }

    private PortalMovement() {}
}
