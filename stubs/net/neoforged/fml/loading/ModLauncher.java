// Plain stand-in for NeoForge's mod launcher (net.neoforged.fml.loading): the host's part of starting this mod and no more.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.Holder;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import com.simibubi.create.content.redstone.link.LinkHandler;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorRedstoneLinkHandler;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import com.mojang.datafixers.util.Pair;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Starts the mod as NeoForge would and runs a server in this process: commands are read from
 * standard input, one a line, and run as the one operator player; the server ticks once after each
 * line, and every message the player receives is printed. Argument "client" loads as a client
 * (client-only subscribers too); "--world <folder>" names the world folder (default run/world),
 * created on the first start, read on the next and saved on stop. The mod's classes are reached
 * only by reflection.
 */
public final class ModLauncher {
    private static final String MOD_ID = "stellarascent";
    private static final String MOD_CLASS = "com.obrolio.stellarascent.StellarAscent";
    private static final String SUBSCRIBER = Type.getDescriptor(EventBusSubscriber.class);

    private final Dist dist;
    private final Path worldDir;
    private final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private int printed;

    private ModLauncher(Dist dist, Path worldDir) { this.dist = dist; this.worldDir = worldDir; }

    /** Boots Mixin for the side asked for and runs the start inside the class loader that applies the mod's mixins. */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = MixinHost.start(List.of(args).contains("client"));
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(ModLauncher.class.getName(), true, loader).getMethod("start", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw (Error) e.getCause();
        }
    }

    /** The start itself, its classes loaded through Mixin's transformer. */
    public static void start(String[] args) throws Exception {
        int world = List.of(args).indexOf("--world");
        new ModLauncher(List.of(args).contains("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER,
                Path.of(world >= 0 && world + 1 < args.length ? args[world + 1] : "run/world")).run();
    }

    private void run() throws Exception {
        FMLEnvironment.dist = dist;
        Class<?> modClass = Class.forName(MOD_CLASS, false, ModLauncher.class.getClassLoader());
        Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (Files.isRegularFile(root)) root = FileSystems.newFileSystem(root).getPath("/");
        Path modRoot = root;
        ModContainer container = new ModContainer(modInfo(modRoot));
        ModList.get().add(new ModContainer(IModInfo.of("minecraft", "Minecraft", "1.21.1")));
        ModList.get().add(new ModContainer(IModInfo.of("neoforge", "NeoForge", "21.1")));
        ModList.get().add(container);
        ModList.get().add(new ModContainer(IModInfo.of("immersive_portals", "Immersive Portals", "0")));
        FMLLoader.getLoadingModList().add(MOD_ID, new ModFileInfo(() -> modRoot));

        bootstrap();
        Class.forName("qouteall.imm_ptl.core.portal.Portal", true, ModLauncher.class.getClassLoader()); // the portal mod registers its entity type
        Class.forName("dev.simulated_team.simulated.index.SimBlocks", true, ModLauncher.class.getClassLoader()); // Simulated registers its blocks
        Class.forName("com.simibubi.create.AllBlocks", true, ModLauncher.class.getClassLoader()); // so do Create,
        Class.forName("dev.propulsionteam.propulsionsimulated.registries.PropulsionBlocks", true, ModLauncher.class.getClassLoader()); // its propulsion add-on
        Class.forName("org.antarcticgardens.cna.CNABlocks", true, ModLauncher.class.getClassLoader()); // and CNA
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerInteractEvent.RightClickBlock.class, LinkHandler::onBlockActivated); // Create's click handler for link blocks
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerInteractEvent.RightClickBlock.class, VectorRedstoneLinkHandler::onBlockActivated); // the thruster mod's for vector thrusters' links
        if (dist.isClient()) new Minecraft(new File("."), id -> resource(modRoot, id));
        construct(modClass, container);
        for (Class<?> subscriber : subscribers(modRoot)) {
            EventBusSubscriber.Bus bus = subscriberBus(subscriber);
            (bus == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) modBus.post(new RegisterEvent(registry.key(), registry));
        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.FLUID_TYPES, null));
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (dist.isClient()) startClient(Minecraft.getInstance());
        modBus.post(new RegisterPayloadHandlersEvent());

        MinecraftServer server = createServer(worldDir, dist.isClient());
        // The host loads the data packs' tags into the filled registries, then tells the mods.
        TagManager.bindTags(server.registryAccess());
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        ServerLifecycleHooks.handleServerAboutToStart(server);
        // The host creates the levels after this event and then marks the new world initialised.
        ((PrimaryLevelData) server.getWorldData()).setInitialized(true);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerLifecycleHooks.handleServerStarted(server);
        // A started server is already ticking when a player's connection comes in.
        tick(server);
        ServerPlayer player = join(server, dist.isClient() ? Minecraft.getInstance() : null);
        print(player);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.startsWith("/")) line = line.substring(1);
            if (!line.isEmpty()) execute(server, player, line);
            print(player);
            tick(server);
            if (dist.isClient()) clientTick(Minecraft.getInstance(), player);
            print(player);
        }

        ServerLifecycleHooks.handleServerStopping(server);
        server.getPlayerList().remove(player);
        // The host saves the players, the levels' saved data and the level data as it stops.
        server.saveEverything(false, true, true);
        server.halt(false);
        ServerLifecycleHooks.handleServerStopped(server);
        print(player);
    }

    /** The host's bootstrap: the game's own content registers itself before any mod is loaded. */
    public static void bootstrap() throws ClassNotFoundException {
        for (String holder : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.level.material.Fluids", "net.minecraft.world.entity.EntityType",
                "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.sounds.SoundEvents",
                "net.minecraft.world.level.block.entity.ChestBlockEntity", "net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity",
                "net.minecraft.world.level.block.entity.TheEndPortalBlockEntity", "net.minecraft.world.level.block.entity.SpawnerBlockEntity",
                "net.minecraft.world.level.block.entity.CrafterBlockEntity", "net.minecraft.world.level.block.entity.BedBlockEntity",
                "net.minecraft.world.level.block.entity.BeaconBlockEntity"))
            Class.forName(holder, true, ModLauncher.class.getClassLoader());
    }

    /** The mod's id, name and version from its neoforge.mods.toml. */
    private static IModInfo modInfo(Path root) throws IOException {
        String toml = Files.readString(root.resolve("META-INF/neoforge.mods.toml"));
        return IModInfo.of(MOD_ID, tomlValue(toml, "displayName", MOD_ID), tomlValue(toml, "version", "0"));
    }

    private static String tomlValue(String toml, String key, String fallback) {
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return m.find() ? m.group(1) : fallback;
    }

    /** Constructs the @Mod class with what its constructor asks for: the mod bus, the container, the side. */
    private void construct(Class<?> modClass, ModContainer container) throws Exception {
        Constructor<?> constructor = modClass.getConstructors()[0];
        List<Object> args = new ArrayList<>();
        for (Class<?> type : constructor.getParameterTypes()) {
            if (type == IEventBus.class) args.add(modBus);
            else if (type == ModContainer.class) args.add(container);
            else if (type == Dist.class) args.add(dist);
            else throw new IllegalStateException("Unsupported constructor argument " + type + " of " + modClass);
        }
        constructor.newInstance(args.toArray());
    }

    /** The classes of the mod annotated @EventBusSubscriber for this mod and this side, read from the class files. */
    private List<Class<?>> subscribers(Path root) throws IOException, ClassNotFoundException {
        List<Class<?>> found = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root.resolve(MOD_CLASS.substring(0, MOD_CLASS.lastIndexOf('.')).replace('.', '/')))) {
            files = walk.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : files) {
            ClassNode node = new ClassNode();
            try (InputStream input = Files.newInputStream(file)) { new ClassReader(input).accept(node, ClassReader.SKIP_CODE); }
            if (node.visibleAnnotations == null) continue;
            for (AnnotationNode annotation : node.visibleAnnotations) {
                if (!annotation.desc.equals(SUBSCRIBER) || !forThisMod(annotation) || !forThisSide(annotation)) continue;
                found.add(Class.forName(node.name.replace('/', '.'), true, ModLauncher.class.getClassLoader()));
            }
        }
        return found;
    }

    private static boolean forThisMod(AnnotationNode annotation) {
        Object modid = value(annotation, "modid");
        return modid == null || modid.equals("") || modid.equals(MOD_ID);
    }

    private boolean forThisSide(AnnotationNode annotation) {
        Object sides = value(annotation, "value");
        if (sides == null) return true;
        for (Object side : (List<?>) sides) if (((String[]) side)[1].equals(dist.name())) return true;
        return false;
    }

    private static Object value(AnnotationNode annotation, String name) {
        if (annotation.values == null) return null;
        for (int i = 0; i < annotation.values.size(); i += 2) if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
        return null;
    }

    private static EventBusSubscriber.Bus subscriberBus(Class<?> subscriber) { return subscriber.getAnnotation(EventBusSubscriber.class).bus(); }

    /** A file of the mod's resources (assets/NAMESPACE/PATH), as the client's resource manager finds it. */
    private static Optional<Resource> resource(Path modRoot, ResourceLocation id) {
        Path file = modRoot.resolve("assets/" + id.getNamespace() + "/" + id.getPath());
        return Files.isRegularFile(file) ? Optional.of(new Resource(() -> Files.newInputStream(file))) : Optional.empty();
    }

    /**
     * The client's start-up as the host runs it: the registrations that the client makes while it
     * is constructed (client extensions, key mappings, colours, reload listeners, model layers,
     * renderers, HUD layers, menu screens), then its first resource load (client setup, shaders,
     * models, the reload listeners). No client tick, nothing drawn. A failing handler or shader
     * fails the start, as it stops the host's client.
     */
    private void startClient(Minecraft minecraft) throws IOException {
        modBus.post(new RegisterClientExtensionsEvent());
        List<KeyMapping> keys = new ArrayList<>(List.of(minecraft.options.keyMappings));
        modBus.post(new RegisterKeyMappingsEvent(keys));
        minecraft.options.keyMappings = keys.toArray(KeyMapping[]::new);
        Map<Block, BlockColor> blockColors = new LinkedHashMap<>();
        modBus.post(new RegisterColorHandlersEvent.Block(blockColors));
        blockColors.forEach((block, color) -> minecraft.getBlockColors().register(color, block));
        Map<Item, ItemColor> itemColors = new LinkedHashMap<>();
        modBus.post(new RegisterColorHandlersEvent.Item(itemColors));
        itemColors.forEach((item, color) -> minecraft.getItemColors().register(color, item));
        List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(entityRenderers, blockEntityRenderers));
        entityRenderers.forEach(ModLauncher::registerRenderer);
        blockEntityRenderers.forEach(ModLauncher::registerRenderer);
        Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
        modBus.post(new RegisterGuiLayersEvent(guiLayers));
        Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();
        modBus.post(new RegisterMenuScreensEvent(screens));

        modBus.post(new FMLClientSetupEvent());
        ResourceManager resources = minecraft.getResourceManager();
        List<Pair<ShaderInstance, Consumer<ShaderInstance>>> shaders = new ArrayList<>();
        modBus.post(new RegisterShadersEvent(resources, shaders));
        for (Pair<ShaderInstance, Consumer<ShaderInstance>> shader : shaders) shader.getSecond().accept(shader.getFirst());
        Set<ModelResourceLocation> extraModels = new LinkedHashSet<>();
        modBus.post(new ModelEvent.RegisterAdditional(extraModels));
        modBus.post(new ModelEvent.ModifyBakingResult(minecraft.getModelManager().getModels()));
        layers.forEach((location, definition) -> minecraft.getEntityModels().register(location, definition.get()));
        for (ResourceManagerReloadListener listener : reloadListeners) listener.onResourceManagerReload(resources);
        System.out.println("Client started: " + shaders.size() + " shaders, " + keys.size() + " key mappings, " + screens.size() + " menu screens, "
                + entityRenderers.size() + " entity and " + blockEntityRenderers.size() + " block entity renderers, " + layers.size() + " model layers, "
                + guiLayers.size() + " HUD layers, " + reloadListeners.size() + " reload listeners, " + (blockColors.size() + itemColors.size()) + " colour handlers, "
                + extraModels.size() + " extra models");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity> void registerRenderer(EntityType<?> type, EntityRendererProvider<?> provider) {
        EntityRenderers.register((EntityType<T>) type, (EntityRendererProvider<T>) provider);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> void registerRenderer(BlockEntityType<?> type, BlockEntityRendererProvider<?> provider) {
        BlockEntityRenderers.register((BlockEntityType<T>) type, (BlockEntityRendererProvider<T>) provider);
    }

    /**
     * A server over the built-in registries with one overworld (the overworld dimension type, plains
     * everywhere) in the world folder: its level data read back from level.dat when a start saved one.
     */
    public static MinecraftServer createServer(Path worldDir) throws IOException { return createServer(worldDir, false); }

    /** With a client, the server is the client's single-player (integrated) server. */
    public static MinecraftServer createServer(Path worldDir, boolean integrated) throws IOException {
        Files.createDirectories(worldDir);
        Path levelDat = worldDir.resolve("level.dat");
        PrimaryLevelData data = Files.exists(levelDat)
                ? PrimaryLevelData.parse(NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap()).getCompound("Data")) : new PrimaryLevelData();
        MinecraftServer server = integrated ? new IntegratedServer(data, worldDir) : new MinecraftServer(data, worldDir);
        if (integrated) Minecraft.getInstance().setSingleplayerServer((IntegratedServer) server);
        VanillaRegistries.bootstrap(server.registryAccess());
        Holder<DimensionType> overworldType = server.registryAccess().<DimensionType>registryOrThrow(Registries.DIMENSION_TYPE).getHolderOrThrow(BuiltinDimensionTypes.OVERWORLD);
        Holder<Biome> plains = server.registryAccess().<Biome>registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
        LevelStem stem = new LevelStem(overworldType, new NoiseBasedChunkGenerator(new FixedBiomeSource(plains), Holder.direct(NoiseGeneratorSettings.dummy())));
        server.addLevel(new ServerLevel(server, server, new LevelStorageSource.LevelStorageAccess(worldDir), data, Level.OVERWORLD, stem, null, false, data.seed(), List.of(), true, null));
        return server;
    }

    /**
     * The one player joins the overworld at its spawn, as an operator. With a client (single
     * player), the client's side of the player is set up before the logged-in event: its end of a
     * memory connection, its level (which the level renderer then draws), its local player and game
     * mode.
     */
    private static ServerPlayer join(MinecraftServer server, Minecraft minecraft) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        player.moveTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        server.getPlayerList().op(profile);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        server.getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
        NetworkRegistry.setLocalPlayer(player);
        if (minecraft != null) {
            ClientPacketListener listener = new ClientPacketListener(minecraft, connection.connectLocal());
            ServerLevel level = player.serverLevel();
            ClientLevel clientLevel = new ClientLevel(listener, level.getLevelData(), level.dimension(), level.registryAccess(), level.dimensionType(), level.getSeed());
            minecraft.levelRenderer.setLevel(clientLevel);
            minecraft.setLevel(clientLevel, ReceivingLevelScreen.Reason.OTHER);
            minecraft.player = new LocalPlayer(minecraft, clientLevel, listener, profile);
            clientLevel.addEntity(minecraft.player);
            minecraft.gameMode = new MultiPlayerGameMode();
            follow(minecraft, player);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** The client learns where the server's player is and its game mode, as the server's packets tell it. */
    private static void follow(Minecraft minecraft, ServerPlayer player) {
        minecraft.player.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        minecraft.player.setDeltaMovement(player.getDeltaMovement());
        minecraft.gameMode.setLocalMode(player.gameMode.getGameModeForPlayer());
    }

    /**
     * The client's tick after the server's, as single player runs it: the packets and tasks handed
     * to the client, then the client tick events around the local player following the server's,
     * then one frame (the frame events around the level's render stages), which draws nothing.
     */
    private static void clientTick(Minecraft minecraft, ServerPlayer player) {
        minecraft.player.connection.getConnection().tick();
        minecraft.runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        follow(minecraft, player);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        minecraft.gameRenderer.renderLevel(minecraft.getTimer());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
    }

    /** Runs one line through the dispatcher as the player; a refusal is printed as the dispatcher words it. */
    private static void execute(MinecraftServer server, ServerPlayer player, String line) {
        try {
            server.getCommands().getDispatcher().execute(line, player.createCommandSourceStack());
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("An unexpected error occurred trying to execute that command: " + e);
            e.printStackTrace();
        }
    }

    /** One server tick: the server's tick events around its own tick and each level's tick. */
    private static void tick(MinecraftServer server) {
        BooleanSupplier haveTime = () -> true;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, server));
        server.tickServer(haveTime);
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick(haveTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, server));
    }

    private void print(ServerPlayer player) {
        List<Component> messages = player.getReceivedMessages();
        for (; printed < messages.size(); printed++) System.out.println(messages.get(printed).getString());
    }
}
