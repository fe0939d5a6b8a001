/*
 * Starts the built mod jar with the stub game and launchwrapper in a child JVM, types three key
 * codes into it, and checks its exit code and last nine output lines.
 */
package net.belrivex.loader;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XRayTweakerIT {
    @Test
    public void theStandInGameRunsXRayThroughTheLaunchwrapper() throws Exception {
        // The README's command, as the launcher starts the game
        Process game = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                "target/xray-63-1122.jar" + File.pathSeparator + "target/minecraft-1.12.2.jar" + File.pathSeparator + "target/lib/*",
                "net.minecraft.launchwrapper.Launch", "--tweakClass", "net.belrivex.loader.XRayTweaker")
                .redirectErrorStream(true).start();
        // Closing standard input after the codes ends the game's readLine loop, so the child exits
        // instead of waiting for more keys.
        try (OutputStream keys = game.getOutputStream()) {
            keys.write("45\n46\n38\n".getBytes("UTF-8"));
        }
        List<String> lines = new ArrayList<String>();
        // The output is read to the end before waitFor, so the child cannot block on a full pipe.
        try (BufferedReader out = new BufferedReader(new InputStreamReader(game.getInputStream(), "UTF-8"))) {
            for (String line; (line = out.readLine()) != null; ) {
                lines.add(line);
            }
        }
        assertEquals(String.join("\n", lines), 0, game.waitFor());
        // Nine lines: the three bindings the mod adds, then a drawn line and a gamma line for each
        // code. The stub Block never draws a side, so every listed block comes from the patched
        // check. Gamma changes from 0.5 to 10.0 only after code 38.
        assertEquals("[key XRay XRay 45, key XRay Cave Finder 46, key XRay Fullbright 38,"
                + " drawn: tile.oreDiamond tile.oreIron tile.lava tile.chest tile.torch, gamma: 0.5,"
                + " drawn: tile.stone tile.lava tile.chest tile.torch, gamma: 0.5,"
                + " drawn: tile.stone tile.lava tile.chest tile.torch, gamma: 10.0]",
                lines.subList(lines.size() - 9, lines.size()).toString());
    }
}
