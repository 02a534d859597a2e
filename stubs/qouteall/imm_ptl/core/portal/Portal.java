// Plain stand-in for the host mod qouteall.imm_ptl.core.portal.Portal: only what this project calls.
package qouteall.imm_ptl.core.portal;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.network.ImmPtlNetworking;
import qouteall.imm_ptl.core.portal.shape.RectangularPortalShape;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * A portal entity: its origin is the entity position, it looks through to a destination point in a
 * destination dimension, across a rectangle spanned by two axes. Teleporting and rendering are the
 * portal mod's work and are not rebuilt here.
 */
public class Portal extends Entity {
    public static final EntityType<Portal> ENTITY_TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("immersive_portals", "portal"),
            EntityType.Builder.of(Portal::new, MobCategory.MISC).sized(0.0F, 0.0F).build("immersive_portals:portal"));

    private Vec3 destination = Vec3.ZERO;
    private ResourceKey<Level> destinationDimension;
    private Vec3 axisW = new Vec3(1, 0, 0), axisH = new Vec3(0, 1, 0);
    private double width, height;
    /**
     * Fixed at 1 in this stub; Immersive Portals lets a portal scale.
     */
    private final double scaling = 1.0;
    private DQuaternion rotation;
    private boolean teleportable = true, interactable = true, crossPortalCollision = true, doRenderPlayer = true, visible = true;
    private final RectangularPortalShape shape = new RectangularPortalShape();
    final PortalExtension extension = new PortalExtension();

    public Portal(EntityType<?> type, Level level) {
        super(type, level);
        destinationDimension = level.dimension();
    }

    @Override
    public void tick() { super.tick(); }

    public Vec3 getOriginPos() { return position(); }
    public void setOriginPos(Vec3 origin) { setPos(origin); }
    public Vec3 getDestPos() { return destination; }
    public void setDestination(Vec3 destination) { this.destination = destination; }
    public ResourceKey<Level> getDestDim() { return destinationDimension; }
    public void setDestinationDimension(ResourceKey<Level> dimension) { this.destinationDimension = dimension; }
    /** The level of the destination dimension on this server; null where there is none. */
    public Level getDestWorld() { return getServer() == null ? null : getServer().getLevel(destinationDimension); }

    public Vec3 getAxisW() { return axisW; }
    public Vec3 getAxisH() { return axisH; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public void setOrientationAndSize(Vec3 axisW, Vec3 axisH, double width, double height) {
        this.axisW = axisW; this.axisH = axisH; this.width = width; this.height = height;
    }
    public double getScaling() { return scaling; }
    public Object getPortalShape() { return shape; }

    public void setRotationTransformationD(DQuaternion rotation) { this.rotation = rotation; }
    /** A vector in the portal's local frame turned by the portal's rotation; no rotation leaves it as it is. */
    public Vec3 transformLocalVecNonScale(Vec3 vector) { return rotation == null ? vector : rotation.rotate(vector); }

    public boolean getTeleportable() { return teleportable; }
    public void setTeleportable(boolean teleportable) { this.teleportable = teleportable; }
    public void setInteractable(boolean interactable) { this.interactable = interactable; }
    public void setCrossPortalCollisionEnabled(boolean enabled) { this.crossPortalCollision = enabled; }
    public void setDoRenderPlayer(boolean render) { this.doRenderPlayer = render; }
    public boolean isVisible() { return visible; }
    public void setIsVisible(boolean visible) { this.visible = visible; }

    /** Sending the portal's state to clients is network work: nothing here. */
    /** The packet a tracking client receives for this portal; sending it is the portal mod's network work, not rebuilt. */
    public ImmPtlNetworking.PortalSyncPacket createSyncPacket() {
        return new ImmPtlNetworking.PortalSyncPacket(getId(), getUUID(), getType(), level().dimension().location().hashCode(), getX(), getY(), getZ(), saveWithoutId(new CompoundTag()));
    }

    /**
     * Empty in this stub; Immersive Portals resends the portal's state to clients here.
     */
    public void reloadAndSyncToClient() {}
    public void reloadAndSyncToClientNextTick() {}
}
