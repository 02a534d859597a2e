// Plain stand-in for Minecraft's net.minecraft.client.Minecraft: only what this project calls.
package net.minecraft.client;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;

/**
 * The client as plain state: the player, level, screen and options it holds, and the managers it
 * hands out. Screens are opened and initialised as in the host; nothing is drawn or played.
 */
public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Gui gui = new Gui();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;
    private final Window window = new Window();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final SoundManager soundManager = new SoundManager();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager.getBlockModelShaper());
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final SkinManager skinManager = new SkinManager();
    private final ToastComponent toasts = new ToastComponent();
    private final Tutorial tutorial = new Tutorial();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final ResourceManager resourceManager;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private IntegratedServer singleplayerServer;
    private Entity cameraEntity;
    private Overlay overlay;
    private boolean pause;
    private boolean windowActive = true;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory, ResourceManager resourceManager) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.resourceManager = resourceManager;
        this.mainRenderTarget = new TextureTarget(window.getWidth(), window.getHeight(), true, ON_OSX);
        entityRenderDispatcher.setContext(new EntityRendererProvider.Context(entityRenderDispatcher, itemRenderer, blockRenderer, new ItemInHandRenderer(this, itemRenderer), entityModels, font));
        blockEntityRenderDispatcher.setContext(new BlockEntityRendererProvider.Context(blockEntityRenderDispatcher, blockRenderer, itemRenderer, entityRenderDispatcher, entityModels, font));
    }

    public static Minecraft getInstance() { return instance; }
    public static boolean useAmbientOcclusion() { return true; }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }
    public void execute(Runnable task) { if (isSameThread()) task.run(); else synchronized (pendingTasks) { pendingTasks.add(task); } }
    /** Runs the tasks that other threads handed to the client thread. */
    public void runAllTasks() { Runnable task; while ((task = pollTask()) != null) task.run(); }
    private Runnable pollTask() { synchronized (pendingTasks) { return pendingTasks.poll(); } }

    public void setScreen(Screen next) {
        if (screen != null && next != screen) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void setLevel(ClientLevel level, ReceivingLevelScreen.Reason reason) { this.level = level; }
    public void resizeDisplay() { window.setGuiScale(window.calculateScale(options.guiScale().get(), false)); if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight()); mainRenderTarget.resize(window.getWidth(), window.getHeight(), ON_OSX); }
    public Window getWindow() { return window; }
    public DeltaTracker getTimer() { return timer; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public TextureManager getTextureManager() { return textureManager; }
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) { return modelManager.getAtlas(atlas)::getSprite; }
    public ModelManager getModelManager() { return modelManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public ItemColors getItemColors() { return itemColors; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public SkinManager getSkinManager() { return skinManager; }
    public ToastComponent getToasts() { return toasts; }
    public Tutorial getTutorial() { return tutorial; }
    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    /** The world load's part: the integrated server that this client plays on. */
    public void setSingleplayerServer(IntegratedServer server) { singleplayerServer = server; }
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public Overlay getOverlay() { return overlay; }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { cameraEntity = entity; }
    /** Glowing comes from the glowing effect. */
    public boolean shouldEntityAppearGlowing(Entity entity) { return entity instanceof LivingEntity living && living.hasEffect(MobEffects.GLOWING); }
    public boolean isPaused() { return pause; }
    public int getFps() { return 0; }
    /** Asks the client loop to end. */
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
    public boolean isWindowActive() { return windowActive; }
    public void setWindowActive(boolean active) { windowActive = active; }

    /** The attack key: starts breaking the block that the crosshair is on. */
    private boolean startAttack() { return hitResult instanceof BlockHitResult hit && gameMode != null && gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection()); }
    /** The attack key held: keeps breaking the block that the crosshair is on. */
    private void continueAttack(boolean held) { if (held && hitResult instanceof BlockHitResult hit && gameMode != null) gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection()); }
    /** The use key: uses the main-hand item on the block that the crosshair is on, else in the air. */
    private void startUseItem() {
        if (gameMode == null || player == null) return;
        if (hitResult instanceof BlockHitResult hit && gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit).consumesAction()) return;
        gameMode.useItem(player, InteractionHand.MAIN_HAND);
    }
}
