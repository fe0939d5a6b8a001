package net.belrivex.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;

/**
 * The Minecraft versions this build serves, and how a game jar tells its version.
 */
public final class MinecraftVersions {
    // This build has one patch class, XRay1122, and it serves every 1.12 release.
    public static final List<String> SUPPORTED_VERSIONS = Collections.unmodifiableList(Arrays.asList("1.12", "1.12.1", "1.12.2"));

    // Tag of a CONSTANT_String entry in a class file's constant pool
    private static final int CONSTANT_STRING = 8;

    private static final String TITLE = "Minecraft ";

    private MinecraftVersions() {
    }

    /**
     * The game's window title, "Minecraft <version>", is a string constant in one of its classes.
     * Only an exact constant counts, so "Minecraft 1.12.2" never reads as 1.12.
     */
    public static String detectVersion(File jar) throws IOException {
        try (final JarFile jarFile = new JarFile(jar)) {
            // Classes are scanned in jar order and the first matching constant wins.
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                final JarEntry entry = entries.nextElement();
                if (!entry.getName().endsWith(".class")) {
                    continue;
                }
                try (final InputStream in = jarFile.getInputStream(entry)) {
                    final ClassReader reader = new ClassReader(in);
                    // Sized for the longest string in this class, which readUTF8 needs as scratch
                    // space.
                    final char[] buffer = new char[reader.getMaxStringLength()];
                    // Slot 0 of the constant pool is unused, so the scan starts at 1.
                    for (int i = 1; i < reader.getItemCount(); i++) {
                        // The second slot of a long or double constant has no entry and gives 0.
                        final int offset = reader.getItem(i);
                        // getItem points just past the tag byte, so the tag is one byte back.
                        if (offset > 0 && reader.readByte(offset - 1) == CONSTANT_STRING) {
                            // A String constant holds the index of a UTF8 entry, and readUTF8
                            // follows it.
                            final String constant = reader.readUTF8(offset, buffer);
                            // "Minecraft " is 10 characters, so "Minecraft 1.12.1" yields
                            // "1.12.1".
                            if (constant.startsWith(TITLE) && SUPPORTED_VERSIONS.contains(constant.substring(TITLE.length()))) {
                                return constant.substring(TITLE.length());
                            }
                        }
                    }
                }
            }
        }
        throw new IOException("no supported Minecraft version found in " + jar);
    }

    /**
     * The supported version whose XRay class serves the given one.
     */
    public static String resolveVersion(String version) {
        // Every supported version maps to 1.12.2, served by XRay1122; any other version is
        // returned unchanged.
        return SUPPORTED_VERSIONS.contains(version) ? "1.12.2" : version;
    }
}
