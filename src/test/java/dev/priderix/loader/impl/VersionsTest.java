/*
 * Pins version matching and ordering by example for Versions, the separate compare in
 * AddonDiscovery, and AddonManifest's check of Minecraft version lists.
 */
package dev.priderix.loader.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.loader.api.AddonManifest;

import java.util.List;

import org.junit.jupiter.api.Test;

class VersionsTest {

    @Test
    void matchesRanges() {
        // A null or blank range accepts any version; terms split by blanks must all hold and ||
        // offers alternatives, so 2.0 fails >=1 <2 but passes 2.x.
        assertTrue(Versions.matches("1.5", null));
        assertTrue(Versions.matches("1.5", " "));
        assertTrue(Versions.matches("1.5", ">=1 <2"));
        assertFalse(Versions.matches("2.0", ">=1 <2"));
        assertTrue(Versions.matches("2.0", ">=1 <2 || 2.x"));
        // Missing pieces count as zero and pieces compare as numbers, so 1.2 equals 1.2.0 and 1.20
        // is not 1.2.*.
        assertTrue(Versions.matches("1.2", "1.2.0"));
        assertTrue(Versions.matches("1.2.5", "1.2.x"));
        assertFalse(Versions.matches("1.20", "1.2.*"));
        assertTrue(Versions.matches("1.2.3+build.7", "<=1.2.3"));
        assertTrue(Versions.matches("3", ">2"));
        assertFalse(Versions.matches("2", "<2"));
        assertTrue(Versions.matches("1.2", "=1.2"));
    }

    @Test
    void comparesPieceByPiece() {
        assertTrue(Versions.compare("1.10", "1.9") > 0);
        assertEquals(0, Versions.compare("1.2", "1.2.0"));
        // A suffix after - ranks above the bare version, and suffixes order by text, alpha before
        // beta.
        assertTrue(Versions.compare("1.2.3-beta", "1.2.3") > 0);
        assertTrue(Versions.compare("1.2.3-alpha", "1.2.3-beta") < 0);

        assertTrue(AddonDiscovery.compare("1.10.0", "1.9") > 0);
        assertEquals(0, AddonDiscovery.compare("3rc1", "3"));
        assertEquals(0, AddonDiscovery.compare(null, "0.0"));
        assertTrue(AddonDiscovery.compare("1.2+5", "1.2") > 0);
    }

    @Test
    void matchesMinecraftLists() {
        assertTrue(AddonManifest.minecraftMatches(List.of(), "26.3"));
        assertTrue(AddonManifest.minecraftMatches(List.of("26.1"), null));
        assertTrue(AddonManifest.minecraftMatches(List.of("26.1", "26.3"), "26.3"));
        assertTrue(AddonManifest.minecraftMatches(List.of("*"), "26.3-pre1"));
        assertTrue(AddonManifest.minecraftMatches(List.of(">=26"), "26.3"));
        // A range leaves out a pre-release, while * or the exact name lets it in.
        assertFalse(AddonManifest.minecraftMatches(List.of(">=26"), "26.3-pre1"));
        assertTrue(AddonManifest.minecraftMatches(List.of("26.3-pre1"), "26.3-pre1"));
        assertFalse(AddonManifest.minecraftMatches(List.of("26.2"), "26.3"));
    }
}
