package dev.priderix.loader.api;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the loader knows about a registered addon: its manifest, the jar it came from, its class
 * loader, what went wrong and whether it got going.
 */
public final class LoaderAddon {

    private final Path file;
    private final AddonManifest manifest;
    /**
     * Copy-on-write so that problems can be added and read from different threads.
     */
    private final List<String> problems = new CopyOnWriteArrayList<>();

    private volatile ClassLoader classLoader;
    private volatile boolean failed;
    private volatile boolean heldixOnly;
    private volatile boolean started;

    public LoaderAddon(Path file, AddonManifest manifest) {
        this.file = file;
        this.manifest = manifest;
    }

    public Path file() { return file; }

    public AddonManifest manifest() { return manifest; }

    public String id() { return manifest.id(); }

    public String name() { return manifest.displayName(); }

    public String version() { return manifest.version(); }

    /** Whether a class loader has been set for the addon. */
    public boolean loaded() {
        return classLoader != null;
    }

    /** Whether it is loaded and has not failed. */
    public boolean active() {
        // A fail() recorded before markLoaded() still keeps the addon inactive once it is loaded.
        return loaded() && !failed;
    }

    /** Whether the entrypoint has already been called. */
    public boolean started() {
        return started;
    }

    /** Whether it was marked as Heldix-only, which also marks it as failed. */
    public boolean heldixOnly() {
        return heldixOnly;
    }

    /**
     * The class loader through which the addon loads its code. {@code null} before loading:
     * {@link #loaded()} then stays false.
     */
    public ClassLoader classLoader() { return classLoader; }

    public List<String> problems() {
        return Collections.unmodifiableList(problems);
    }

    /** The first problem line, or {@code null} when there is none. */
    public String problem() {
        // This may be a warning rather than the failure reason, since warn() and fail() share one
        // list.
        return problems.isEmpty() ? null : problems.getFirst();
    }

    public void markLoaded(ClassLoader loader) {
        this.classLoader = loader;
    }

    /**
     * Nothing resets failed. A failure is permanent for this instance.
     */
    public void fail(String reason) {
        failed = true;
        problems.add(reason);
    }

    public void warn(String reason) {
        problems.add(reason);
    }

    public void markHeldixOnly(String reason) {
        heldixOnly = true;
        // Heldix-only always implies failed, so such an addon is never active.
        fail(reason);
    }

    public void markStarted() {
        started = true;
    }
}
