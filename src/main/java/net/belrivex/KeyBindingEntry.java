package net.belrivex;

/**
 * An entry of the game's key binding array that XRay created.
 */
public interface KeyBindingEntry {
    /**
     * Met by the game key binding's own isPressed in XRayKeybindingClass.
     */
    boolean isPressed();
}
