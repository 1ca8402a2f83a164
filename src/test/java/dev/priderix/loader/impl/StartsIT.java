/*
 * Runs the loader end to end in child JVMs: once as a Java agent in front of the game jar, and
 * once as a pre-launch entrypoint that the Fabric launcher jar finds among its mods. Each test
 * builds its mod and addon jars in a fresh temporary folder with TestJars, then feeds the CHAT
 * lines through standard input. It then checks that the merged output holds the expected lines in
 * order. jarOf finds where a class was loaded from, so the child starts the same loader, launcher
 * and game the tests were compiled against.
 */
package dev.priderix.loader.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.loader.fixture.ExampleMod;
import dev.priderix.loader.fixture.FailingInit;
import dev.priderix.loader.fixture.LevelTransformer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both starts, run for real: the packaged jar in front of the stand-in game, with a mod the test builds. */
class StartsIT {

    /**
     * Three input lines: a player line, an /actionbar line and a server line; the expected output
     * shows the middle one arriving as "oben" with overlay=true and the others with overlay=false.
     */
    private static final String CHAT = "<Alex> hallo\n/actionbar oben\nServer sagt hi\n";

    @TempDir
    Path dir;

    @Test
    void startsAsAgentInAHeldixInstance() throws Exception {
        Path game = dir.resolve("mein spiel");
        exampleMod(game.resolve("mods/examplemod.jar"), Map.of());
        // The agent option must come before -jar, since everything after the game jar's path goes
        // to the game's main method.
        String out = run(CHAT, "-javaagent:" + jarOf(LoaderCore.class), "-jar", jarOf(Minecraft.class).toString(),
                "--gameDir", game.toString(), "--lang", "de_de");

        // Springen is expected although the mod's en_us file names key.jump Hop, so with de_de
        // that English entry does not replace the German name; the newline after the pack list
        // keeps it from matching a longer list.
        assertInOrder(out, "Heldix Loader " + loaderVersion() + " startet (Minecraft 26.3",
                "1 Mod(s) gefunden: examplemod 1.2.0",
                "Mod: Start in heldix, Plattform-Mods [], plainmod false, nix false",
                "Ressourcenpakete: vanilla, heldix:examplemod\n", "Steuerung: Springen", "Steuerung: Winken",
                "Mod: Screen 854x480", "Element: Winken-Knopf", "Mod: Join", "Mod: HUD", "HUD versteckt",
                "Mod: Chat <Alex> hallo overlay=false", "Mod: Tick", "Mod: Chat oben overlay=true", "Mod: Tick",
                "Mod: Chat Server sagt hi overlay=false", "Mod: Tick", "Mod: Leave", "Verbindung getrennt",
                "Welt entladen", "Mod: Stopping", "Spiel beendet");
        assertFalse(out.contains("WARN") || out.contains("Problem"), out);
        // Counts by splitting: one match inside the text gives two pieces, 2 - 1 = 1; split drops
        // trailing empty pieces, so a match at the very end of the output would not be counted.
        assertEquals(1, out.split("Mod: HUD").length - 1, out);
        assertEquals(1, out.split("Mod: Leave").length - 1, out);
    }

    @Test
    void startsAsPreLaunchEntrypointInAFabricInstance() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        // The launcher only reads jars that hold a fabric.mod.json, so this copy of the loader jar
        // must carry one.
        Files.copy(jarOf(LoaderCore.class), mods.resolve("heldix-loader.jar"));
        // The example mod also gets a fabric.mod.json, yet the expected platform mod list holds
        // only plainmod, so a jar with both descriptions counts once, as a mod of the loader.
        exampleMod(mods.resolve("examplemod.jar"), Map.of("fabric.mod.json", "{\"id\": \"examplemod\", \"version\": \"1.2.0\"}"));
        TestJars.jar(mods.resolve("plainmod.jar"), Map.of("fabric.mod.json", "{\"id\": \"plainmod\", \"version\": \"2.0\"}"));
        // levelfix declares a transformer, which the expected line reports as unsupported under
        // Fabric; hello's client entrypoint throws, and the run must still print that exception
        // and exit with 0.
        TestJars.jar(dir.resolve("heldix-addons/levelfix.jar"), Map.of("heldix.addon.json", "{\"id\": \"levelfix\","
                + " \"name\": \"Level Fix\", \"minecraft\": \"26.3\", \"transformers\": [\"" + LevelTransformer.class.getName()
                + "\"]}"), LevelTransformer.class);
        TestJars.jar(dir.resolve("heldix-addons/hello.jar"), Map.of("heldix.addon.json", "{\"id\": \"hello\","
                + " \"minecraft\": \"26.3\", \"clientEntrypoint\": \"" + FailingInit.class.getName() + "\"}"), FailingInit.class);
        String out = run(CHAT, "-jar", jarOf(FabricLoader.class).toString(), jarOf(Minecraft.class).toString(),
                "--gameDir", dir.toString());

        assertInOrder(out, "Heldix Loader " + loaderVersion() + " startet in fabric (Minecraft 26.3",
                "1 Mod(s) gefunden: examplemod 1.2.0", "1 von 2 Addon(s) mit Zugriff auf Minecraft angemeldet",
                "Addon Level Fix: Läuft nur in Heldix-Instanzen – in Fabric unterstützt der Heldix Loader keine"
                        + " Eingriffe in net.minecraft.client.renderer.LevelRenderer",
                "IllegalStateException: absichtlich",
                "Mod: Start in fabric, Plattform-Mods [plainmod], plainmod true, nix false",
                "Mod: Problem In Fabric kann net.minecraft.client.renderer.LevelRenderer nicht verändert werden",
                "Ressourcenpakete: vanilla\n", "Steuerung: Wave", "Mod: Screen 854x480", "Element: Winken-Knopf",
                "Mod: Join", "Mod: HUD", "Mod: Chat <Alex> hallo overlay=false", "Mod: Tick",
                "Mod: Chat oben overlay=true", "Mod: Leave", "Mod: Stopping", "Spiel beendet");
        assertFalse(out.contains("Patch"), out);
    }

    private static void exampleMod(Path file, Map<String, String> more) throws Exception {
        // Copied into a HashMap because callers pass Map.of maps, which reject put; the fixed
        // entries below replace any of the same name from more.
        Map<String, String> texts = new HashMap<>(more);
        texts.put("heldix.mod.json", "{\"id\": \"examplemod\", \"name\": \"Example Mod\", \"version\": \"1.2.0\","
                + " \"minecraft\": \"26.3\", \"loader\": \">=1.0\", \"entrypoints\": {\"client\": [\""
                + ExampleMod.class.getName() + "\"]}, \"transformers\": [\"" + LevelTransformer.class.getName() + "\"]}");
        texts.put("assets/examplemod/lang/en_us.json", "{\"key.examplemod.wave\": \"Wave\", \"key.jump\": \"Hop\"}");
        texts.put("assets/examplemod/lang/de_de.json", "{\"key.examplemod.wave\": \"Winken\"}");
        texts.put("pack.mcmeta", "{\"pack\": {\"description\": \"Example\"}}");
        TestJars.jar(file, texts, ExampleMod.class, LevelTransformer.class);
    }

    private static String run(String input, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(arguments));
        // Merging stderr into stdout leaves one stream to read, so no second pipe can fill up and
        // stall the child; closing stdin afterwards ends the game's input.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    private static void assertInOrder(String out, String... expected) {
        // Each search starts where the previous match ended, so order counts and matches cannot
        // overlap: for out "a b a" and expected b, a, b is found at 2, at becomes 3, and a is then
        // found at 4.
        int at = 0;
        for (String text : expected) {
            int found = out.indexOf(text, at);
            assertTrue(found >= 0, "\"" + text + "\" fehlt nach Stelle " + at + " in:\n" + out);
            at = found + text.length();
        }
    }

    private static Path jarOf(Class<?> type) throws Exception {
        return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static String loaderVersion() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = LoaderCore.class.getResourceAsStream("/heldix-loader.properties")) {
            properties.load(in);
        }
        return properties.getProperty("version");
    }
}
