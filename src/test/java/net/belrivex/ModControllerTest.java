/*
 * Runs ModController against game settings built fresh before each test and presses keys through
 * the game's own KeyBinding tick. It checks the bindings that start registers, how profile keys
 * and the Fullbright key switch state, what adding and removing profiles does, and how the
 * coordinates template is parsed.
 */
package net.belrivex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.settings.GameSettings;

import org.junit.Before;
import org.junit.Test;

public class ModControllerTest {
    private GameSettings settings;

    @Before
    public void start() {
        // ModController keeps its switches in static fields that start does not reset, so each
        // test clears them first; otherwise a switch left on by one test would carry into the
        // next.
        ModController.renderXRay = false;
        ModController.fullbright = false;
        // As the patched settings constructor does at its end
        settings = new GameSettings();
        ModController.start(settings);
    }

    private List<String> bindings() {
        List<String> bindings = new ArrayList<String>();
        for (net.minecraft.client.settings.KeyBinding binding : settings.keyBindings) {
            // Each binding becomes category/description/key code, e.g. XRay/Fullbright/38, so
            // whole lists compare as plain strings.
            bindings.add(binding.getKeyCategory() + "/" + binding.getKeyDescription() + "/" + binding.getKeyCode());
        }
        return bindings;
    }

    private static Map<?, ?> gameMap(String name) throws Exception {
        // Reads a static map of the game's KeyBinding by field name, through reflection so that
        // the field's access does not matter.
        Field field = net.minecraft.client.settings.KeyBinding.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }

    private static void press(int keyCode) {
        // onTick marks the binding with this key code as pressed, and tick must come after it,
        // since tick is what polls isPressed on each XRay entry and toggles the matching name.
        net.minecraft.client.settings.KeyBinding.onTick(keyCode);
        ModController.tick();
    }

    @Test
    public void startAddsTheProfilesAndFullbrightToTheGameBindings() throws Exception {
        List<String> bindings = bindings();
        assertEquals("key.categories.movement/key.forward/17", bindings.get(0));
        // The game's own bindings stay first and the XRay ones are appended at the end, the
        // profiles in config order and then Fullbright.
        assertEquals("[XRay/XRay/45, XRay/Cave Finder/46, XRay/Fullbright/38]", bindings.subList(bindings.size() - 3, bindings.size()).toString());
        assertTrue(gameMap("CATEGORY_ORDER").containsKey("XRay"));
    }

    @Test
    public void profileKeysTurnXRayOnSwitchAndOff() {
        assertTrue(ModController.shouldSideBeRendered(true, "tile.stone"));
        press(45);
        assertEquals("XRay", ModController.getActiveProfile());
        // With XRay on, the flag the game passes is ignored and the active profile decides: stone
        // is hidden, diamond ore shown.
        assertFalse(ModController.shouldSideBeRendered(true, "tile.stone"));
        assertTrue(ModController.shouldSideBeRendered(false, "tile.oreDiamond"));
        press(46);
        assertEquals("Cave Finder", ModController.getActiveProfile());
        assertTrue(ModController.shouldSideBeRendered(false, "tile.stone"));
        assertFalse(ModController.shouldSideBeRendered(true, "tile.oreDiamond"));
        // Pressing the active profile's key a second time turns XRay off, so the game's false
        // passes through unchanged again.
        press(46);
        assertFalse(ModController.renderXRay);
        assertFalse(ModController.shouldSideBeRendered(false, "tile.oreDiamond"));
        // A name that is neither a profile nor Fullbright does nothing.
        ModController.toggle("Sprint");
        assertFalse(ModController.renderXRay || ModController.fullbright);
    }

    @Test
    public void fullbrightKeyTogglesAGammaAboveTheGames() {
        press(38);
        // Fullbright is separate from XRay: it raises gamma without turning block filtering on.
        assertTrue(ModController.getGamma(0.5F) > 1.0F);
        assertFalse(ModController.renderXRay);
        press(38);
        assertEquals(0.5F, ModController.getGamma(0.5F), 0.0F);
    }

    @Test
    public void addedProfilesGetBindingsAndTheActiveOneIsTurnedOffWhenRemoved() throws Exception {
        int count = settings.keyBindings.length;
        assertTrue(ModController.config.addNewProfile("Ores", false));
        // A new profile's binding is appended with key code 0, while a duplicate name is refused
        // and adds no binding.
        assertEquals("XRay/Ores/0", bindings().get(count));
        assertFalse(ModController.config.addNewProfile("XRay", false));
        assertEquals(count + 1, settings.keyBindings.length);
        assertTrue(ModController.config.getProfile("XRay") != null);

        ModController.toggle("Ores");
        assertTrue(ModController.renderXRay);
        // Removing the profile that is on turns XRay off and drops its binding from both the
        // settings array and the game's map.
        ModController.config.removeProfile("Ores");
        assertFalse(ModController.renderXRay);
        assertEquals(count, settings.keyBindings.length);
        assertFalse(bindings().contains("XRay/Ores/0"));
        assertFalse(gameMap("KEYBIND_ARRAY").containsKey("Ores"));
        assertFalse(ModController.config.getAllProfileNames().contains("Ores"));
    }

    @Test
    public void coordinatesTemplateIsParsedIntoFormattedTextAndTokens() {
        Config config = Config.defaultProfile();
        // $a becomes the § formatting code, {X} a lower-cased token, $$ a literal $, the newline
        // starts a second line, and the unclosed {Fly stays plain text; the space before the break
        // is not kept.
        config.setCoordinates("$aXYZ: {X} $$a \n{Fly");
        assertArrayEquals(new String[][] {{"\u00a7aXYZ: ", "{x}", " $a"}, {"{Fly"}}, config.getParsedCoordinates());
    }
}
