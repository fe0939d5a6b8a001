// Stand-in for Minecraft's launchwrapper (not served by Maven Central): only what XRay calls.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the game's and the mods' classes from the class path through the registered
 * transformers; excluded packages, and classes it does not hold, come from its parent.
 */
public class LaunchClassLoader extends URLClassLoader {
    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();
    private final List<String> exclusions = new ArrayList<String>(Arrays.asList("java.", "org.objectweb.asm.", "net.minecraft.launchwrapper."));

    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    public void addClassLoaderExclusion(String prefix) {
        exclusions.add(prefix);
    }

    public void registerTransformer(String transformerClassName) {
        try {
            transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
        } catch (ReflectiveOperationException e) {
            // Throws, where launchwrapper logs the failure and goes on without the transformer.
            throw new RuntimeException("unable to register transformer " + transformerClassName, e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            URL resource = isExcluded(name) ? null : findResource(name.replace('.', '/') + ".class");
            if (resource == null) {
                return super.loadClass(name, resolve);
            }
            byte[] bytes = read(resource);
            for (IClassTransformer transformer : transformers) {
                // Passes the name as both arguments, where launchwrapper passes the untransformed
                // and the transformed name, which differ once a renaming transformer is
                // registered.
                bytes = transformer.transform(name, name, bytes);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private boolean isExcluded(String name) {
        for (String exclusion : exclusions) {
            if (name.startsWith(exclusion)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] read(URL resource) throws ClassNotFoundException {
        try (InputStream in = resource.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new ClassNotFoundException(resource.toString(), e);
        }
    }
}
