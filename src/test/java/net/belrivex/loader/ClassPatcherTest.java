/*
 * Checks that the patcher passes a class it leaves alone, here the game's Main, through to an ASM
 * writer byte for byte.
 */
package net.belrivex.loader;

import static org.junit.Assert.assertArrayEquals;

import java.io.IOException;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

public class ClassPatcherTest {
    @Test
    public void aClassItDoesNotNameComesOutUnchanged() throws IOException {
        new ClassReader("XRay1122").accept(new ClassPatcher(null), 0);
        ClassReader reader = new ClassReader("net.minecraft.client.main.Main");
        // Building the writer on the reader lets ASM copy the constant pool and untouched methods
        // as they are, which makes an exact match possible.
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassPatcher(writer), 0);
        assertArrayEquals(reader.b, writer.toByteArray());
    }
}
