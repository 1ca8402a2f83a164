package dev.priderix.loader.impl;

import java.lang.instrument.Instrumentation;

/**
 * The Java agent entry point.
 */
public final class HeldixAgent {
    private HeldixAgent() {}

    /** JVM entry point, receiving the {@code -javaagent} argument and instrumentation. */
    public static void premain(String args, Instrumentation instrumentation) {
        // All setup happens here, before the game's main method, as premain always runs first.
        LoaderCore.boot(args, instrumentation);
    }
}
