package com.obrolio.stellarascent.client;
import com.obrolio.stellarascent.world.huge.AlienAnatomy;
import com.obrolio.stellarascent.world.huge.AlienSurface;
import com.obrolio.stellarascent.world.huge.AlienVariation;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ProceduralAlienClient {

    /** Ground-dwelling body plans: centipede, arachnids, tortoise and armoured forms, frog, mantis and rooted trunk. */
    private static void terrestrial(ProceduralAlienEntity e, Builder b, PartDefinition p, float w, float s) {
        int plan = e.bodyPlan();
        AlienAnatomy.Features x = e.anatomy();
        if (plan == 17) { // Centipede: a repeated body chain, each somite carrying true side legs.
            int n = e.segmentCount();
            for (int i = 0; i < n; i++) {
                // Segments start at z = −n and are spaced 2 apart, centring the chain on the
                // origin, and the head at −n−1 sits just ahead of segment 0.
                PartDefinition seg = bone(p, "centipedeSegment" + i, 0, 0, -n + i * 2);
                box(seg, "plate", 2, -2.6F * w, -1.6F, 0, 5.2F * w, 2.8F, 2.1F);
                // The last limb argument is a unique index: segment i gets 2i for its left leg and
                // 2i+1 for its right.
                for (int side : new int[]{-1, 1}) b.limb(seg, side * 2.4F * w, 0, 1, 2.8F, 3.2F, .45F, side, false, i * 2 + (side < 0 ? 0 : 1));
            }
            b.head(p, 0, -1, -n - 1, .6F, e.eyeCount(), 0, 1, true, 2, e.antennaCount(), x, 0);
            return;
        }
        if (plan == 15 || plan == 16) { // Spider and scorpion share the true four-pair arachnid leg plan.
            boolean scorpion = plan == 16;
            box(p, "thorax", 2, -2.5F * w, -2, -4, 5 * w, 3.8F, 5);
            box(p, "abdomen", scorpion ? 2 : 0, -3.7F * w, -3, 1, 7.4F * w, 5, 6);
            for (int i = 0; i < 4; i++) for (int side : new int[]{-1, 1}) {
                // Each hip is an empty pivot that fans its pair forward or back by (i−1.5)·0.25
                // rad, so the front and rear pairs splay symmetrically, and tilts the leg outward
                // by 0.85 rad.
                PartDefinition h = p.addOrReplaceChild("spiderHip" + side + "_" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(side * 2.4F * w, 0, -3 + i * 1.7F, 0, (i - 1.5F) * side * .25F, -side * .85F));
                b.limb(h, 0, 0, 0, 4.5F, 4.4F, .48F, side, false, i * 2 + (side < 0 ? 0 : 1));
            }
            b.head(p, 0, -1, -4, .55F, e.eyeCount(), 0, 1, true, 2, 0, x, 0);
            if (scorpion) {
                // The tail names are collected into a list in b.chains so the segments can be
                // animated later as a chain. Each segment is parented to the previous one, so
                // offsets add up along the tail.
                PartDefinition tail = p; ArrayList<String> names = new ArrayList<>(); b.chains.add(names);
                // The first tail segment anchors at the abdomen's rear at z 6. The next two go
                // back 1.4 each, and the last three come forward 1.3 so the tail curls over the
                // body.
                for (int i = 0; i < 6; i++) { String n = b.name("tail"); tail = tail.addOrReplaceChild(n, CubeListBuilder.create(), PartPose.offsetAndRotation(0, i == 0 ? -1 : -1.6F, i == 0 ? 6 : i < 3 ? 1.4F : -1.3F, 0, 0, 0)); names.add(n); box(tail, "armour", 2, -.75F, -1.1F, -.8F, 1.5F, 2.2F, 1.6F); }
                box(tail, "sting", 7, -.25F, 0, -2, .5F, 2.3F, .6F);
                for (int side : new int[]{-1, 1}) { PartDefinition c = bone(p, "scorpionClaw" + side, side * 4, 0, -5); box(c, "palm", 2, -1.4F, -1, -3, 2.8F, 2, 4); for (int i = 0; i < 2; i++) box(c, "finger" + i, 7, -1.4F + i * 2, -.6F, -5, .8F, 1.2F, 2.4F); }
            }
            return;
        }
        if (plan == 14 || plan == 20) { // Tortoise carapace tiers, or alternating armour bands, over a low body.
            boolean tortoise = plan == 14;
            box(p, "lowBody", 0, -4 * w, -1, -5, 8 * w, 3, 10);
            for (int i = 0; i < 5; i++) {
                // Tier widths taper from 4.7 down to 2.1 times w across the five tiers.
                float ww = (4.7F - i * .65F) * w;
                if (tortoise) box(p, "carapaceTier" + i, 2, -ww, -2 - i * .8F, -5 + i * .65F, ww * 2, 1.1F, 10 - i * 1.3F);
                else box(p, "armourBand" + i, i % 2 == 0 ? 2 : 1, -4.3F * w, -3.6F, -5 + i * 2, 8.6F * w, 4.2F, 1.8F);
            }
            for (int i = 0; i < 2; i++) for (int side : new int[]{-1, 1}) b.limb(p, side * 3.3F * w, 1, -3 + i * 6, 2, 3, 1.1F, side, false, i * 2 + (side < 0 ? 0 : 1));
            b.head(p, 0, 0, -6, .65F, e.eyeCount(), 0, tortoise ? 0 : 3, false, 1, 0, x, 0);
            b.chain(p, 0, 1, 5, tortoise ? 2 : 6, .75F, 1.4F, false);
            return;
        }
        if (plan == 18) { box(p, "frogBody", 0, -3.6F * w, -2, -3, 7.2F * w, 4, 7); box(p, "throatPouch", 1, -3 * w, -1, -4, 6 * w, 3.2F, 3); for (int side : new int[]{-1, 1}) { b.eye(p, "frogEye" + side, side * 2.7F * w, -3.1F, -3, .95F, 0); box(p, "haunch" + side, 0, side < 0 ? -5.8F * w : 3.3F * w, 0, 1, 2.5F * w, 3, 4); b.limb(p, side * 4.5F * w, 2, 3, 1.5F, 2.4F, .9F, side, false, side < 0 ? 0 : 1); b.limb(p, side * 2.8F * w, 1, -2, 2.2F, 2.7F, .6F, side, false, side < 0 ? 2 : 3); } box(p, "wideMouth", 6, -2.8F * w, .2F, -4.1F, 5.6F * w, .35F, .2F); return; }
        if (plan == 19) {
            box(p, "mantisAbdomen", 2, -2 * w, -1, 0, 4 * w, 2.6F, 8);
            box(p, "uprightThorax", 0, -1, -7, -2, 2, 8, 2.5F);
            b.head(p, 0, -7, -2, .7F, e.eyeCount(), 0, 1, true, 2, e.antennaCount(), x, 0);
            for (int side : new int[]{-1, 1}) { for (int i = 0; i < 2; i++) b.limb(p, side * 1.5F, 1, 1 + i * 4, 2.7F, 3.3F, .5F, side, false, i * 2 + (side < 0 ? 0 : 1)); PartDefinition arm = bone(p, "raptorialArm" + side, side * 1.3F, -5, -2); box(arm, "forearm", 0, side < 0 ? -3 : 0, -.4F, -3, 3, .8F, 3.5F); box(arm, "foldedSickle", 2, side < 0 ? -3.2F : 2.4F, -3, -4, .8F, 3.4F, 1); for (int i = 0; i < 4; i++) box(arm, "tooth" + i, 7, side < 0 ? -2.5F : 1.8F, -2.7F + i * .65F, -4, .8F, .25F, .6F); }
            return;
        }
        // Any other plan: a rooted trunk with radial roots, a crown of fronds and eyes on the trunk.
        box(p, "rootTrunk", 0, -2 * w, -7, -2, 4 * w, 9, 4);
        // Roots are spaced evenly around the trunk and alternate sides. If limbCount is 0 the loop
        // body never runs, so the division by zero never happens.
        for (int i = 0; i < e.limbCount(); i++) { float a = i * (float) Math.PI * 2 / e.limbCount(); PartDefinition r = p.addOrReplaceChild("rootHip" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(0, 1, 0, 0, a, 0)); b.limb(r, 0, 0, 1, 2, 3.2F, .7F, i % 2 == 0 ? -1 : 1, false, i); }
        for (int i = 0; i < 7; i++) { float a = i * (float) Math.PI * 2 / 7; PartDefinition f = p.addOrReplaceChild("crownFrond" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(0, -7, 0, .3F, a, 0)); box(f, "leaf", 1, -1, -.3F, 0, 2, .6F, 6 + i % 3); box(f, "midrib", 2, -.15F, -.4F, 0, .3F, .8F, 6 + i % 3); }
        // The eyes are centred horizontally; for example, three eyes sit at x −1, 0 and 1.
        for (int i = 0; i < e.eyeCount(); i++) b.eye(p, "trunkEye" + i, i - (e.eyeCount() - 1) * .5F, -4, -2.1F, .45F, 0);
    }

    private static void shell(Builder b, PartDefinition p, float w, float s) {
        // Plan 0 has no shell, and plan 8 grows one only for odd lineages. Because && binds
        // tighter than ||, the check reads type == 0 || (type == 8 && even lineage).
        AlienVariation v = b.variant; int type = v.shell(); if (type == 0 || type == 8 && v.lineage() % 2 == 0) return;
        PartDefinition r = bone(p, "shellRoot", 0, -1, 1.0F); float R = (3.2F + v.bulk() * .16F) * w;
        if (type == 1 || type == 6 || type == 8) { // spiral of whorls that narrow toward the apex
            int segments = 16 + v.shellRibs() * 2;
            for (int i = 0; i < segments; i++) {
                // t runs from 0 to 1 across the segments, so the radius shrinks to 22% of R at the
                // apex. With 16 segments, segment 15 has t = 1 and its angle is 3.7π, or 5π for
                // type 8.
                float t = (float) i / (segments - 1); float radius = R * (1 - t * .78F), angle = t * (float) Math.PI * (type == 8 ? 5F : 3.7F);
                float y = -R + radius * (float) Math.sin(angle), z = radius * (float) Math.cos(angle); float width = (type == 8 ? .75F : 1.3F) * (1 - t * .55F);
                PartDefinition seg = r.addOrReplaceChild("whorl" + i, CubeListBuilder.create(), PartPose.offsetAndRotation(0, y, z, angle, 0, 0));
                // The height never falls below 0.7, so thin apex whorls stay visible instead of
                // collapsing to slivers.
                box(seg, "growth", 2, -width, -radius * .2F, -.7F, width * 2, Math.max(.7F, radius * .4F), 1.4F);
                if (type == 6 && i % 3 == 0) box(seg, "spine", 7, -.22F, -radius * .2F - 1.5F, -.18F, .44F, 1.6F, .36F);
                if (i % 2 == 0) box(seg, "rib", 1, -width - .12F, -radius * .2F - .1F, -.2F, width * 2 + .24F, Math.max(.9F, radius * .4F + .2F), .35F);
            }
        } else if (type == 2) {
            int tiers = 4 + v.shellRibs(); float rise = 1 + v.neck() * .12F;
            // Each tier's radius shrinks by i/(tiers+0.4), so the last tier keeps a nonzero width.
            // For example, with 4 tiers tier 3 is R·(1−3/4.4) ≈ 0.32R. Each tier also turns 0.38
            // rad further about the vertical axis.
            for (int i = 0; i < tiers; i++) { float rr=R*(1-i/(tiers+.4F)), a=i*.38F; PartDefinition tt=r.addOrReplaceChild("spire"+i,CubeListBuilder.create(),PartPose.offsetAndRotation(0,-i*rise,0,0,a,0)); box(tt,"whorl",2,-rr,-rise,-rr,rr*2,rise*1.4F,rr*2); box(tt,"lip",1,-rr-.12F,-rise*.2F,-rr-.12F,rr*2+.24F,.22F,rr*2+.24F);}
        } else if (type == 3 || type == 5) { for(int i=0;i<5;i++){float rr=R*(1-i*.16F);box(r,"dome"+i,2,-rr,-1-i*.65F,-rr*.8F,rr*2,.85F,rr*1.6F);} if(type==5)for(int i=0;i<5;i++)for(int side:new int[]{-1,1})box(r,"scute"+side+"_"+i,1,side<0?-R:R*.6F,-1-i*.2F,-R*.8F+i*R*.35F,R*.4F,.6F,R*.25F); }
        else if (type == 4) for (int side : new int[]{-1, 1}) { PartDefinition valve=r.addOrReplaceChild("valve"+side,CubeListBuilder.create(),PartPose.offsetAndRotation(0,-2,0,0,0,side*.4F)); for(int i=0;i<5;i++)box(valve,"rib"+i,2,side<0?-R:0,-i*.6F,-R*.8F+i*.12F,R,.8F,R*1.6F-i*.24F); }
        else for (int i = 0; i < 3; i++) { float rr=R*(.8F-i*.14F); box(r,"chamber"+i,2,-rr,-2-i*1.4F,-1+i*.8F,rr*2,2.4F,3.4F); }
    }

    private static ResourceLocation[] texture(ProceduralAlienEntity e, NativeHybridParts nativeHybrid) {
        // Index 0 holds the colour texture id and index 1 the glow texture id.
        AlienSurface.Images art = AlienSurface.bake(e.extractDna()); ResourceLocation[] ids = new ResourceLocation[2];
        for (int layer = 0; layer < 2; layer++) {
            // A native hybrid doubles the canvas to 512 so paint can use the area outside the
            // baked 256x256 art; without one the image exactly fits the art.
            NativeImage image = new NativeImage(nativeHybrid == null ? 256 : 512, nativeHybrid == null ? 256 : 512, true); int[] px = layer == 0 ? art.color() : art.glow();
            // Source pixels are packed 0xAARRGGBB; this swaps the red and blue bytes into the ABGR
            // order setPixelRGBA expects. The colour layer is forced fully opaque, while the glow
            // layer keeps its own alpha. Only the top-left 256x256 is filled from the baked art.
            for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) { int v = px[y * 256 + x]; int a = layer == 0 ? 0xff000000 : v & 0xff000000; image.setPixelRGBA(x, y, a | (v & 255) << 16 | (v & 65280) | (v >>> 16 & 255)); }
            if (nativeHybrid != null) nativeHybrid.paint(image, layer == 1);
            // The id depends only on dnaIdentity, so two entities sharing it register under the
            // same location and the later registration replaces the earlier texture. Filtering is
            // off to keep pixel edges sharp.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("stellarascent", "generated/alien_v9_" + e.dnaIdentity() + (layer == 0 ? "" : "_glow")); DynamicTexture t = new DynamicTexture(image); t.setFilter(false, false); Minecraft.getInstance().getTextureManager().register(id, t); ids[layer] = id;
        } return ids;
    }

    /**
     * Scales each RGB channel by f and drops the alpha byte. An f above 1 can push a channel past
     * 255, and that overflow spills into the next channel's bits.
     */
    private static int shade(int c, float f) { return ((int) ((c >> 16 & 255) * f)) << 16 | ((int) ((c >> 8 & 255) * f)) << 8 | (int) ((c & 255) * f); }

    /**
     * Returns RGB only, with the alpha byte that HSBtoRGB sets cleared.
     */
    private static int hsv(float h, float s, float v) { return Color.HSBtoRGB(h, s, v) & 0xffffff; }
}
