package net.belrivex.loader;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.ITweaker;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * The mod's start: the launchwrapper calls it, named by the version JSON's --tweakClass or by the
 * jar manifest's TweakClass.
 */
public final class XRayTweaker implements ITweaker {
    private static final String LAUNCH_TARGET = "net.minecraft.client.main.Main";

    private final List<String> arguments = new ArrayList<String>();

    @Override
    public final void acceptOptions(List<String> args, File gameDir, File assetsDir, String profile) {
        // Kept whole and handed back by getLaunchArguments, so the game gets the arguments it was
        // launched with.
        this.arguments.addAll(args);
    }

    @Override
    public final void injectIntoClassLoader(LaunchClassLoader classLoader) {
        try {
            // The game jar is the one holding the launch target.
            final JarURLConnection gameJar = (JarURLConnection) classLoader.getResource(LAUNCH_TARGET.replace('.', '/') + ".class").openConnection();
            // For example, 1.12.1 resolves to 1.12.2 and so loads XRay1122.class.
            final String version = MinecraftVersions.resolveVersion(MinecraftVersions.detectVersion(new File(gameJar.getJarFileURL().toURI())));
            // Read through this class's own loader: a jar from a mods folder is not on the system
            // class path.
            try (final InputStream in = XRayTweaker.class.getClassLoader().getResourceAsStream("XRay" + version.replaceAll("\\.", "") + ".class")) {
                // Fills ClassPatcher's static names. This must finish before the transformer is
                // registered, or no class would match.
                new ClassReader(in).accept(new ClassPatcher(null), 0);
            }
        } catch (Exception e) {
            // Any failure stops the launch instead of running the game unpatched.
            throw new RuntimeException("unable to prepare XRay for this game", e);
        }
        // Registered by name, so the launchwrapper creates it itself; hence a public static class.
        classLoader.registerTransformer(Transformer.class.getName());
    }

    @Override
    public final String getLaunchTarget() {
        return LAUNCH_TARGET;
    }

    @Override
    public final String[] getLaunchArguments() {
        return this.arguments.toArray(new String[0]);
    }

    public static final class Transformer implements IClassTransformer {
        @Override
        public final byte[] transform(String name, String transformedName, byte[] basicClass) {
            if (basicClass == null) {
                // No bytes means nothing to patch, so null is passed on.
                return null;
            }
            final ClassReader reader = new ClassReader(basicClass);
            // Flag 0 means nothing is recomputed; ClassPatcher's hooks keep frames valid and set
            // max stack themselves.
            final ClassWriter writer = new ClassWriter(reader, 0);
            reader.accept(new ClassPatcher(writer), 0);
            return writer.toByteArray();
        }
    }
}
