/* Stand-in of the game (Minecraft) for the Heldix Loader: a host program, not rebuilt. */
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Collects the packs that the sources offer. */
public class PackRepository {

    private final List<RepositorySource> sources;
    private final Map<String, Pack> available = new LinkedHashMap<>();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
    }

    /**
     * Only refills the available packs; the game's reload also rebuilds the selected ones.
     */
    public void reload() {
        available.clear();
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> available.put(pack.getId(), pack));
        }
    }

    public Collection<String> getAvailableIds() {
        return available.keySet();
    }
}
