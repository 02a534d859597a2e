// Plain stand-in for Minecraft's net.minecraft.server.commands.SummonCommand: only what this project calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** The host's /summon: an entity of a type, at the source's position. */
public class SummonCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only an entity id is taken; Minecraft's /summon also takes an optional position and NBT
        // and suggests the registered types.
        dispatcher.register(Commands.literal("summon").requires(source -> source.hasPermission(2))
                .then(Commands.argument("entity", StringArgumentType.greedyString()).executes(context -> {
                    ResourceLocation id = ResourceLocation.tryParse(StringArgumentType.getString(context, "entity"));
                    if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw new CommandSyntaxException("Unknown entity type '" + id + "'");
                    Entity entity = createEntity(context.getSource(), BuiltInRegistries.ENTITY_TYPE.get(id), context.getSource().getPosition());
                    context.getSource().sendSuccess(() -> Component.literal("Summoned new " + entity.getDisplayName().getString()), true);
                    return 1;
                })));
    }

    /**
     * This stub skips Minecraft's spawnable-bounds check and the spawn setup of mobs, so the
     * entity keeps its defaults.
     */
    public static Entity createEntity(CommandSourceStack source, EntityType<?> type, Vec3 pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        Entity entity = type.create(level);
        if (entity == null) throw new CommandSyntaxException("Unable to summon entity");
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (!level.tryAddFreshEntityWithPassengers(entity)) throw new CommandSyntaxException("Unable to summon entity due to duplicate UUIDs");
        return entity;
    }
}
