// Stand-in for the Minecraft 1.12.2 client (not served by Maven Central): only what XRay calls.
package net.minecraft.client.settings;

public class GameSettings {
    public KeyBinding[] keyBindings;
    public float gammaSetting = 0.5F;

    public GameSettings() {
        // Four bindings, unlike the real game's full set.
        keyBindings = new KeyBinding[] {
                new KeyBinding("key.forward", 17, "key.categories.movement"),
                new KeyBinding("key.back", 31, "key.categories.movement"),
                new KeyBinding("key.jump", 57, "key.categories.movement"),
                new KeyBinding("key.inventory", 18, "key.categories.inventory")};
    }
}
