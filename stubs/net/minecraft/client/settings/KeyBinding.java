// Stand-in for the Minecraft 1.12.2 client (not served by Maven Central): only what XRay calls.
package net.minecraft.client.settings;

import java.util.HashMap;
import java.util.Map;

public class KeyBinding {
    private static final Map<String, KeyBinding> KEYBIND_ARRAY = new HashMap<String, KeyBinding>();
    private static final Map<String, Integer> CATEGORY_ORDER = new HashMap<String, Integer>();

    static {
        CATEGORY_ORDER.put("key.categories.movement", 1);
        CATEGORY_ORDER.put("key.categories.inventory", 2);
    }

    private final String keyDescription;
    private final String keyCategory;
    private int keyCode;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.keyDescription = description;
        this.keyCode = keyCode;
        this.keyCategory = category;
        KEYBIND_ARRAY.put(description, this);
    }

    /**
     * Bumps every binding with this code, where Minecraft looks up a single binding per code and
     * ignores code 0.
     */
    public static void onTick(int keyCode) {
        for (KeyBinding binding : KEYBIND_ARRAY.values()) {
            if (binding.keyCode == keyCode) {
                ++binding.pressTime;
            }
        }
    }

    public boolean isPressed() {
        if (pressTime == 0) {
            return false;
        }
        --pressTime;
        return true;
    }

    public String getKeyDescription() {
        return keyDescription;
    }

    public String getKeyCategory() {
        return keyCategory;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
