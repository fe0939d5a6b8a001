// Stand-in for the Minecraft 1.12.2 client (not served by Maven Central): only what XRay calls.
package net.minecraft.block;

public class Block {
    private final String name;

    public Block(String name) {
        this.name = name;
    }

    public String getUnlocalizedName() {
        return "tile." + name;
    }

    public boolean shouldSideBeRendered() {
        // The stand-in world is buried: no block has a side in view.
        return false;
    }
}
