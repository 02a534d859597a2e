/*
 * Intercepts the JEI alias registration of the Simulated compat class at its start, performs it
 * through reflection instead, and then cancels the original body. It reads the alias collection
 * from the static SEARCH_ALIAS field and passes each entry's items and terms to the registration's
 * addAliases, using the item-stack ingredient type. Any reflective failure is rethrown as
 * IllegalStateException, so the original method is never skipped quietly.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.StellarAscent;

import java.lang.reflect.Method;
import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Simulated's registerIngredientAliases with registration through
 * the public JEI API, keyed by Simulated's own SEARCH_ALIAS resource
 * manager. Everything is looked up by reflection.
 */
@Pseudo
@Mixin(targets = "dev.simulated_team.simulated.compat.jei.SimulatedJEI", remap = false)
public abstract class SimulatedJeiAliasesMixin {
    @Inject(method = "registerIngredientAliases", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$publicAliases(@Coerce Object registration, CallbackInfo ci) {
        try {
            Class<?> itemType = Class.forName("mezz.jei.api.ingredients.IIngredientType");
            Class<?> registrationType = Class.forName("mezz.jei.api.registration.IIngredientAliasRegistration");
            Object itemStack = Class.forName("mezz.jei.api.constants.VanillaTypes")
                    .getField("ITEM_STACK").get(null);
            // The lookup needs the exact parameter types, the ingredient type interface plus two
            // Collection parameters, which is why the ITEM_STACK constant is passed first.
            Method addAliases = registrationType.getMethod(
                    "addAliases", itemType, Collection.class, Collection.class);
            int count = 0;
            Object manager = Class.forName("dev.simulated_team.simulated.index.SimResourceManagers")
                    .getField("SEARCH_ALIAS").get(null);
            Collection<?> aliases = (Collection<?>) manager.getClass().getMethod("entries").invoke(manager);
            Class<?> alias = Class.forName("dev.simulated_team.simulated.client.SearchAlias");
            Method items = alias.getMethod("getItems");
            Method terms = alias.getMethod("terms");
            for (Object entry : aliases) {
                addAliases.invoke(registration, itemStack, items.invoke(entry), terms.invoke(entry));
                // The count is of alias entries, not of individual items or terms inside them.
                count++;
            }
            StellarAscent.LOGGER.info("JEI compatibility: registered {} Simulated search aliases through the public API", count);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to register Simulated JEI search aliases", e);
        }
        // This is reached only after the whole loop succeeds; an exception leaves through the
        // throw above instead.
        ci.cancel();
    }
}
