// Plain stand-in for Minecraft's net.minecraft.client.resources.SkinManager: only what this project calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;

/** No skins are downloaded: every profile gets the default skin its id selects, as the host does before a download. */
public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        // Minecraft has more than these two defaults.
        boolean slim = (profile.getId().hashCode() & 1) == 1;
        String name = slim ? "alex" : "steve";
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/" + (slim ? "slim/" : "wide/") + name + ".png"), null, null, null, slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
    }
}
