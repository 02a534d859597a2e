// Plain stand-in for the host mod mezz.jei.api.IModPlugin: only what this project calls.
package mezz.jei.api;

import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.resources.ResourceLocation;

/** A mod's JEI plugin; JEI calls each step it needs. */
public interface IModPlugin {
    ResourceLocation getPluginUid();
    default void registerGuiHandlers(IGuiHandlerRegistration registration) {}
    default void registerAdvanced(IAdvancedRegistration registration) {}
    default void onRuntimeAvailable(IJeiRuntime runtime) {}
    default void onRuntimeUnavailable() {}
}
