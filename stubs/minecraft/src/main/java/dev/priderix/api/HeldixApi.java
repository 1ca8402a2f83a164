/* Stand-in of the PrideRix client that a Heldix instance carries beside the game. */
package dev.priderix.api;

/** Heldix API of this PrideRix. */
public final class HeldixApi {

    /** Highest Heldix-API tier this client offers. */
    public static final int API_VERSION = 4;

    private HeldixApi() {}
}
