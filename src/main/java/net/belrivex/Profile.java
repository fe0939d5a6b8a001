/*
 * Decides per block ID whether a profile shows that block. IDs listed in the map use their stored
 * flag; any other ID falls back to computeDefaultRender, which depends on the profile's render
 * flag and a list of common terrain names. containsBlock writes that fallback into the map, so
 * later changes to the render flag do not affect IDs already looked up; shouldBlockBeRendered
 * computes the fallback without storing it.
 */
package net.belrivex;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class Profile {
    private boolean render = true;

    /**
     * ConcurrentHashMap rejects null keys and values, so addBlock with a null flag or a lookup
     * with a null ID throws NullPointerException.
     */
    private ConcurrentMap<String, Boolean> blocks = new ConcurrentHashMap<>();

    Profile() {
    }

    public final void setRender(boolean render) {
        this.render = render;
    }

    /**
     * Returns the render decision, not whether the ID was listed; the first lookup of an unlisted
     * ID stores the computed default.
     */
    public final boolean containsBlock(String blockID) {
        Boolean shouldRender = blocks.get(blockID);

        if (shouldRender == null) {
            shouldRender = computeDefaultRender(blockID);
            blocks.put(blockID, shouldRender);
        }
        return shouldRender;
    }

    public final void addBlock(String blockID, Boolean shouldRender) {
        blocks.put(blockID, shouldRender);
    }

    public final boolean shouldBlockBeRendered(String blockID) {
        Boolean shouldRender = blocks.get(blockID);

        if (shouldRender == null) {
            return computeDefaultRender(blockID);
        }
        return shouldRender;
    }

    // Unlisted blocks render unless this profile hides by default or they are common terrain
    private boolean computeDefaultRender(String blockID) {
        // With render off, every unlisted ID is hidden, as in the "Cave Finder" default profile.
        if (!render) {
            return false;
        }
        // Offset 5 is the length of both "tile." and "item.", so the name after the prefix is
        // matched by its start: "tile.stonebrick" is hidden because it starts with "stone", while
        // "tile.oreDiamond" falls through and is shown.
        if (blockID.startsWith("tile.") || blockID.startsWith("item.")) {
            if (blockID.startsWith("stone", 5)
                    || blockID.startsWith("dirt", 5)
                    || blockID.startsWith("grass", 5)
                    || blockID.startsWith("sand", 5)
                    || blockID.startsWith("log", 5)
                    || blockID.startsWith("leaves", 5)
                    || blockID.startsWith("sapling", 5)
                    || blockID.startsWith("bedrock", 5)
                    || blockID.startsWith("gravel", 5)
                    || blockID.startsWith("flower", 5)
                    || blockID.startsWith("doublePlant", 5)
                    || blockID.startsWith("tallgrass", 5)
                    || blockID.startsWith("clayHardened", 5)
                    || blockID.startsWith("hellrock", 5)
                    || blockID.startsWith("hellsand", 5)
                    || blockID.startsWith("snow", 5)
                    || blockID.startsWith("vine", 5)
                    || blockID.startsWith("ice", 5)) {
                return false;
            }
        }
        return true;
    }
}
