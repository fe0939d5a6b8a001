// Stand-in for Minecraft's launchwrapper (not served by Maven Central): only what XRay calls.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
    byte[] transform(String name, String transformedName, byte[] basicClass);
}
