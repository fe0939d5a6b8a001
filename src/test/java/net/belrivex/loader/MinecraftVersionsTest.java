/*
 * Tests version detection on jars that each hold one compiled class from the test class path, and
 * that 1.12.1 resolves to 1.12.2.
 */
package net.belrivex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MinecraftVersionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the named class file into a new temporary jar as its only entry; the name uses
     * slashes because it is both a resource path and the jar entry path.
     */
    private File jarOf(String className) throws IOException {
        File jar = folder.newFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             InputStream in = getClass().getResourceAsStream("/" + className + ".class")) {
            out.putNextEntry(new ZipEntry(className + ".class"));
            byte[] buffer = new byte[8192];
            for (int length; (length = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, length);
            }
        }
        return jar;
    }

    @Test
    public void theTitleConstantGivesTheExactVersion() throws IOException {
        // The Minecraft class on the test class path holds TITLE "Minecraft 1.12.2", so detection
        // must return just the version part.
        assertEquals("1.12.2", MinecraftVersions.detectVersion(jarOf("net/minecraft/client/Minecraft")));
    }

    @Test
    public void aJarWithoutTitleThrows() throws IOException {
        try {
            // A jar holding only XRay1122 has no title constant, so detection must throw an
            // IOException; reaching fail means it returned instead.
            MinecraftVersions.detectVersion(jarOf("XRay1122"));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void every112ReleaseResolvesToThePatchOf1122() {
        assertEquals("1.12.2", MinecraftVersions.resolveVersion("1.12.1"));
    }
}
