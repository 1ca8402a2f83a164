/* Stand-in of Fabric Loader for the Heldix Loader: a host program, not rebuilt. */
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.Person;
import net.fabricmc.loader.api.metadata.Version;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Starts a game as Fabric would: {@code java -jar fabric-loader.jar <game jar> --gameDir <dir> …}.
 * Reads the mods in {@code <dir>/mods}, loads the game and the mods through one class loader,
 * hands each class that a mod's mixins target to the mixin config's plugin, calls the pre-launch
 * entrypoints and then the game's main method with the remaining arguments.
 */
public final class GameLauncher extends FabricLauncherBase implements FabricLoader {

    private record Mixin(IMixinConfigPlugin plugin, String name) {}

    /** A mod read from its jar: its container, metadata and origin in one. */
    private record Mod(String id, String name, String version, String description, List<String> authors,
                       Path file, FileSystem files, List<String> preLaunch, List<String> mixinConfigs)
            implements ModContainer, ModMetadata, ModOrigin {

        @Override public ModMetadata getMetadata() { return this; }
        @Override public Optional<Path> findPath(String file) {
            return Optional.of(files.getPath(file)).filter(Files::exists);
        }
        @Override public ModOrigin getOrigin() { return this; }
        /**
         * Nested jars are never opened, so every mod has kind PATH and no containing mod, unlike
         * Fabric Loader, which also loads the jars a fabric.mod.json lists under jars.
         */
        @Override public Optional<ModContainer> getContainingMod() { return Optional.empty(); }
        @Override public String getId() { return id; }
        @Override public String getName() { return name; }
        @Override public Version getVersion() { return () -> version; }
        @Override public String getDescription() { return description; }
        @Override public Collection<Person> getAuthors() {
            return authors.stream().map(author -> (Person) () -> author).toList();
        }
        @Override public Kind getKind() { return Kind.PATH; }
        @Override public List<Path> getPaths() { return List.of(file); }
    }

    private final Path gameDir;
    private final List<Mod> mods = new ArrayList<>();
    private final Map<String, List<Mixin>> mixins = new HashMap<>();
    private final GameClassLoader classLoader;

    private GameLauncher(Path gameJar, Path gameDir) throws IOException {
        this.gameDir = gameDir;
        FileSystem game = FileSystems.newFileSystem(gameJar);
        String version = json(game.getPath("version.json")).get("id").getAsString();
        // Only the game is added as a built-in mod, unlike Fabric Loader, which also lists java
        // and fabricloader, so getModContainer finds neither here.
        mods.add(new Mod("minecraft", "Minecraft", version, "", List.of(), gameJar, game, List.of(), List.of()));
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    FileSystem zip = FileSystems.newFileSystem(jar);
                    if (Files.exists(zip.getPath("fabric.mod.json"))) {
                        mods.add(readMod(jar, zip));
                    } else {
                        zip.close();
                    }
                }
            }
        }
        List<URL> urls = new ArrayList<>();
        for (Mod mod : mods) {
            urls.add(mod.file().toUri().toURL());
        }
        classLoader = new GameClassLoader(urls.toArray(URL[]::new));
    }

    public static void main(String[] args) throws Throwable {
        List<String> gameArgs = List.of(args).subList(1, args.length);
        int at = gameArgs.indexOf("--gameDir");
        Path gameDir = Path.of(at >= 0 && at + 1 < gameArgs.size() ? gameArgs.get(at + 1) : "");
        GameLauncher launcher = new GameLauncher(Path.of(args[0]), gameDir.toAbsolutePath().normalize());
        Thread.currentThread().setContextClassLoader(launcher.classLoader);
        launcher.readMixins();
        for (Mod mod : launcher.mods) {
            // Only preLaunch entrypoints run; main and client entrypoints are never called, unlike
            // Fabric Loader, which calls them as the game initialises.
            for (String entrypoint : mod.preLaunch()) {
                ((PreLaunchEntrypoint) launcher.create(entrypoint)).onPreLaunch();
            }
        }
        Class.forName("net.minecraft.client.main.Main", true, launcher.classLoader)
                .getMethod("main", String[].class).invoke(null, (Object) gameArgs.toArray(String[]::new));
    }

    private static Mod readMod(Path jar, FileSystem zip) throws IOException {
        JsonObject json = json(zip.getPath("fabric.mod.json"));
        String id = json.get("id").getAsString();
        JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
        // depends is never read or checked, unlike Fabric Loader, which refuses to start when a
        // required mod is missing.
        return new Mod(id, text(json, "name", id), text(json, "version", "0.0.0"), text(json, "description", ""),
                strings(json.get("authors"), "name"), jar, zip,
                strings(entrypoints.get("preLaunch"), "value"), strings(json.get("mixins"), "config"));
    }

    /** For each mixin config a mod names: its plugin and the classes its mixins target. */
    private void readMixins() throws ReflectiveOperationException, IOException {
        for (Mod mod : mods) {
            for (String config : mod.mixinConfigs()) {
                JsonObject json = json(mod.files().getPath(config));
                String pkg = json.get("package").getAsString();
                IMixinConfigPlugin plugin = json.has("plugin")
                        ? (IMixinConfigPlugin) create(json.get("plugin").getAsString()) : null;
                // Only the mixins list of a config is read, unlike Mixin, which also applies its
                // client and server lists.
                for (String mixin : strings(json.get("mixins"), null)) {
                    String name = pkg + "." + mixin;
                    byte[] bytes = Files.readAllBytes(mod.files().getPath(name.replace('.', '/') + ".class"));
                    for (String target : targets(bytes)) {
                        mixins.computeIfAbsent(target, k -> new ArrayList<>()).add(new Mixin(plugin, name));
                    }
                }
            }
        }
    }

    /** The dotted names in a mixin's {@code @Mixin(value = …, targets = …)}. */
    private static List<String> targets(byte[] mixinClass) {
        List<String> targets = new ArrayList<>();
        new ClassReader(mixinClass).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    return null;
                }
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String unused, Object value) {
                                targets.add(value instanceof Type type ? type.getClassName() : (String) value);
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return targets;
    }

    private Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
    }

    private static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String text(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    /** A list of texts, each given as a text or as an object holding it under {@code key}. */
    private static List<String> strings(JsonElement list, String key) {
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (JsonElement element : list.getAsJsonArray()) {
                result.add(element.isJsonObject() ? element.getAsJsonObject().get(key).getAsString()
                        : element.getAsString());
            }
        }
        return result;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(mod -> mod.id().equals(id)).map(ModContainer.class::cast).findFirst();
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods);
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public void addToClassPath(Path path) {
        try {
            classLoader.addURL(path.toUri().toURL());
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads the game and the mods; a mixin target passes through its plugins as it is defined. */
    private final class GameClassLoader extends URLClassLoader {

        GameClassLoader(URL[] urls) {
            super("fabric-game", urls, GameLauncher.class.getClassLoader());
        }

        @Override
        protected void addURL(URL url) {
            super.addURL(url);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            List<Mixin> plugins = mixins.get(name);
            if (plugins == null) {
                return super.findClass(name);
            }
            ClassNode node = new ClassNode();
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                new ClassReader(in).accept(node, 0);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            // preApply and postApply run back to back with a null IMixinInfo, with no mixin merged
            // between them, and shouldApplyMixin is never asked, unlike Mixin, which lets the
            // plugin veto a mixin and applies it between the two calls.
            for (Mixin mixin : plugins) {
                if (mixin.plugin() != null) {
                    mixin.plugin().preApply(name, node, mixin.name(), null);
                    mixin.plugin().postApply(name, node, mixin.name(), null);
                }
            }
            ClassWriter writer = new FrameWriter(this);
            node.accept(writer);
            byte[] bytes = writer.toByteArray();
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /** Computes frames from the class files that a loader finds, loading no class. */
    private static final class FrameWriter extends ClassWriter {

        private static final String OBJECT = "java/lang/Object";
        private final ClassLoader loader;

        FrameWriter(ClassLoader loader) {
            super(COMPUTE_FRAMES);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String a, String b) {
            if (isAssignable(a, b)) {
                return a;
            }
            if (isAssignable(b, a)) {
                return b;
            }
            if (isInterface(a) || isInterface(b)) {
                return OBJECT;
            }
            String current = a;
            do {
                current = read(current).getSuperName();
            } while (!isAssignable(current, b));
            return current;
        }

        private boolean isAssignable(String target, String type) {
            if (target.equals(type)) {
                return true;
            }
            ClassReader reader = read(type);
            if (reader.getSuperName() != null && isAssignable(target, reader.getSuperName())) {
                return true;
            }
            for (String parent : reader.getInterfaces()) {
                if (isAssignable(target, parent)) {
                    return true;
                }
            }
            return false;
        }

        private boolean isInterface(String type) {
            return (read(type).getAccess() & Opcodes.ACC_INTERFACE) != 0;
        }

        private ClassReader read(String type) {
            try (InputStream in = loader.getResourceAsStream(type + ".class")) {
                if (in == null) {
                    throw new TypeNotPresentException(type.replace('/', '.'), null);
                }
                return new ClassReader(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
