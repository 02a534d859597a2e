// Plain stand-in for the host mod dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType: only what this project calls.
package dev.ryanhcode.sable.api.sublevel.ticket;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Unit;

/** A kind of force-load ticket, with the codec of its argument. */
public record SubLevelLoadingTicketType<T>(ResourceLocation id, Codec<T> codec) {
    public static final SubLevelLoadingTicketType<Unit> COMMAND_FORCED = new SubLevelLoadingTicketType<>(null, null);

    public static <T> SubLevelLoadingTicketType<T> create(ResourceLocation id, Codec<T> codec) { return new SubLevelLoadingTicketType<>(id, codec); }
}
