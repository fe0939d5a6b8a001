// Stand-in for the Minecraft 1.12.2 client (not served by Maven Central): only what XRay calls.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.minecraft.block.Block;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;

/**
 * Prints the key bindings, then takes one key code a line from standard input: presses it, runs a
 * tick, and prints the blocks of its small world that are drawn and the gamma it draws with.
 */
public class Minecraft {
    public static final String TITLE = "Minecraft 1.12.2";

    private final Block[] world = {new Block("stone"), new Block("dirt"), new Block("grass"), new Block("gravel"),
            new Block("oreDiamond"), new Block("oreIron"), new Block("lava"), new Block("chest"), new Block("torch")};

    private GameSettings gameSettings;

    public void run() throws IOException {
        System.out.println(TITLE);
        gameSettings = new GameSettings();
        for (KeyBinding binding : gameSettings.keyBindings) {
            System.out.println("key " + binding.getKeyCategory() + " " + binding.getKeyDescription() + " " + binding.getKeyCode());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // One line is one key press and one tick; the real game polls the keyboard instead.
            KeyBinding.onTick(Integer.parseInt(line.trim()));
            runTick();
            StringBuilder drawn = new StringBuilder("drawn:");
            for (Block block : world) {
                if (block.shouldSideBeRendered()) {
                    drawn.append(' ').append(block.getUnlocalizedName());
                }
            }
            System.out.println(drawn);
            System.out.println("gamma: " + gameSettings.gammaSetting);
        }
    }

    public void runTick() {
        // The stand-in world does not change from one tick to the next.
    }
}
