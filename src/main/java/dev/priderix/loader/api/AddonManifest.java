package dev.priderix.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.priderix.loader.impl.Versions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * A parsed and validated {@code heldix.addon.json}.
 *
 * <p>Errors are collected in {@link #problems()} instead of thrown.</p>
 */
public final class AddonManifest {

    public static final String FILE = "heldix.addon.json";

    /** Access level of an addon that only uses the Heldix API. */
    public static final String ACCESS_API = "api";

    /** Access level of an addon with a {@code clientEntrypoint} or {@code transformers}. */
    public static final String ACCESS_MINECRAFT = "minecraft";

    private static final Pattern ID = Pattern.compile("[a-z0-9_-]+");
    private static final List<String> LOADERS = List.of("heldix", "fabric");
    private static final Pattern CLASS_NAME =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    private String id;
    private String name;
    /**
     * Stays "?" when the manifest has no version, and description stays empty; both are never
     * null.
     */
    private String version = "?";
    private String description = "";
    private List<String> authors = List.of();

    private String entrypoint;
    private int api;

    private String clientEntrypoint;
    private List<String> transformers = List.of();
    private List<String> minecraft = List.of();

    private String loader;
    private List<String> loaders = List.of();

    private final List<String> problems = new ArrayList<>();

    private AddonManifest() {
    }

    /**
     * Reads a manifest from an addon jar. Throws when the jar cannot be read or has no manifest --
     * everything else ends up in {@link #problems()}.
     */
    public static AddonManifest read(Path jar) throws IOException {
        // A missing manifest entry is thrown as an IOException, so callers can tell a jar without
        // a manifest from a manifest with problems.
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry entry = file.getJarEntry(FILE);
            if (entry == null) {
                throw new IOException(FILE + " fehlt in der JAR");
            }
            try (InputStream in = file.getInputStream(entry)) {
                return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    public static AddonManifest parse(String json) {
        AddonManifest manifest = new AddonManifest();

        JsonObject object;
        try {
            // A null or empty input parses to JSON null, so it is reported as "not an object"
            // rather than thrown.
            JsonElement root = JsonParser.parseString(json == null ? "" : json);
            if (!root.isJsonObject()) {
                manifest.problems.add(FILE + " ist leer oder kein JSON-Objekt");
                return manifest;
            }
            object = root.getAsJsonObject();
        } catch (RuntimeException e) {
            manifest.problems.add(FILE + " ist kein gültiges JSON (" + e.getMessage() + ")");
            return manifest;
        }

        // Reading must come first: validate() checks the fields read() filled in, and its problems
        // are listed after the type errors.
        manifest.read(object);
        manifest.validate();
        return manifest;
    }

    private void read(JsonObject object) {
        id = text(object, "id");
        name = text(object, "name");

        String v = text(object, "version");
        if (v != null) {
            version = v;
        }

        String d = text(object, "description");
        if (d != null) {
            description = d;
        }

        authors = list(object, "authors", false);
        entrypoint = blankToNull(text(object, "entrypoint"));

        // api stays 0 when the key is missing or holds something other than a number; only the
        // second case adds a problem.
        if (object.has("api")) {
            var value = object.get("api");
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                api = value.getAsInt();
            } else {
                problems.add("„api“ muss eine Zahl sein (die Stufe der Heldix-API, z. B. 4)");
            }
        }
        clientEntrypoint = blankToNull(text(object, "clientEntrypoint"));
        transformers = list(object, "transformers", false);
        minecraft = list(object, "minecraft", true);
        loader = blankToNull(text(object, "loader"));
        loaders = loaders(object);
    }

    /**
     * Stricter than list(): the first unknown name or duplicate discards the whole list. An empty
     * result means "everywhere" to platformProblem. Names are stripped first, so " fabric " is
     * accepted.
     */
    private List<String> loaders(JsonObject object) {
        if (!object.has("loaders") || object.get("loaders").isJsonNull()) {
            return List.of();
        }
        var value = object.get("loaders");
        if (!value.isJsonArray()) {
            problems.add("„loaders“ muss eine Liste sein, z. B. [\"heldix\", \"fabric\"]");
            return List.of();
        }

        List<String> result = new ArrayList<>();
        for (var element : value.getAsJsonArray()) {
            String name = element instanceof JsonPrimitive primitive && primitive.isString()
                    ? primitive.getAsString().strip() : null;
            if (name == null || !LOADERS.contains(name)) {
                problems.add("„loaders“ darf nur „heldix“ und „fabric“ enthalten");
                return List.of();
            }
            if (result.contains(name)) {
                problems.add("„loaders“ enthält „" + name + "“ doppelt");
                return List.of();
            }
            result.add(name);
        }
        // An explicit [] is a problem, while a missing or null "loaders" is allowed.
        if (result.isEmpty()) {
            problems.add("„loaders“ darf nicht leer sein (weglassen = überall, wo es geht)");
        }
        return List.copyOf(result);
    }

    private void validate() {
        // At least one of the three entry kinds is required.
        if (entrypoint == null && clientEntrypoint == null && transformers.isEmpty()) {
            problems.add("Kein Einstiegspunkt: „entrypoint“ (Heldix-API), „clientEntrypoint“ "
                    + "oder „transformers“ fehlt");
        }

        // Null values are skipped, so only the entries that are present are checked.
        className("entrypoint", entrypoint);
        className("clientEntrypoint", clientEntrypoint);
        for (String transformer : transformers) {
            className("transformers", transformer);
        }

        // An addon that touches Minecraft must name the Minecraft versions it was built for.
        if (minecraftAccess() && minecraft.isEmpty()) {
            problems.add("„minecraft“ fehlt – ein Addon mit „clientEntrypoint“ oder „transformers“ "
                    + "muss angeben, für welche Minecraft-Versionen es gebaut ist "
                    + "(z. B. \"minecraft\": [\"26.3\"])");
        }
    }

    private void className(String field, String value) {
        if (value != null && !CLASS_NAME.matcher(value).matches()) {
            problems.add("„" + field + "“ ist kein gültiger Klassenname: „" + value + "“");
        }
    }

    /** {@code null} when the field is missing; a value that is not text also adds a problem. */
    private String text(JsonObject object, String key) {
        // JSON null counts as missing. Numbers and booleans are rejected, not converted to text.
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        var value = object.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            problems.add("„" + key + "“ muss ein Text sein");
            return null;
        }
        return value.getAsString();
    }

    /**
     * Duplicates are dropped and the first order is kept. Each blank or non-text entry adds its
     * own problem, and the valid entries are kept. Example: ["a", " a ", 3] gives ["a"] and one
     * problem.
     */
    private List<String> list(JsonObject object, String key, boolean singleAllowed) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return List.of();
        }
        var value = object.get(key);

        // Only "minecraft" accepts a bare string: "26.3" becomes ["26.3"], and a blank string
        // becomes an empty list.
        if (singleAllowed && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            String single = value.getAsString().strip();
            return single.isEmpty() ? List.of() : List.of(single);
        }
        if (!value.isJsonArray()) {
            problems.add("„" + key + "“ muss eine Liste sein, z. B. [\"…\"]");
            return List.of();
        }
        Set<String> result = new LinkedHashSet<>();
        for (var element : value.getAsJsonArray()) {
            if (element instanceof JsonPrimitive primitive
                    && primitive.isString() && !primitive.getAsString().isBlank()) {
                result.add(primitive.getAsString().strip());
            } else {
                problems.add("„" + key + "“ darf nur Texte enthalten");
            }
        }
        return List.copyOf(result);
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.strip();
    }

    public String id() { return id; }

    /**
     * parse() never checks the id, so a manifest with no problems can still fail this. Allowed ids
     * use only lowercase letters, digits, '_' and '-'.
     */
    public boolean validId() {
        return id != null && ID.matcher(id).matches();
    }

    public String name() { return name; }

    public String displayName() {
        // Falls back to the id, which may itself be null.
        return name != null && !name.isBlank() ? name : id;
    }

    public String version() { return version; }

    public String description() { return description; }

    public List<String> authors() { return authors; }

    /** The entrypoint class: {@link HeldixModInitializer}. */
    public String entrypoint() { return entrypoint; }

    /** The Heldix API tier the entrypoint is written against. 0 when the addon did not say. */
    public int api() { return api; }

    /** Entrypoint class with access to the game. */
    public String clientEntrypoint() { return clientEntrypoint; }

    public List<String> transformers() { return transformers; }

    /** Minecraft versions the addon was built for. */
    public List<String> minecraft() { return minecraft; }

    /** Optional {@code loader} version range — missing means: fits every. */
    public String loader() { return loader; }

    /** Loaders it runs under (empty = everywhere). */
    public List<String> loaders() { return loaders; }

    /** The access level: {@link #ACCESS_MINECRAFT} or {@link #ACCESS_API}. */
    public String access() {
        return minecraftAccess() ? ACCESS_MINECRAFT : ACCESS_API;
    }

    /** Whether it has a {@code clientEntrypoint} or {@code transformers}. */
    public boolean minecraftAccess() {
        return clientEntrypoint != null || !transformers.isEmpty();
    }

    public List<String> problems() {
        // Read-only view of the live list, not a copy.
        return Collections.unmodifiableList(problems);
    }

    /**
     * The reason this addon does not run in Minecraft {@code running}, or {@code null} when it runs
     * there.
     */
    public String minecraftProblem(String running) {
        return minecraftMatches(minecraft, running) ? null : "Nur für Minecraft " + versionList(minecraft);
    }

    /**
     * Whether a list of supported Minecraft versions names {@code running}. An empty list or an
     * unknown running version matches.
     */
    public static boolean minecraftMatches(List<String> versions, String running) {
        if (versions == null || versions.isEmpty() || running == null) {
            return true;
        }

        // Only plain numbers such as "26.3" are release versions. Something like "26.3-pre1" can
        // match only an exact entry or "*".
        boolean release = RELEASE.matcher(running).matches();
        for (String range : versions) {
            String spec = range.strip();
            // An exact or wildcard match is accepted before any range parsing.
            if (spec.equals(running) || spec.equals("*")) {
                return true;
            }
            // Ranges only apply to plain release numbers; anything else must match exactly.
            if (release && Versions.matches(running, spec)) {
                return true;
            }
        }
        return false;
    }

    private static final Pattern RELEASE = Pattern.compile("\\d+(\\.\\d+)*");

    /** Joins versions the way a list is spoken: “5, 6 und 7”. */
    public static String versionList(List<String> versions) {
        // Examples: [] gives "", ["5"] gives "5", and ["5","6","7"] gives "5, 6 und 7".
        if (versions.size() <= 1) {
            return versions.isEmpty() ? "" : versions.getFirst();
        }
        return String.join(", ", versions.subList(0, versions.size() - 1))
                + " und " + versions.getLast();
    }

    /** As {@link #minecraftProblem(String)}, for the platform. */
    public String platformProblem(String platform) {
        return platformProblem(loaders, platform);
    }

    /**
     * The reason an addon limited to {@code loaders} does not run on {@code platform}, or
     * {@code null} when it does.
     */
    public static String platformProblem(List<String> loaders, String platform) {
        // An empty list, an unknown platform or a listed platform all count as running.
        if (loaders == null || loaders.isEmpty() || platform == null || loaders.contains(platform)) {
            return null;
        }
        // "heldix" is checked before "fabric". Parsed manifests only hold these two names, so the
        // last message is reached only through direct calls with other lists.
        if (loaders.contains("heldix")) {
            return "Läuft nur in Heldix-Instanzen";
        }
        if (loaders.contains("fabric")) {
            return "Läuft nur in Fabric-Instanzen";
        }
        return "Läuft hier nicht (nur " + String.join(", ", loaders) + ")";
    }

    /** As {@link #minecraftProblem(String)}, for the loader itself. */
    public String loaderProblem(String installed) {
        return loaderProblem(loader, installed);
    }

    /**
     * The reason the installed loader falls outside {@code range}, or {@code null} when it fits.
     */
    public static String loaderProblem(String range, String installed) {
        // A missing or blank range, or an unknown installed version, always fits.
        if (range == null || range.isBlank() || installed == null || Versions.matches(installed, range)) {
            return null;
        }
        // A plain lower bound is phrased as "or newer".
        String spec = range.strip();
        // ">=1.2" gives "… 1.2 oder neuer". ">= 1.2" contains a space, so the range is shown as
        // written.
        if (spec.startsWith(">=") && !spec.contains(" ") && !spec.contains("|")) {
            return "Braucht Heldix Loader " + spec.substring(2).strip() + " oder neuer";
        }
        return "Braucht Heldix Loader " + spec;
    }
}
