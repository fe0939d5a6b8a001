/*
 * Drives XRayInstaller's window the way a user would, inside a temporary home folder that holds a
 * fake .minecraft directory. It then checks the version files, libraries, mod jars and launcher
 * profiles left behind. Each test writes the profiles it needs with the helpers below, opens the
 * window, picks a profile, presses the default button and answers each dialog in turn. All Swing
 * access goes through onEdt, and waitFor polls until a window or dialog shows, because the
 * installer works on the event thread while the test runs on its own thread. The game and XRay
 * jars are read from target.
 */
package net.belrivex.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class InstallerIT {
    /**
     * A real 1.12.2 game jar, copied into profiles that need a jar of their own and rewritten
     * entry by entry in the LabyMod test.
     */
    private static final File GAME_JAR = new File("target/minecraft-1.12.2.jar");
    /**
     * The built XRay jar; every installed copy must match it byte for byte.
     */
    private static final File XRAY_JAR = new File("target/xray-63-1122.jar");
    private static final String LIBRARY = "libraries/net/belrivex/xray/63-1122/XRay-63-1122.jar";
    private static final String ARGUMENTS = "--username ${auth_player_name} --version ${version_name}";
    /**
     * Arguments of a profile that already runs XRay, used to mark test profiles as XRay ones.
     */
    private static final String XRAY_ARGUMENTS = ARGUMENTS + " --tweakClass net.belrivex.loader.XRayTweaker";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private File minecraft;
    private JFrame frame;

    @Before
    public void setUp() throws IOException {
        // The installer finds .minecraft under user.home, so pointing that at the temporary folder
        // gives each test an empty launcher setup of its own.
        System.setProperty("user.home", home.getRoot().getPath());
        minecraft = new File(home.getRoot(), ".minecraft");
        // A launcher profile list with no entries, so launcherVersions later shows only what an
        // install added.
        write(new File(minecraft, "launcher_profiles.json"), "{\"profiles\": {}}");
    }

    @After
    public void closeWindows() throws Exception {
        // Windows left open by one test would otherwise be found by the next test's waitFor
        // probes.
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    @Test
    public void listsSupportedProfilesNewestFirstAndMarksXRayOnes() throws Exception {
        version("1.12.1", "2017-08-03T12:40:39+00:00", arguments(ARGUMENTS));
        // This profile inherits 1.8.9, which the installer does not serve, so it is left out of
        // the list.
        version("1.8.9-OptiFine", "2015-12-03T09:24:39+00:00", arguments(ARGUMENTS) + ", \"inheritsFrom\": \"1.8.9\"");
        forgeProfile();
        customProfile();
        xrayProfile("1.12.2-XRay", "net.belrivex:xray:63-1122");
        copy(GAME_JAR, new File(home.getRoot(), ".technic/modpacks/pack/bin/minecraft.jar"));
        write(new File(home.getRoot(), ".technic/settings.json"), "{}");
        File atlauncher = new File(home.getRoot(), "atlauncher");
        write(new File(home.getRoot(), ".atlauncher/atlauncher.conf"), "location=" + atlauncher.getPath());
        write(new File(atlauncher, "instances/Inst/instance.json"), "{\"name\": \"Inst\", \"minecraftVersion\": \"1.12.2\"}");
        // Expected order: the XRay, Custom, forge and 1.12.1 profiles run from newest release time
        // to oldest, and the instances of the two other launchers, marked by their prefixes, come
        // last.
        open();
        assertEquals("[1.12.2, 1.12.2-XRay, Custom, 1.12.2-forge, 1.12.1, [Technic] pack, [ATL] Inst]", profiles().toString());
        // The default button reads Update for a profile that already runs XRay and Install for any
        // other.
        assertEquals("Update", choose("1.12.2-XRay"));
        assertEquals("Install", choose("1.12.2"));
    }

    @Test
    public void installIntoVanillaWritesAVersionTheLibraryAndALauncherProfile() throws Exception {
        open();
        install("1.12.2");
        // Accepting the name prompt as it stands yields the version 1.12.2-XRay.
        assertTrue(answer(null, "OK").contains("Enter a name"));
        assertEquals("XRay v63-1122: XRay has been installed/updated successfully!", answer(null, "OK"));
        // A successful install closes the window.
        assertFalse(frame.isShowing());
        JsonObject json = json("versions/1.12.2-XRay/1.12.2-XRay.json");
        assertEquals("1.12.2", json.get("inheritsFrom").getAsString());
        // The new version inherits 1.12.2 and reuses its jar, adding only the tweak class and the
        // two libraries.
        assertEquals("1.12.2", json.get("jar").getAsString());
        assertTrue(json.get("minecraftArguments").getAsString().endsWith(" --tweakClass net.belrivex.loader.XRayTweaker"));
        assertEquals("[net.belrivex:xray:63-1122, net.minecraft:launchwrapper:1.12]", libraries("1.12.2-XRay").toString());
        assertArrayEquals(Files.readAllBytes(XRAY_JAR.toPath()), Files.readAllBytes(new File(minecraft, LIBRARY).toPath()));
        assertEquals("1.12.2-XRay", launcherVersions());
    }

    @Test
    public void updateRewritesTheChosenXRayProfileWhenNotAllAreWanted() throws Exception {
        // A holds the old XRay among other libraries, and B is a second XRay profile that this
        // update must leave alone.
        xrayProfile("A", "net.minecraft:launchwrapper:1.12", "net.belrivex:xray:62-1122", "com.mojang:realms:1.10.22");
        xrayProfile("B", "net.belrivex:xray:62-1122");
        open();
        install("A");
        // Declining to update every XRay profile rewrites only the chosen one: A's old XRay
        // library is replaced and its other libraries kept, while B still names version 62.
        assertTrue(answer(null, "No").startsWith("Update all?"));
        assertTrue(answer(null, "OK").endsWith("successfully!"));
        assertEquals("[com.mojang:realms:1.10.22, net.belrivex:xray:63-1122, net.minecraft:launchwrapper:1.12]", libraries("A").toString());
        assertEquals("[net.belrivex:xray:62-1122]", libraries("B").toString());
        assertTrue(new File(minecraft, LIBRARY).isFile());
    }

    @Test
    public void installIntoACustomProfileRewritesItInPlace() throws Exception {
        customProfile();
        open();
        install("Custom");
        // A profile with a jar of its own is offered an in-place install, and this answer takes
        // it, so no new version or profile name is made.
        assertTrue(answer(null, "Install into Custom").contains("install XRay directly into Custom?"));
        assertTrue(answer(null, "OK").endsWith("successfully!"));
        assertEquals("[com.mojang:realms:1.10.22, net.belrivex:xray:63-1122, net.minecraft:launchwrapper:1.12]", libraries("Custom").toString());
        assertEquals("Custom", launcherVersions());
    }

    @Test
    public void installIntoForgeReplacesTheOldJarInMods() throws Exception {
        forgeProfile();
        // The old jar carries the same manifest TweakClass as the real one, under version 62's
        // file name.
        File old = oldJar("mods");
        open();
        assertEquals("Update", choose("1.12.2-forge"));
        install("1.12.2-forge");
        assertTrue(answer(null, "OK").endsWith("successfully!"));
        // The old jar in mods is gone, and the new one sits in mods, identical to the built jar.
        assertFalse(old.exists());
        assertArrayEquals(Files.readAllBytes(XRAY_JAR.toPath()), Files.readAllBytes(new File(minecraft, "mods/XRay-63-1122.jar").toPath()));

        // With XRay in both mods and mods/1.12.2, one copy is left, in the versioned folder; the
        // LiteLoader profile, whose folder that is, likewise clears mods.
        oldJar("mods/1.12.2");
        open();
        install("1.12.2-forge");
        answer(null, "OK");
        assertEquals("[XRay-63-1122.jar]", Arrays.toString(new File(minecraft, "mods/1.12.2").list()));
        assertFalse(new File(minecraft, "mods/XRay-63-1122.jar").exists());
        version("1.12.2-LiteLoader", "2017-09-18T08:39:46+00:00", arguments(ARGUMENTS + " --tweakClass com.mumfrey.liteloader.launch.LiteLoaderTweaker")
                + ", \"inheritsFrom\": \"1.12.2\"");
        oldJar("mods");
        open();
        install("1.12.2-LiteLoader");
        answer(null, "OK");
        // After the LiteLoader install, mods holds only the versioned folder.
        assertEquals("[1.12.2]", Arrays.toString(new File(minecraft, "mods").list()));
    }

    @Test
    public void installIntoLabyModClonesItWithPatchedGameClasses() throws Exception {
        // A LabyMod profile that already names launchwrapper and the old XRay library.
        version("LabyMod-1.12.2", "2017-09-18T08:39:46+00:00", arguments(ARGUMENTS), "net.minecraft:launchwrapper:1.12", "net.belrivex:xray:62-1122");
        // Stored entries, whose sizes stand in their local headers, as some launchers' jars have.
        try (JarFile game = new JarFile(GAME_JAR); JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(minecraft, "versions/LabyMod-1.12.2/LabyMod-1.12.2.jar")))) {
            for (JarEntry entry : Collections.list(game.entries())) {
                // The buffer is sized from the entry's recorded size, and readFully either fills
                // it exactly or throws.
                byte[] data = new byte[(int) entry.getSize()];
                new DataInputStream(game.getInputStream(entry)).readFully(data);
                JarEntry stored = new JarEntry(entry.getName());
                CRC32 crc = new CRC32();
                crc.update(data);
                // A STORED entry must carry its size and CRC before putNextEntry, or
                // JarOutputStream refuses it.
                stored.setMethod(JarEntry.STORED);
                stored.setSize(data.length);
                stored.setCrc(crc.getValue());
                out.putNextEntry(stored);
                out.write(data);
            }
        }
        open();
        install("LabyMod-1.12.2");
        // This install shows one extra dialog before the success message.
        answer(null, "OK");
        assertTrue(answer(null, "OK").endsWith("successfully!"));
        assertEquals("LabyMod-1.12.2-XRay", json("versions/LabyMod-1.12.2-XRay/LabyMod-1.12.2-XRay.json").get("id").getAsString());
        // A clone of the profile is made rather than an in-place rewrite, and it carries the new
        // XRay library in place of the old one.
        assertEquals("[net.minecraft:launchwrapper:1.12, net.belrivex:xray:63-1122]", libraries("LabyMod-1.12.2-XRay").toString());

        // The new game jar, run with XRay, registers XRay's key bindings when its settings are made.
        URL[] classPath = {new File(minecraft, "versions/LabyMod-1.12.2-XRay/LabyMod-1.12.2-XRay.jar").toURI().toURL(),
                XRAY_JAR.toURI().toURL(), new File("target/lib/guava-21.0.jar").toURI().toURL()};
        // A null parent limits the class path to these three jars plus the platform's own classes,
        // so the test's own class path is not consulted.
        try (URLClassLoader game = new URLClassLoader(classPath, null)) {
            // Creating the settings runs the patched constructor, whose ModController.start call
            // appends the XRay bindings after the game's four.
            Object settings = game.loadClass("net.minecraft.client.settings.GameSettings").newInstance();
            List<Object> descriptions = new ArrayList<Object>();
            for (Object binding : (Object[]) settings.getClass().getField("keyBindings").get(settings)) {
                descriptions.add(binding.getClass().getMethod("getKeyDescription").invoke(binding));
            }
            assertEquals("[key.forward, key.back, key.jump, key.inventory, XRay, Cave Finder, Fullbright]", descriptions.toString());
        }
    }

    @Test
    public void updateAllRewritesEveryXRayProfile() throws Exception {
        xrayProfile("A", "net.belrivex:xray:62-1122");
        xrayProfile("B", "net.belrivex:xray:62-1122");
        open();
        // Update all runs without a profile being chosen and shows its own success message.
        click(frame, "Update all");
        assertEquals("XRay v63-1122: XRay has been updated successfully!", answer(null, "OK"));
        assertEquals("[net.belrivex:xray:63-1122, net.minecraft:launchwrapper:1.12]", libraries("A").toString());
        assertEquals("[net.belrivex:xray:63-1122, net.minecraft:launchwrapper:1.12]", libraries("B").toString());
    }

    @Test
    public void theNamePromptRefusesEmptyAndParentNamesAndAsksBeforeOverwriting() throws Exception {
        customProfile();
        version("1.12.1", "2017-08-03T12:40:39+00:00", arguments(ARGUMENTS));
        open();
        install("Custom");
        answer(null, "Create a new profile");
        // An empty name is refused with a warning.
        answer("", "OK");
        assertTrue(answer(null, "OK").contains("cannot be empty"));
        // A name equal to the parent's except for case is refused too.
        answer("CUSTOM", "OK");
        assertTrue(answer(null, "OK").contains("must create a different profile"));
        // The name of an existing version leads to a question before it is overwritten.
        answer("1.12.1", "OK");
        assertTrue(answer(null, "No").startsWith("Overwrite?"));
        // No asks again; closing the warning, or Cancel at the prompt, gives up and writes nothing.
        answer(null, "OK");
        // Closing the repeated question without pressing a button gives up.
        assertTrue(answer(null, null).startsWith("Overwrite?"));
        install("Custom");
        answer(null, "Create a new profile");
        // Cancel at the name prompt gives up as well: the window stays open and no library is
        // written.
        answer(null, "Cancel");
        assertTrue(onEdt(frame::isShowing));
        assertFalse(new File(minecraft, LIBRARY).exists());
    }

    @Test
    public void aLibraryNameWithoutColonShowsTheErrorAndKeepsTheWindow() throws Exception {
        xrayProfile("A", "broken");
        open();
        install("A");
        // A library name with no colon makes the install fail; the exception is shown in a dialog
        // and the window stays open.
        assertTrue(answer(null, "OK").startsWith("Error: java.lang.ArrayIndexOutOfBoundsException"));
        assertTrue(onEdt(frame::isShowing));
    }

    // --- the Minecraft directory

    /** An old XRay jar in the folder. */
    private File oldJar(String folder) throws IOException {
        // The jar is empty apart from a manifest naming XRayTweaker as TweakClass.
        File old = new File(minecraft, folder + "/XRay-62-1122.jar");
        old.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("TweakClass", "net.belrivex.loader.XRayTweaker");
        new JarOutputStream(new FileOutputStream(old), manifest).close();
        return old;
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private void version(String id, String releaseTime, String fields, String... libraries) throws IOException {
        StringBuilder names = new StringBuilder();
        for (String library : libraries) {
            // Library names become JSON objects joined by commas, e.g. a and b give {"name": "a"},
            // {"name": "b"}.
            names.append(names.length() > 0 ? ", " : "").append("{\"name\": \"").append(library).append("\"}");
        }
        // Writes versions/<id>/<id>.json; fields must already be complete JSON members, as
        // arguments returns them, and no libraries gives [].
        write(new File(minecraft, "versions/" + id + "/" + id + ".json"), "{\"id\": \"" + id + "\", \"releaseTime\": \"" + releaseTime
                + "\", " + fields + ", \"libraries\": [" + names + "]}");
    }

    private static String arguments(String arguments) {
        return "\"minecraftArguments\": \"" + arguments + "\"";
    }

    private static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void forgeProfile() throws IOException {
        version("1.12.2-forge", "2017-09-18T08:39:46+00:00", arguments(ARGUMENTS + " --tweakClass net.minecraftforge.fml.common.launcher.FMLTweaker")
                + ", \"inheritsFrom\": \"1.12.2\"");
    }

    private void xrayProfile(String id, String... libraries) throws IOException {
        // XRay profiles already carry the tweak class and inherit 1.12.2, with whatever libraries
        // are given.
        version(id, "2019-04-25T14:25:00.000Z", arguments(XRAY_ARGUMENTS) + ", \"inheritsFrom\": \"1.12.2\"", libraries);
    }

    private void customProfile() throws IOException {
        // The jar field names the profile itself, and a copy of the game jar is put there, so
        // Custom runs on its own jar rather than inheriting one.
        version("Custom", "2018-01-01T00:00:00+00:00", arguments(ARGUMENTS) + ", \"jar\": \"Custom\"", "com.mojang:realms:1.10.22");
        copy(GAME_JAR, new File(minecraft, "versions/Custom/Custom.jar"));
    }

    private JsonObject json(String path) throws IOException {
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(new File(minecraft, path).toPath()), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    private List<String> libraries(String id) throws IOException {
        List<String> names = new ArrayList<String>();
        // Names of the version's libraries, in file order.
        json("versions/" + id + "/" + id + ".json").getAsJsonArray("libraries").forEach(library -> names.add(library.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    private String launcherVersions() throws IOException {
        StringBuilder versions = new StringBuilder();
        // Joins the lastVersionId of every launcher profile, so with the single profile an install
        // adds, the result is just that id.
        json("launcher_profiles.json").getAsJsonObject("profiles").entrySet().forEach(entry -> versions.append(entry.getValue().getAsJsonObject().get("lastVersionId").getAsString()));
        return versions.toString();
    }

    // --- the window, driven as a user does

    private static <T> T onEdt(Callable<T> probe) throws Exception {
        // Runs the probe on the event thread and blocks for its result; an exception thrown there
        // comes out of get wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<T>(probe);
        SwingUtilities.invokeLater(task);
        return task.get();
    }

    private static <T> T waitFor(Callable<T> probe) throws Exception {
        // Polls every 50 ms for up to 20 seconds, where a null result means the thing looked for
        // is not there yet.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T found = onEdt(probe);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("timed out waiting for the window");
    }

    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component component : root.getComponents()) {
            // When text is given, only buttons are compared, so type must then be a button class.
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void open() throws Exception {
        XRayInstaller.main(new String[0]);
        frame = waitFor(() -> {
            for (Frame shown : Frame.getFrames()) {
                // Every showing frame is taken to be a JFrame, and only one whose default button
                // is enabled counts as ready.
                if (shown.isShowing() && ((JFrame) shown).getRootPane().getDefaultButton().isEnabled()) {
                    return (JFrame) shown;
                }
            }
            return null;
        });
    }

    private static List<String> names(JComboBox<?> box) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < box.getItemCount(); i++) {
            names.add(box.getItemAt(i).toString());
        }
        return names;
    }

    private List<String> profiles() throws Exception {
        return onEdt(() -> names(find(frame, JComboBox.class, null)));
    }

    /** Picks the profile and returns what the install button then reads. */
    private String choose(String profile) throws Exception {
        return onEdt(() -> {
            JComboBox<?> box = find(frame, JComboBox.class, null);
            // A profile that is not in the list gives index -1, which clears the selection.
            box.setSelectedIndex(names(box).indexOf(profile));
            return frame.getRootPane().getDefaultButton().getText();
        });
    }

    private void install(String profile) throws Exception {
        choose(profile);
        // The click is queued rather than run through onEdt, since it may open a modal dialog that
        // would hold that call until the dialog is answered.
        SwingUtilities.invokeLater(frame.getRootPane().getDefaultButton()::doClick);
    }

    private static void click(Container root, String button) throws Exception {
        AbstractButton found = waitFor(() -> find(root, AbstractButton.class, button));
        SwingUtilities.invokeLater(found::doClick);
    }

    /**
     * Answers the next dialog, typing the text first if given, with the button or, for none, the
     * window's close button; returns its title and message.
     */
    private static String answer(String text, String button) throws Exception {
        JDialog dialog = waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // The first showing dialog is taken, so each answer must see its dialog closed
                // before the next dialog is awaited.
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            return null;
        });
        String said = onEdt(() -> {
            if (text != null) {
                find(dialog, JTextField.class, null).setText(text);
            }
            // Title and message are read before answering, since the dialog is gone afterwards.
            return dialog.getTitle() + ": " + find(dialog, JOptionPane.class, null).getMessage();
        });
        if (button == null) {
            onEdt(() -> {
                // A window-closing event acts like the close button in the title bar.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
                return null;
            });
        } else {
            click(dialog, button);
        }
        // Waits until the dialog has closed so that the next answer cannot pick it up again.
        waitFor(() -> dialog.isShowing() ? null : dialog);
        return said;
    }
}
