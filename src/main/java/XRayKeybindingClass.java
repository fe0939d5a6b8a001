import net.belrivex.KeyBindingEntry;

/**
 * The game key binding that net.belrivex.KeyBinding creates, by this name, for each XRay entry.
 */
public class XRayKeybindingClass extends net.minecraft.client.settings.KeyBinding implements KeyBindingEntry {
    /**
     * Passes straight to the game's constructor; KeyBindingEntry's isPressed is met by the game
     * binding's own method.
     */
    public XRayKeybindingClass(String description, int keyCode, String category) {
        super(description, keyCode, category);
    }
}
