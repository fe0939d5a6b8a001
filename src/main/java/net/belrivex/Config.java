/*
 * Stores the mod's settings: named block profiles, a localization map, a coordinate overlay
 * template and three on/off switches. Adding or removing a profile also registers or drops a key
 * binding of the same name through ModController.keyBinding, so profile names and binding names
 * stay paired. The overlay template is parsed once into lines of text and placeholder tokens, and
 * that result is cached until setCoordinates replaces the template.
 */
package net.belrivex;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Config {
    /**
     * LinkedHashMap keeps insertion order, so getAllProfileNames lists profiles in the order they
     * were added, e.g. "XRay" before "Cave Finder" in the default config.
     */
    private Map<String, Profile> profiles = new LinkedHashMap<>();

    private ConcurrentMap<String, String> localization = new ConcurrentHashMap<>();

    /**
     * Lines are separated by \n, $ plus a code character marks a formatting code, and {Name} marks
     * a placeholder token; see getParsedCoordinates.
     */
    private String coordinates = "$d{FPS}\n$aXYZ: {X} / {Y} / {Z}\n$c{Fly}";

    private boolean xrayEnabled = true, coordsEnabled = true, useAlternativeFly = false;

    // Cached result of getParsedCoordinates(), cleared whenever the template changes
    private transient String[][] parsedCoordinates;

    Config() {
    }

    public final Profile getProfile(String name) {
        return profiles.get(name);
    }

    public final Collection<String> getAllProfileNames() {
        return Collections.unmodifiableSet(profiles.keySet());
    }

    public final Map<String, String> getLocalization() {
        return localization;
    }

    /**
     * Returns false and changes nothing if the name is taken; otherwise the profile is stored
     * before its key binding is created.
     */
    public final boolean addNewProfile(String name, boolean render) {
        if (profiles.containsKey(name)) {
            return false;
        }
        Profile profile = new Profile();
        profile.setRender(render);
        profiles.put(name, profile);

        ModController.keyBinding.addKeyBinding(name);
        return true;
    }

    /**
     * The binding is removed first, while the profile is still in the map; removeKeyBinding may
     * toggle the profile off if it is the one currently rendering.
     */
    public final void removeProfile(String name) {
        ModController.keyBinding.removeKeyBinding(name);
        profiles.remove(name);
    }

    /**
     * "XRay" has no listed blocks and uses the default rule; "Cave Finder" hides every unlisted
     * block and shows only the six listed ones.
     */
    public static Config defaultProfile() {
        Config config = new Config();

        Profile profile = new Profile();
        config.profiles.put("XRay", profile);

        profile = new Profile();
        profile.setRender(false);
        profile.addBlock("tile.stone", true);
        profile.addBlock("tile.stone.stone", true);
        profile.addBlock("tile.lava", true);
        profile.addBlock("tile.hellrock", true);
        profile.addBlock("tile.torch", true);
        profile.addBlock("tile.chest", true);
        config.profiles.put("Cave Finder", profile);

        return config;
    }

    public final String getCoordinates() {
        return coordinates;
    }

    public final void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
        parsedCoordinates = null;
    }

    // Splits the template into lines, turns $-codes into formatting codes and
    // splits each line into plain text and lower-cased {placeholder} tokens
    public final String[][] getParsedCoordinates() {
        // Built lazily on first call; setCoordinates resets it to null so the next call reparses.
        if (parsedCoordinates == null) {
            String[] lines = coordinates.split("\\r?\\n");
            parsedCoordinates = new String[lines.length][];

            for (int i = 0; i < lines.length; i++) {
                // Example: "$aXYZ: {X}" becomes "§aXYZ: {X}" and then ["§aXYZ: ", "{X}"], since
                // the split falls after each } and before each {. The lookbehind leaves "$$a"
                // untouched, so the following replace turns it into a literal "$a"; trailing
                // whitespace is trimmed before splitting.
                parsedCoordinates[i] = lines[i]
                        .replaceAll("(?<!\\$)\\$([0-9a-fklmnor])", "\u00a7$1")
                        .replace("$$", "$")
                        .replaceAll("\\s+$", "")
                        .split("((?<=\\})|(?=\\{))");

                for (int j = 0; j < parsedCoordinates[i].length; j++) {
                    // Only whole {…} tokens are lower-cased, so "{FPS}" and "{fps}" give the same
                    // token while plain text keeps its case.
                    if (parsedCoordinates[i][j].startsWith("{") && parsedCoordinates[i][j].endsWith("}")) {
                        parsedCoordinates[i][j] = parsedCoordinates[i][j].toLowerCase();
                    }
                }
            }
        }
        return parsedCoordinates;
    }

    public final void setXrayEnabled(boolean xrayEnabled) {
        this.xrayEnabled = xrayEnabled;
    }

    public final boolean isXrayEnabled() {
        return xrayEnabled;
    }

    public final void setCoordsEnabled(boolean coordsEnabled) {
        this.coordsEnabled = coordsEnabled;
    }

    public final boolean isCoordsEnabled() {
        return coordsEnabled;
    }

    public final void setUseAlternativeFly(boolean useAlternativeFly) {
        this.useAlternativeFly = useAlternativeFly;
    }

    public final boolean isUseAlternativeFly() {
        return useAlternativeFly;
    }
}
