/*
 * Shows a scanned record, given as an NBT compound, as a field-record card: a rotatable, zoomable
 * 3D portrait on the left and a scrollable list of trait components on the right. The constructor
 * reads boolean flags from the tag in a fixed priority and picks one portrait source, bounds set
 * and trait list. renderAt branches on the same flags each frame. It also records the portrait
 * rectangle and scrollbar geometry, which the mouse handlers read, so input hit-tests use the
 * layout of the last frame drawn. renderAt captures the hovered trait's help text, and renderHover
 * draws it afterwards as a tooltip.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.discovery.BiomeSurvey;
import com.obrolio.stellarascent.world.discovery.MegafaunaScans;
import com.obrolio.stellarascent.world.discovery.StructureDiscovery;
import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.ecology.WorldBiomes;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.math.Axis;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AlienScannerScreen extends Screen {
    /**
     * A copy of the caller's tag, so refreshCelestial can clear and refill it without touching the
     * original.
     */
    private final CompoundTag data;
    private final boolean celestial;
    private final boolean megafauna;
    private final boolean structure;
    private final boolean playerRecord;
    private final LivingEntity portrait;
    private final boolean vanillaMob;
    private final BlockState vanillaPlant;
    private final FloraGenome flora;
    private final List<Component> traits;
    /**
     * Three floats {width, height, centre height} in model units; the first two size the portrait
     * to the panel, the third is used only by the entity branch to centre the model vertically.
     */
    private final float[] portraitBounds;
    /**
     * Pixel offset of the trait list, kept within 0..maxScroll by renderAt, mouseScrolled and
     * scrollTo.
     */
    private int scroll;
    private int maxScroll;
    /**
     * Scrollbar geometry is recomputed on every renderAt and read by mouseClicked and scrollTo.
     */
    private int trackX;
    private int trackTop;
    private int trackBottom;
    private int thumbHeight;
    private int thumbTop;
    /**
     * Portrait panel rectangle from the last renderAt; before the first frame it is all zero, so
     * overPortrait matches nothing.
     */
    private int portraitX;
    private int portraitY;
    private int portraitWidth;
    private int portraitHeight;
    /**
     * Default view angles; the constructor overrides them per record type.
     */
    private float yaw = 20;
    private float pitch;
    private float zoom = 1;
    private boolean rotating;
    private boolean scrolling;

    /** Current 3D portrait rotation. */
    float portraitYaw() {
        return yaw;
    }

    float portraitZoom() {
        return zoom;
    }

    int traitScroll() {
        return scroll;
    }

    /**
     * Horizontal middle of the 6-pixel track drawn from trackX.
     */
    int traitRailX() {
        return trackX + 3;
    }

    int traitRailTop() {
        return trackTop;
    }

    int traitRailBottom() {
        return trackBottom;
    }

    /**
     * Half-open test, so the right and bottom edges belong to the neighbouring area.
     */
    private boolean overPortrait(final double x, final double y) {
        return x >= this.portraitX
            && x < this.portraitX + this.portraitWidth
            && y >= this.portraitY
            && y < this.portraitY + this.portraitHeight;
    }

    public static void open(final CompoundTag data) {
        // Opens only when a client level exists, since the constructor may create entities in that
        // level.
        if (Minecraft.getInstance().level != null) Minecraft.getInstance().setScreen(new AlienScannerScreen(data));
    }

    /**
     * Branch order decides the record type when several flags are set: megafauna, structure,
     * vanilla plant, player, vanilla mob, celestial, flora, then a procedural alien as the
     * fallback. Each branch sets every remaining final field and returns.
     */
    public AlienScannerScreen(final CompoundTag data) {
        super(Component.literal("SCANNER / FIELD RECORD"));
        this.data = data.copy();
        this.celestial = data.getBoolean("Celestial");
        this.megafauna = data.getBoolean("Megafauna");
        this.structure = data.getBoolean("StructureRecord");
        this.playerRecord = data.getBoolean("PlayerRecord");
        this.vanillaMob = data.getBoolean("VanillaMob");
        // The block state is read before branching, so a plant flag still yields a block portrait
        // even when later flags are set.
        this.vanillaPlant = data.getBoolean("VanillaPlant")
            ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), data.getCompound("BlockState"))
            : null;
        // A DnaGenome compound takes precedence over the packed Genome long and GenomeVersion;
        // without the Flora flag this stays null.
        this.flora = data.getBoolean("Flora") ? data.contains("DnaGenome")
            ? Genomes.flora(data.getCompound("DnaGenome"))
            : FloraGenome.of(data.getLong("Genome"), data.getInt("GenomeVersion")) : null;
        if (this.megafauna) {
            this.portrait = null;
            this.yaw = 65;
            this.pitch = 12;
            this.portraitBounds = new float[]{3.3f, 1.6f, 0};
            this.traits = MegafaunaScans.traits(data);
            return;
        }
        if (this.structure) {
            this.portrait = null;
            this.yaw = 20;
            this.pitch = 25;
            this.portraitBounds = new float[]{2.2f, 2.2f, 0.5f};
            this.traits = StructureDiscovery.traits(data);
            return;
        }
        if (this.vanillaPlant != null) {
            this.portrait = null;
            this.pitch = 25;
            this.portraitBounds = new float[]{1.5f, 1.5f, 0.5f};
            this.traits = data.getBoolean("BiomeRecord")
                ? BiomeSurvey.traits(data)
                : VanillaScans.traits(data);
            return;
        }
        if (this.playerRecord) {
            this.portrait = com.obrolio.stellarascent.client.ScannedPlayerPortrait.create(data);
            this.portraitBounds = new float[]{0.9f, 2.1f, 0.9f};
            this.traits = VanillaScans.traits(data);
            return;
        }
        if (this.vanillaMob) {
            // tryParse gives null for a malformed id, and each step passes null on, so an unknown
            // id leaves no portrait and uses the fallback bounds {1, 1, 0.5}.
            final ResourceLocation id = ResourceLocation.tryParse(data.getString("RegistryId"));
            final var type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            final var entity = type == null ? null
                : type.create(Minecraft.getInstance().level);
            // Only Mob instances are kept; any other entity type is dropped and treated like a
            // missing one.
            this.portrait = entity instanceof final Mob m ? m : null;
            if (this.portrait != null) {
                // The fresh entity's full save is taken first and Appearance is merged over it, so
                // keys absent from Appearance keep the entity's defaults when reloaded.
                final CompoundTag appearance = this.portrait.saveWithoutId(new CompoundTag());
                appearance.merge(data.getCompound("Appearance"));
                this.portrait.load(appearance);
                final var scale = this.portrait.getAttribute(Attributes.SCALE);
                // Scale is reset to 1 so the portrait shows base size whatever size was scanned;
                // refreshDimensions then updates the bounding box the bounds below use.
                if (scale != null) scale.setBaseValue(1);
                this.portrait.refreshDimensions();
            }
            // Example: a 0.6 by 1.8 mob gives {0.84, 2.07, 0.9}; very small mobs are raised to at
            // least 0.6 wide and 0.8 tall.
            this.portraitBounds = this.portrait == null
                ? new float[]{1, 1, 0.5f}
                : new float[]{
                    Math.max(0.6f, this.portrait.getBbWidth() * 1.4f),
                    Math.max(0.8f, this.portrait.getBbHeight() * 1.15f),
                    this.portrait.getBbHeight() / 2}
            ;
            this.traits = VanillaScans.traits(data);
            return;
        }
        if (this.celestial) {
            this.portrait = null;
            this.pitch = 22;
            this.portraitBounds = new float[]{1.8f, 1.8f, 0};
            this.traits = DiscoveryBodyPortrait.traits(data);
            return;
        }
        if (this.flora != null) {
            this.portrait = null;
            this.pitch = 25;
            this.portraitBounds = FloraClient.portraitBounds(this.flora, this.pitch);
            this.traits = WorldBiomes.describe(FloraItems.traits(this.flora), data);
            return;
        }
        // Fallback record: a procedural alien rebuilt from the tag's saved fields, with scale
        // reset as for vanilla mobs.
        final var generated = ModEntities.PROCEDURAL_ALIEN.get().create(Minecraft.getInstance().level);
        this.portrait = generated;
        generated.readAdditionalSaveData(data);
        this.portrait.getAttribute(Attributes.SCALE).setBaseValue(1);
        this.portrait.refreshDimensions();
        generated.setMimic(0);
        this.portraitBounds = ProceduralAlienClient.portraitBounds(generated);
        // Only siblings of the trait chat that carry a hover event become rows, so every row in
        // this case can show help text.
        this.traits = WorldBiomes.describe(generated.traitChat().getSiblings().stream()
            .filter(c -> c.getStyle().getHoverEvent() != null)
            .toList(), data);
    }

    /** Replaces the celestial record with the latest data and rebuilds its traits. */
    void refreshCelestial(final CompoundTag latest) {
        // Non-celestial records are left unchanged.
        if (!this.celestial) return;
        // Keys are removed by iterating a copy of the key set, so the set being changed is not the
        // one being iterated.
        for (final String key : new HashSet<>(this.data.getAllKeys())) {
            this.data.remove(key);
        }
        this.data.merge(latest);
        this.traits.clear();
        this.traits.addAll(DiscoveryBodyPortrait.traits(this.data));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(final GuiGraphics g, final int mx, final int my, final float partial) {
        // The tooltip is drawn last so it sits above the card.
        this.renderAt(g, mx, my, partial, 0, 0);
        this.renderHover(g, mx, my);
    }

    /**
     * Reset at the start of every renderAt and set only while the pointer is over a trait row.
     */
    private Component hoverHelp;

    void renderHover(final GuiGraphics g, final int mx, final int my) {
        if (this.hoverHelp != null) {
            // Wrapped to 240 pixels, or to the screen width minus 24 if that is narrower.
            g.renderTooltip(this.font,
                this.font.split(this.hoverHelp, Math.min(240, g.guiWidth() - 24)),
                mx, my);
        }
    }

    /**
     * offsetX and offsetY move the whole card and its dimmed backdrop together.
     */
    public void renderAt(final GuiGraphics g, final int mx, final int my, final float partial, final int offsetX, final int offsetY) {
        this.hoverHelp = null;
        // Accent colour by record type: player, structure, plant or flora (biome or plant),
        // celestial keyed by its Category string; every other record, including megafauna and
        // vanilla mobs, uses the alien palette.
        final int accent = ScannerPalette.accent(this.playerRecord ? "player" : this.structure ? "structure" : this.flora != null || this.vanillaPlant != null ? (this.data.getBoolean("BiomeRecord") ? "biome" : "plant") : this.celestial ? this.data.getString("Category") : "alien");
        // Below 230 pixels of height, the header, spacing and list start shrink.
        final boolean compact = this.height < 230;
        // Card is at most 520 by 320 with an 8-pixel margin; for example a 427 by 240 screen gives
        // 411 by 224, placed at x = 8.
        final int w = Math.min(this.width - 16, 520);
        final int h = Math.min(this.height - 16, 320);
        final int x = offsetX + (this.width - w) / 2, y = offsetY + (this.height - h) / 2;
        // The portrait column takes the left third of the card.
        final int split = x + w / 3;
        g.fill(offsetX, offsetY, offsetX + this.width, offsetY + this.height, 0x88020D18);
        g.fill(x, y, x + w, y + h, 0xEE071D2A);
        g.renderOutline(x, y, w, h, accent);
        g.fill(x, y + (compact ? 20 : 25), x + w, y + (compact ? 21 : 26), 0xFF316574);
        g.drawString(this.font, this.title, x + 10, y + 9, accent, false);
        // Panel height leaves room for the two footer labels; with h = 224 and no compact mode, ph
        // = 224 - 72 = 152.
        final int px = x + 8, py = y + (compact ? 25 : 34), pw = split - px - 8, ph = h - (compact ? 56 : 72);
        g.fill(px, py, px + pw, py + ph, 0xFF0A2935);
        // Grid lines every 14 pixels in the accent colour at alpha 0x44.
        for (int gx = px; gx < px + pw; gx += 14) {
            g.fill(gx, py, gx + 1, py + ph, (accent & 0x00FFFFFF) | 0x44000000);
        }
        for (int gy = py; gy < py + ph; gy += 14) {
            g.fill(px, gy, px + pw, gy + 1, (accent & 0x00FFFFFF) | 0x44000000);
        }
        // Stored so the mouse handlers can tell portrait drags and zooms from list input.
        this.portraitX = px;
        this.portraitY = py;
        this.portraitWidth = pw;
        this.portraitHeight = ph;
        // Pixels per model unit that fit the bounds with 16 and 24 pixels of padding, floored at
        // 8; e.g. pw 121, ph 152, bounds {0.9, 2.1} give min(116.7, 60.95), so 60.
        final int portraitScale = Math.max(8, (int) Math.min((pw - 16) / this.portraitBounds[0], (ph - 24) / this.portraitBounds[1]));
        // Each portrait branch is scissored to the panel so zoomed or rotated models don't spill
        // over the card.
        if (this.megafauna) {
            g.enableScissor(px, py, px + pw, py + ph);
            StellarCreatureClient.portrait(g, this.data.getBoolean("Whale"),
                px + pw * .5f, py + ph * .5f, portraitScale * this.zoom, this.yaw, this.pitch);
            g.disableScissor();
        } else if (this.celestial) {
            g.enableScissor(px, py, px + pw, py + ph);
            com.obrolio.stellarascent.client.DiscoveryBodyPortrait.draw(g, this.data,
                px + pw * .5f, py + ph * .5f, portraitScale * this.zoom, this.yaw, this.pitch);
            g.disableScissor();
        } else if (this.structure) {
            g.enableScissor(px, py, px + pw, py + ph);
            StructurePreviewClient.draw(g, this.data, px + pw * .5f, py + (ph - 12) * .5f,
                pw - 8, ph - 16, this.zoom, this.yaw, this.pitch);
            g.disableScissor();
        } else if (this.vanillaPlant != null) {
            g.enableScissor(px, py, px + pw, py + ph);
            // Flushes pending GUI draws before the block goes into its own buffer source.
            g.flush();
            if (this.data.getBoolean("BiomeRecord")) {
                BiomePreviewClient.draw(g, this.data, px + pw * .5f, py + (ph - 12) * .5f,
                    pw - 8, ph - 16, this.zoom, this.yaw, this.pitch);
            } else {
                final var pose = g.pose();
                pose.pushPose();
                // Z of 180 puts the block in front of the panel; the negative Y scale flips model
                // up to screen up, and the -0.5 shift centres the unit block on the pivot.
                pose.translate(px + pw * .5f, py + ph * .5f, 180);
                pose.scale(portraitScale * this.zoom, -portraitScale * this.zoom, portraitScale * this.zoom);
                pose.mulPose(Axis.XP.rotationDegrees(this.pitch));
                pose.mulPose(Axis.YP.rotationDegrees(this.yaw));
                pose.translate(-.5, -.5, -.5);
                final var buffers = this.minecraft.renderBuffers().bufferSource();
                this.minecraft.getBlockRenderer().renderSingleBlock(this.vanillaPlant, pose, buffers,
                    0xF000F0, OverlayTexture.NO_OVERLAY);
                // Ending the batch here draws the block while the scissor is still active.
                buffers.endBatch();
                pose.popPose();
            }
            g.disableScissor();
        } else if (this.flora == null && this.portrait != null) {
            // Head and body are fixed at 180 degrees so the model faces the viewer before the drag
            // rotation is applied.
            this.portrait.yHeadRotO = this.portrait.yHeadRot = this.portrait.yBodyRotO = this.portrait.yBodyRot = 180;
            this.portrait.setYRot(180);
            // Rotating Z by pi turns the model upright in GUI space; pitch and then yaw come from
            // mouse drags.
            final Quaternionf rotation = new Quaternionf()
                .rotateZ((float) Math.PI).rotateX((float) Math.toRadians(this.pitch)).rotateY((float) Math.toRadians(this.yaw));
            // The centre-height point is rotated like the model and negated, so that point, not
            // the feet, sits at the panel centre whatever the angles.
            final Vector3f offset = new Vector3f(0, this.portraitBounds[2], 0).rotate(rotation).negate();
            g.enableScissor(px, py, px + pw, py + ph);
            InventoryScreen.renderEntityInInventory(g, px + pw * .5f,
                py + ph * .5f, portraitScale * this.zoom, offset, rotation, null, this.portrait);
            g.disableScissor();
        } else if (this.flora != null) {
            g.enableScissor(px, py, px + pw, py + ph);
            FloraClient.portrait(g, this.flora, px + pw * .5f, py + ph * .5f,
                portraitScale * this.zoom, this.yaw, this.pitch);
            g.disableScissor();
        }
        g.drawString(this.font, pw < 120 ? "Drag / zoom" : "Drag / scroll to zoom", px + 3, py + ph - 12, 0xFF79B5C1, false);
        // A scan line moves down one pixel per 16 ms and wraps at the panel height; max(1) avoids
        // a modulo by zero on a collapsed panel.
        final int line = py + (int) ((System.currentTimeMillis() / 16) % Math.max(1, ph));
        g.fill(px, line, px + pw, line + 2, 0x7781FFFF);
        g.drawString(this.font,
            this.playerRecord ? "PLAYER"
                : this.megafauna ? "LIFEFORM"
            : this.celestial ? "SCHEMATIC"
            : this.structure ? "STRUCTURE"
            : this.data.getBoolean("BiomeRecord") ? "BIOME"
                : this.vanillaMob || this.vanillaPlant != null ? "SPECIES" : "GENOME",
            px,
            y + h - (compact ? 24 : 31),
            0xFF66BFC9,
            false);
        // Procedural aliens and flora show their seed as unsigned hex; the cast relies on the
        // constructor fallback being the only case reaching it with no flora.
        g.drawString(this.font,
            this.font.plainSubstrByWidth(this.playerRecord ? this.data.getString("PlayerName")
                : this.celestial || this.megafauna ? this.data.getString("Category").replace('_', ' ')
                : this.structure ? this.data.getString("StructureKind")
                : this.vanillaMob || this.vanillaPlant != null ? this.data.getString("RegistryId")
            : Long.toUnsignedString(this.flora == null
                ? ((ProceduralAlienEntity) this.portrait).genomeSeed()
                : this.flora.seed(), 16), pw),
            px,
            y + h - (compact ? 12 : 19),
            0xFF8EFAFF,
            false);
        // The trait column starts 8 pixels right of the split and leaves 20 pixels at the right
        // for the scrollbar.
        final int tx = split + 8, tw = x + w - tx - 20, ty = y + (compact ? 25 : 34);
        // A DisplayName key overrides every other name source.
        g.drawString(this.font,
            this.font.plainSubstrByWidth(this.data.contains("DisplayName")
                ? this.data.getString("DisplayName")
                : this.playerRecord || this.celestial || this.megafauna || this.structure || this.vanillaMob || this.vanillaPlant != null ? this.data.getString("Name")
            : this.flora == null ? ((ProceduralAlienEntity) this.portrait).getSpeciesName() : this.flora.name(), tw),
            tx,
            ty,
            0xFFE6FFFF,
            false);
        g.drawString(this.font,
            this.font.plainSubstrByWidth(this.celestial ? this.data.getString("SystemName")
                : this.structure ? "Observed on " + this.data.getString("ObservedWorldName")
                : "Observed on " + this.data.getString("Habitat"), tw),
            tx,
            ty + 13,
            0xFFA7C9D0,
            false);
        // Compact celestial records drop this subtitle and the traits header so the list can start
        // 28 pixels below the title.
        if (!compact || !this.celestial) {
            g.drawString(this.font,
                this.megafauna ? "Megafauna / individual record"
                    : this.celestial ? "Celestial survey"
                : this.structure ? "Structure / sampled start"
                : this.data.getBoolean("BiomeRecord") ? "Biome / observed terrain"
                : this.vanillaPlant != null ? "Plant / observed state"
                : this.flora != null ? this.flora.form().name().toLowerCase() + " / growth "
                    + this.data.getInt("Growth") + " of 3"
                : String.format(Locale.ROOT, "Health %.0f / %.0f   Size %.2fx",
                this.data.getFloat("ScannedHealth"), this.data.getFloat("ScannedMaxHealth"),
                this.data.getDouble("ScannedScale")),
                tx,
                ty + 26,
                0xFF8EFAFF,
                false);
        }
        if (!compact || !this.celestial) {
            g.drawString(this.font,
                tw < 220 ? "TRAITS / hover / scroll" : "TRAITS / hover for details / scroll", tx, ty + (compact ? 38 : 44), 0xFF79B5C1, false);
        }
        // List top: compact celestial 28, compact 50, otherwise 59 pixels below the title row.
        final int top = ty + (compact && this.celestial ? 28 : compact ? 50 : 59), bottom = y + h - 8;
        // cy is each row's screen y after scrolling; total adds up the full list height, including
        // rows out of view.
        int cy = top - this.scroll, total = 0;
        Component hovered = null;
        g.enableScissor(tx, top, tx + tw, bottom);
        for (final Component trait : this.traits) {
            final var lines = this.font.split(trait, tw - 8);
            // Eleven pixels per wrapped line plus 7 of padding, so a two-line trait is 29 pixels
            // tall.
            final int rh = lines.size() * 11 + 7;
            // Only rows that meet the visible band are drawn, but every row still counts toward
            // total.
            if (cy + rh >= top && cy < bottom) {
                g.fill(tx, cy, tx + tw, cy + rh - 2, (accent & 0x00FFFFFF) | 0x24000000);
                int row = cy + 3;
                for (final var text : lines) {
                    g.drawString(this.font, text, tx + 4, row, 0xFFC8FFFF, false);
                    row += 11;
                }
                // The hover test is clipped to the band, so a partly hidden row can't be hovered
                // outside the list.
                if (mx >= tx && mx < tx + tw && my >= Math.max(cy, top) && my < Math.min(cy + rh, bottom)) {
                    hovered = trait;
                }
            }
            cy += rh;
            total += rh;
        }
        g.disableScissor();
        // Example: 300 pixels of rows in a 150-pixel band allow scrolling up to 150.
        this.maxScroll = Math.max(0, total - (bottom - top));
        // Clamped again because a resize or refreshCelestial can shorten the list below the
        // current offset.
        this.scroll = Math.clamp(this.scroll, 0, this.maxScroll);
        this.trackX = tx + tw + 4;
        this.trackTop = top;
        this.trackBottom = bottom;
        // Thumb length matches the visible share, e.g. 150 * 150 / 300 = 75, at least 18 and at
        // most the track length.
        this.thumbHeight = Math.max(18, (bottom - top) * (bottom - top) / Math.max(1, total));
        this.thumbHeight = Math.min(this.thumbHeight, bottom - top);
        // With scroll 75 of 150, the thumb sits (150 - 75) * 75 / 150 = 37 pixels below the track
        // top.
        this.thumbTop = top + (this.maxScroll == 0 ? 0 : (bottom - top - this.thumbHeight) * this.scroll / this.maxScroll);
        g.fill(this.trackX, top, this.trackX + 6, bottom, 0xFF123D4B);
        g.fill(this.trackX, this.thumbTop, this.trackX + 6, this.thumbTop + this.thumbHeight,
            this.scrolling ? 0xFFE0FFFF : 0xFF65CCDB);
        if (hovered != null) {
            // Only SHOW_TEXT hover values become help; rows without a hover event leave hoverHelp
            // null.
            final var help = hovered.getStyle().getHoverEvent() == null ? null :
                hovered.getStyle().getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
            this.hoverHelp = help;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Only a procedural alien's tick counter is advanced while the screen is open; other
        // portraits keep theirs.
        if (this.portrait instanceof ProceduralAlienEntity) this.portrait.tickCount++;
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        // Over the portrait each notch multiplies zoom by 1.15 within 0.25 to 4, so two notches up
        // from 1 give 1.3225; elsewhere each notch moves the list 24 pixels, upward when the wheel
        // turns up.
        if (this.overPortrait(x, y)) {
            this.zoom = Math.clamp(this.zoom * (float) Math.pow(1.15, vertical), .25f, 4f);
        } else {
            this.scroll = Math.clamp(this.scroll - (int) (vertical * 24), 0, this.maxScroll);
        }
        return true;
    }

    @Override
    public boolean mouseClicked(final double x, final double y, final int button) {
        // setDragging makes later drag and release events come to this screen.
        if (button == 0 && this.overPortrait(x, y)) {
            this.rotating = true;
            this.setDragging(true);
            return true;
        }
        // The hit area extends 2 pixels past each side of the 6-pixel track.
        if (button == 0 && x >= this.trackX - 2 && x < this.trackX + 8 && y >= this.trackTop && y < this.trackBottom) {
            this.scrolling = true;
            this.setDragging(true);
            // Grabbing the thumb keeps the grip offset so it doesn't jump; clicking bare track
            // centres the thumb under the pointer.
            this.thumbGrab = y >= this.thumbTop && y < this.thumbTop + this.thumbHeight
                ? y - this.thumbTop : this.thumbHeight * .5;
            this.scrollTo(y);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    private double thumbGrab;

    /**
     * Maps the thumb's top to a 0..1 ratio of free track; e.g. 75 free pixels with the top 30
     * pixels down gives 0.4, so scroll = 0.4 * maxScroll.
     */
    private void scrollTo(final double y) {
        final double ratio = Math.clamp((y - this.trackTop - this.thumbGrab)
            / Math.max(1, this.trackBottom - this.trackTop - this.thumbHeight), 0.0, 1.0);
        this.scroll = (int) (ratio * this.maxScroll);
    }

    @Override
    public boolean mouseDragged(final double x, final double y, final int button, final double dx, final double dy) {
        if (button == 0 && this.rotating) {
            // Each pixel of drag turns 0.7 degrees; yaw wraps through % 360 and can go negative,
            // while pitch stops at ±80 degrees.
            this.yaw = (this.yaw + (float) dx * 0.7f) % 360;
            this.pitch = Math.clamp(this.pitch + (float) dy * 0.7f, -80f, 80f);
            return true;
        }
        if (button == 0 && this.scrolling) {
            this.scrollTo(y);
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(final double x, final double y, final int button) {
        if (button == 0) {
            // A release is consumed only when it ends a rotation or scrollbar drag; other releases
            // go to the default handling.
            final boolean used = this.rotating || this.scrolling;
            this.scrolling = false;
            this.rotating = false;
            this.setDragging(false);
            if (used) return true;
        }
        return super.mouseReleased(x, y, button);
    }
}
