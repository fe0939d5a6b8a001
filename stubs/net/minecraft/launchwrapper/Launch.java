// Stand-in for Minecraft's launchwrapper (not served by Maven Central): only what XRay calls.
package net.minecraft.launchwrapper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the game as the launcher does: --tweakClass NAME names the tweaker, which gets the other
 * arguments, prepares the class loader and names the class whose main is started.
 */
public class Launch {
    public static void main(String[] args) throws Exception {
        List<String> arguments = new ArrayList<String>(Arrays.asList(args));
        int index = arguments.indexOf("--tweakClass");
        String tweakClass = arguments.remove(index + 1);
        arguments.remove(index);

        String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] sources = new URL[classPath.length];
        for (int i = 0; i < classPath.length; i++) {
            sources[i] = new File(classPath[i]).toURI().toURL();
        }
        LaunchClassLoader classLoader = new LaunchClassLoader(sources);
        // The tweaker's own package comes from the parent, as do the transformers it registers.
        classLoader.addClassLoaderExclusion(tweakClass.substring(0, tweakClass.lastIndexOf('.')));

        ITweaker tweaker = (ITweaker) Class.forName(tweakClass, true, classLoader).newInstance();
        // The real launcher passes the parsed game and assets directories and profile; this stub
        // passes null.
        tweaker.acceptOptions(arguments, null, null, null);
        tweaker.injectIntoClassLoader(classLoader);
        Class.forName(tweaker.getLaunchTarget(), false, classLoader).getMethod("main", String[].class)
                .invoke(null, (Object) tweaker.getLaunchArguments());
    }
}
