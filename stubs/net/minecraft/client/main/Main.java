// Stand-in for the Minecraft 1.12.2 client (not served by Maven Central): only what XRay calls.
package net.minecraft.client.main;

import java.io.IOException;

import net.minecraft.client.Minecraft;

public class Main {
    public static void main(String[] args) throws IOException {
        new Minecraft().run();
    }
}
