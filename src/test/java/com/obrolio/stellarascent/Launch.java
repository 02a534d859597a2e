package com.obrolio.stellarascent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Runs the start (the host's launcher) in its own process with commands on standard input, or a class inside its Mixin loader. */
final class Launch {
    private Launch() {
    }

    /** What the start printed for these command lines, one a line, on a fresh world folder that is deleted afterwards. */
    static String run(String... commands) throws IOException, InterruptedException {
        return run(List.of(), commands);
    }

    /** The same, with the start's arguments (for example "client"; a -D option goes to the start's JVM). */
    static String run(List<String> arguments, String... commands) throws IOException, InterruptedException {
        Path world = Files.createTempDirectory("stellarascent-world");
        try {
            return run(arguments, world, commands);
        } finally {
            try (Stream<Path> files = Files.walk(world)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    /** What the start printed for these command lines on the given world folder, the player's messages among it. */
    static String run(Path world, String... commands) throws IOException, InterruptedException {
        return run(List.of(), world, commands);
    }

    static String run(List<String> arguments, Path world, String... commands) throws IOException, InterruptedException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        List<String> command = new ArrayList<>(List.of(java.toString(), "-Dstdout.encoding=UTF-8"));
        arguments.stream().filter(argument -> argument.startsWith("-D")).forEach(command::add);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.neoforged.fml.loading.ModLauncher", "--world", world.toString()));
        arguments.stream().filter(argument -> !argument.startsWith("-D")).forEach(command::add);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", commands) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        byte[] out = process.getInputStream().readAllBytes();
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
        return new String(out, StandardCharsets.UTF_8);
    }

    /**
     * Runs the class's static run() with the mod's mixins applied as at the start: the class (and its
     * nested classes) loads in a child of the start's Mixin loader. Answers what run() returns.
     */
    static Object inMixinLoader(Class<?> type) throws Exception {
        Method start = Class.forName("net.neoforged.fml.loading.MixinHost").getDeclaredMethod("start", boolean.class);
        start.setAccessible(true);
        ClassLoader mixins = (ClassLoader) start.invoke(null, false);
        String name = type.getName();
        ClassLoader loader = new ClassLoader(mixins) {
            @Override protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.startsWith(name)) return super.loadClass(n, resolve);
                synchronized (getClassLoadingLock(n)) {
                    Class<?> loaded = findLoadedClass(n);
                    if (loaded != null) return loaded;
                    try (InputStream in = Launch.class.getResourceAsStream("/" + n.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(n, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(n, e);
                    }
                }
            }
        };
        return Class.forName(name, true, loader).getMethod("run").invoke(null);
    }
}
