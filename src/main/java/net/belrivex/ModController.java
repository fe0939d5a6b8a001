package net.belrivex;

/**
 * The mod's state and the entry points that the patched game calls.
 */
public final class ModController {
    /**
     * Set by start; tick reads keyBinding with no null check, so start must run before the first
     * tick.
     */
    public static Config config;
    public static KeyBinding keyBinding;
    public static boolean renderXRay, fullbright;

    private static String activeProfile;

    // Far above the 1.0 that the game's brightness option goes up to
    private static final float FULLBRIGHT_GAMMA = 10.0F;

    private ModController() {
    }

    public static String getActiveProfile() {
        return activeProfile;
    }

    /**
     * Called at the end of the game settings' constructor, once their key binding array exists.
     */
    public static void start(Object gameSettings) {
        config = Config.defaultProfile();
        keyBinding = new KeyBinding(gameSettings);
        // defaultProfile registers no key bindings, so every profile gets its binding here.
        keyBinding.addKeyBindings(config.getAllProfileNames());
        keyBinding.addKeyBinding("Fullbright");
    }

    /**
     * Called at the start of each game tick.
     */
    public static void tick() {
        // Each pressed entry toggles once per tick, so two keys pressed together both apply.
        for (KeyBindingEntry entry : keyBinding.getEntries()) {
            if (entry.isPressed()) {
                toggle(keyBinding.getEntryName(entry));
            }
        }
    }

    /**
     * A profile's name turns XRay on with that profile, or off when that profile is the one on.
     */
    public static void toggle(String name) {
        // Fullbright is matched first, so a profile named Fullbright could never be toggled on
        // here.
        if (name.equals("Fullbright")) {
            fullbright = !fullbright;
        } else if (config.getProfile(name) != null) {
            if (renderXRay && name.equals(activeProfile)) {
                renderXRay = false;
            } else {
                activeProfile = name;
                renderXRay = true;
            }
        }
    }

    public static boolean shouldSideBeRendered(boolean rendered, String blockID) {
        // renderXRay only becomes true once getProfile has found activeProfile. While it is on,
        // the game's own result is ignored.
        return renderXRay ? config.getProfile(activeProfile).shouldBlockBeRendered(blockID) : rendered;
    }

    public static float getGamma(float gamma) {
        // Replaces rather than scales: with fullbright on, 0.5 and 1.0 both give 10.
        return fullbright ? FULLBRIGHT_GAMMA : gamma;
    }
}
