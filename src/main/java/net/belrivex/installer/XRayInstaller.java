/*
 * Presents a Swing window for picking a Minecraft profile and adds the XRay library to it, or to
 * every profile that already has it. A background ProfileLoader reads launcher versions and
 * Technic and ATLauncher instances into Profile objects, then fills the combo box and counts the
 * profiles already carrying XRay. The Install button picks a path by profile kind. Mod-loader
 * profiles get the running jar copied into a mods folder, and XRay versions have their version
 * JSON rewritten. Vanilla versions get a new inheriting version, and LabyMod versions are cloned
 * with patched classes. New versions are registered in launcher_profiles.json. Util supplies the
 * directory, date and jar-scanning helpers these paths share.
 */
package net.belrivex.installer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import net.belrivex.loader.ClassPatcher;
import net.belrivex.loader.MinecraftVersions;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonWriter;
import com.google.gson.internal.Streams;

public class XRayInstaller {
    /**
     * Parent of every dialog shown by the installer. The success paths hide and dispose it once an
     * install finishes.
     */
    private final JFrame frame;

    /**
     * Holds one placeholder String until ProfileLoader.done() replaces it with Profile objects.
     * That is why the selection listener checks instanceof before casting.
     */
    private final JComboBox profileBox;
    private final JButton installButton;
    private final JButton updateAllButton;

    /**
     * Number of listed profiles whose isXRay() is true, recomputed on every done(). A value above
     * 1 makes Install offer to update all XRay profiles, and a value above 0 enables Update all.
     */
    private int installedCount;

    /**
     * Shared parser used by the install paths on the event thread; ProfileLoader creates its own
     * parser for each file it reads in the background.
     */
    private static final JsonParser parser = new JsonParser();

    /**
     * Builds the layout, wires the three listeners and starts the profile scan last, so the
     * listeners are in place before done() fills the box.
     */
    private XRayInstaller() {
        this.profileBox = new JComboBox();
        this.installButton = new JButton("Install");
        this.updateAllButton = new JButton("Update all");
        this.installedCount = 0;

        final JPanel box = new JPanel(new GridLayout(0, 1, 0, 1));
        box.add(new JLabel("Select the profile you want to install XRay into:"));
        box.add(this.profileBox);

        final JPanel buttonBox = new JPanel(new GridLayout(1, 0, 2, 0));
        buttonBox.add(this.updateAllButton);
        buttonBox.add(this.installButton);

        final JPanel contentPane = new JPanel(new BorderLayout(0, 6));
        contentPane.setBorder(BorderFactory.createEmptyBorder(4, 12, 12, 12));
        contentPane.add(box, BorderLayout.CENTER);
        contentPane.add(buttonBox, BorderLayout.PAGE_END);

        this.frame = new JFrame("XRay v63-1122");
        this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.frame.setLocationRelativeTo(null);
        this.frame.setResizable(false);
        this.frame.setAlwaysOnTop(true);
        this.frame.setIconImage(Toolkit.getDefaultToolkit().createImage(XRayInstaller.class.getResource("favicon.png")));
        this.frame.setContentPane(contentPane);
        // Pressing Enter anywhere in the window triggers the install action.
        this.frame.getRootPane().setDefaultButton(this.installButton);

        // Both buttons stay disabled until done() has put real Profile objects in the box, so the
        // install listener's unchecked cast never meets the placeholder string.
        this.installButton.setEnabled(false);
        this.updateAllButton.setEnabled(false);

        this.profileBox.addItem("Loading profiles...");
        // Only relabels the button to match the selection; the install listener reads the
        // selection again at click time.
        this.profileBox.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                if (XRayInstaller.this.profileBox.getSelectedItem() instanceof Profile) {
                    final Profile profile = (Profile) XRayInstaller.this.profileBox.getSelectedItem();
                    XRayInstaller.this.installButton.setText(profile.isXRay() ? "Update" : "Install");
                }
            }
        });

        // The branch order matters: the mod-loader test comes first, so a Forge or LiteLoader
        // profile that already has XRay gets its jar reinstalled rather than a JSON rewrite. Any
        // branch that returns early skips the success message and leaves the window open.
        this.installButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                final Profile profile = (Profile) XRayInstaller.this.profileBox.getSelectedItem();

                try {
                    if (profile.isModLoader()) {
                        XRayInstaller.this.installIntoProfile(profile);
                    } else if (profile.isXRay()) {
                        // The selected profile is itself counted, so a count of 2 or more means at
                        // least one other profile also has XRay.
                        if (XRayInstaller.this.installedCount > 1) {
                            // Yes updates all profiles and No updates just this one. Anything else,
                            // including closing the dialog, aborts without the success message.
                            final int result = JOptionPane.showConfirmDialog(XRayInstaller.this.frame, "It appears you have XRay installed in more than one profile.\nWould you like to update all XRay profiles?", "Update all?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                            if (result == JOptionPane.YES_OPTION) {
                                XRayInstaller.this.updateAllProfiles();
                            } else {
                                if (result != JOptionPane.NO_OPTION) {
                                    return;
                                }
                                XRayInstaller.this.rewriteProfileJson(profile);
                            }
                        } else {
                            XRayInstaller.this.rewriteProfileJson(profile);
                        }
                    } else if (profile.isVanilla()) {
                        if (!XRayInstaller.this.createProfile(profile)) {
                            return;
                        }
                    } else if (profile.getName().toLowerCase().contains("labymod")) {
                        if (!XRayInstaller.this.cloneProfile(profile)) {
                            return;
                        }
                    } else {
                        // showOptionDialog returns the index of the pressed choice, or -1 when the
                        // dialog is closed; both "Cancel" (2) and -1 reach the default case.
                        final String[] choices = new String[] {"Create a new profile", "Install into " + profile.getName(), "Cancel"};
                        final int choice = JOptionPane.showOptionDialog(XRayInstaller.this.frame, "<html><p>Would you like to create a new profile for XRay, or install XRay directly into " + profile.getName() + "?" +
                                "<p>If you choose to create a new profile, the existing profile will be left as is.</html>", XRayInstaller.this.frame.getTitle(), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, choices, null);
                        switch (choice) {
                            case 0: {
                                if (!XRayInstaller.this.createProfile(profile)) {
                                    return;
                                }
                                break;
                            }
                            case 1: {
                                XRayInstaller.this.rewriteProfileJson(profile);
                                // rewriteProfileJson only edits the version file, so a launcher
                                // profile is added for that version name as well.
                                XRayInstaller.addLauncherProfile(profile.getName());
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                    }

                    // Disposing the frame ends the installer's only window after a successful run.
                    JOptionPane.showMessageDialog(XRayInstaller.this.frame, "XRay has been installed/updated successfully!", XRayInstaller.this.frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
                    XRayInstaller.this.frame.setVisible(false);
                    XRayInstaller.this.frame.dispose();
                } catch (final Throwable error) {
                    error.printStackTrace();
                    JOptionPane.showMessageDialog(XRayInstaller.this.frame, error.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        // Enabled only when done() counted at least one XRay profile.
        this.updateAllButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                try {
                    XRayInstaller.this.updateAllProfiles();
                    JOptionPane.showMessageDialog(XRayInstaller.this.frame, "XRay has been updated successfully!", XRayInstaller.this.frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
                    XRayInstaller.this.frame.setVisible(false);
                    XRayInstaller.this.frame.dispose();
                } catch (final Throwable error) {
                    JOptionPane.showMessageDialog(XRayInstaller.this.frame, error.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        // The scan of game and launcher folders runs off the event thread; done() then updates the
        // box back on it.
        new ProfileLoader().execute();
    }

    /**
     * Returns the accepted name, or null when the user cancels. The first suggestion is the parent
     * name plus "-XRay", for example "1.12.2-XRay".
     */
    private String promptProfileName(final Profile parent) {
        String lastName = "";

        // Keeps asking until a usable name is entered; the last entry is offered again on retry
        while (true) {
            // lastName is empty only on the first pass or after an empty entry, so the default
            // suggestion comes back after an empty submission.
            if (lastName.isEmpty()) {
                lastName = parent.getName() + "-XRay";
            }
            // showInputDialog returns null for Cancel or a closed dialog.
            if ((lastName = (String)JOptionPane.showInputDialog(this.frame, "Enter a name for the new modded profile:", this.frame.getTitle(), JOptionPane.PLAIN_MESSAGE, null, null, lastName)) == null) {
                return null;
            }

            if (lastName.isEmpty()) {
                JOptionPane.showMessageDialog(this.frame, "Your new profile name cannot be empty.", this.frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
                continue;
            }

            // Compared case-insensitively, so "Forge" is rejected for a parent named "forge".
            if (parent.getName().equalsIgnoreCase(lastName)) {
                JOptionPane.showMessageDialog(this.frame, "You must create a different profile than the one you are installing into.", this.frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
                continue;
            }

            // hasVersion only checks that a folder of that name exists under versions, whatever it
            // contains.
            if (Util.hasVersion(lastName)) {
                final int result = JOptionPane.showConfirmDialog(this.frame, "<html><b>Warning: <u>" + lastName + "</u> already exists!</b><br>If you continue this will be overwritten.<p>Are you sure you want to continue?</html>", "Overwrite?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                // No asks again with the same name. Cancel or a closed dialog gives up. Only Yes
                // overwrites the existing version.
                if (result == JOptionPane.NO_OPTION) {
                    continue;
                }
                if (result != JOptionPane.YES_OPTION) {
                    return null;
                }
            }

            return lastName;
        }
    }

    /**
     * Copies the code source the installer class was loaded from into the libraries folder, at the
     * path the launcher derives from the Maven coordinate net.belrivex:xray:63-1122. That
     * coordinate is the one createProfile and rewriteProfileJson put into the version JSON.
     */
    private static void copyXRayJar(final File minecraftDirectory) throws IOException {
        final File targetFile = new File(minecraftDirectory, "libraries/net/belrivex/xray/63-1122/XRay-63-1122.jar");
        // An existing copy is removed first; if it cannot be deleted the install stops here,
        // before any JSON is written.
        if (targetFile.isFile() && !targetFile.delete()) {
            throw new IOException("Unable to delete the old XRay file: make sure Minecraft is not running.");
        }
        // When the installer runs from its jar, this location is that jar, so the installer copies
        // itself as the library.
        final URL jarURL = XRayInstaller.class.getProtectionDomain().getCodeSource().getLocation();
        targetFile.getParentFile().mkdirs();
        try (final ReadableByteChannel inChannel = Channels.newChannel(jarURL.openStream())) {
            try (final FileOutputStream outStream = new FileOutputStream(targetFile)) {
                // With a blocking source channel, transferFrom keeps reading until the stream
                // ends, writing from offset 0 of the new file.
                outStream.getChannel().transferFrom(inChannel, 0L, Long.MAX_VALUE);
            }
        }
    }

    /**
     * Removes old XRay jars from the directory, then writes XRay-63-1122.jar there and returns
     * true. When copy is true and no old jar was found, it returns false and writes nothing, which
     * installIntoProfile uses to ask whether XRay already lives in that folder.
     */
    private static boolean installJarTo(final File installDirectory, final boolean copy) throws IOException {
        final int deleted = deleteXRayJars(installDirectory);
        if (deleted <= 0 && copy) {
            return false;
        }
        final URL jarURL = XRayInstaller.class.getProtectionDomain().getCodeSource().getLocation();
        // mkdirs on the parent creates installDirectory itself if it is missing.
        final File targetFile = new File(installDirectory, "XRay-63-1122.jar");
        targetFile.getParentFile().mkdirs();
        try (final ReadableByteChannel inChannel = Channels.newChannel(jarURL.openStream())) {
            try (final FileOutputStream outStream = new FileOutputStream(targetFile)) {
                outStream.getChannel().transferFrom(inChannel, 0L, Long.MAX_VALUE);
            }
        }
        return true;
    }

    /**
     * Deletes every XRay jar here without writing the current one; returns how many there were.
     */
    private static int deleteXRayJars(final File directory) throws IOException {
        // findXRayJars looks only at direct children of the directory, not at its subfolders.
        final List jars = Util.findXRayJars(directory);
        for (final Object file : jars) {
            // Stops at the first jar that cannot be deleted; jars deleted before it stay deleted.
            if (!((File) file).delete()) {
                throw new IOException("Unable to delete old XRay file: make sure Minecraft is not running.");
            }
        }
        return jars.size();
    }

    /**
     * The jar ends up in the versioned subfolder when one was already there, otherwise in the
     * install directory itself. Old XRay jars in the other directory are removed either way, so
     * only one copy is left on the classpath.
     */
    private static void installIntoProfile(final Profile profile) throws IOException {
        // The install directory is itself the versioned folder here, for example LiteLoader's
        // mods/1.12.2, so the jar goes there and the parent mods folder is cleaned.
        if (profile.isNamedAfterVersion()) {
            installJarTo(profile.getInstallDirectory(), false);
            deleteXRayJars(profile.getInstallDirectory().getParentFile());
        } else {
            // For example mods/1.12.2 beside a Forge mods folder.
            final File versionDir = new File(profile.getInstallDirectory(), profile.getMinecraftVersion());
            // true only when the versioned subfolder already held an XRay jar, which has now been
            // replaced there.
            final boolean copy = installJarTo(versionDir, true);
            if (copy) {
                deleteXRayJars(profile.getInstallDirectory());
            } else {
                // copy is false on this branch, so the jar is written unconditionally into the
                // install directory; the first call already cleared the versioned subfolder of
                // XRay jars.
                installJarTo(profile.getInstallDirectory(), copy);
            }
        }
    }

    /**
     * Library entries carry only a Maven-style coordinate.
     */
    private static JsonObject libraryEntry(final String name) {
        final JsonObject entry = new JsonObject();
        entry.addProperty("name", name);
        return entry;
    }

    /**
     * Writes a new version JSON that inherits from the parent and launches through launchwrapper
     * with the XRay tweaker, then registers a launcher profile for it. Returns false only when the
     * name prompt is cancelled.
     */
    private boolean createProfile(final Profile parent) throws IOException {
        final String newName = this.promptProfileName(parent);
        if (newName == null) {
            return false;
        }

        final JsonObject json = new JsonObject();

        final JsonArray libraries = new JsonArray();
        libraries.add(libraryEntry("net.belrivex:xray:63-1122"));
        libraries.add(libraryEntry("net.minecraft:launchwrapper:1.12"));
        // Versions whose string starts with 1.5 or 1.6 also list the log4j 2.0-beta9 api and core
        // libraries.
        if (parent.getMinecraftVersion().startsWith("1.5") || parent.getMinecraftVersion().startsWith("1.6")) {
            libraries.add(libraryEntry("org.apache.logging.log4j:log4j-api:2.0-beta9"));
            libraries.add(libraryEntry("org.apache.logging.log4j:log4j-core:2.0-beta9"));
        }

        // The leading space lets this be appended straight onto the parent's arguments. For a 1.5
        // parent it becomes " --tweakClass net.minecraft.launchwrapper.VanillaTweaker --tweakClass
        // net.belrivex.loader.XRayTweaker", with the vanilla tweaker first.
        String tweakerArgs = " --tweakClass net.belrivex.loader.XRayTweaker";
        if (parent.getMinecraftVersion().startsWith("1.5")) {
            tweakerArgs = " --tweakClass net.minecraft.launchwrapper.VanillaTweaker" + tweakerArgs;
        }

        json.addProperty("id", newName);
        json.add("time", Util.formatIsoDate(new Date()));
        // Reusing the parent's release time makes the new version sort next to its parent when
        // ProfileLoader lists versions newest first.
        json.add("releaseTime", Util.formatIsoDate(parent.getReleaseTime()));
        json.addProperty("type", "release");
        // getLaunchArguments returns the parent's parsed arguments, or a default line chosen from
        // its version when none were parsed.
        json.addProperty("minecraftArguments", parent.getLaunchArguments() + tweakerArgs);
        json.add("libraries", libraries);
        json.addProperty("mainClass", "net.minecraft.launchwrapper.Launch");
        json.addProperty("minimumLauncherVersion", 18);
        // jar points the launcher at the parent's game jar, and inheritsFrom lets the launcher and
        // detectMinecraftVersion follow the parent for anything not listed here.
        json.addProperty("jar", parent.getMinecraftVersion());
        json.addProperty("inheritsFrom", parent.getName());

        // The library is copied before the JSON is written, so a failed copy leaves no new version
        // behind.
        copyXRayJar(Util.getMinecraftDirectory());
        // An existing file is overwritten, as confirmed in promptProfileName.
        final File versionJson = new File(Util.getMinecraftDirectory(), "versions/" + newName + "/" + newName + ".json");
        versionJson.getParentFile().mkdirs();
        try (final JsonWriter out = new JsonWriter(new OutputStreamWriter(new FileOutputStream(versionJson), "UTF-8"))) {
            out.setIndent("  ");
            Streams.write(json, out);
        }

        // addLauncherProfile swallows its own errors, so true is returned even if
        // launcher_profiles.json could not be updated.
        addLauncherProfile(newName);
        return true;
    }

    /**
     * Rereads an existing version JSON, replaces any xray or launchwrapper library entries with
     * the current ones, and adds log4j only where it is missing. It then copies the library and
     * writes the JSON back to the same file.
     */
    private static void rewriteProfileJson(final Profile profile) throws IOException {
        final File versionJson = new File(Util.getMinecraftDirectory(), "versions/" + profile.getName() + "/" + profile.getName() + ".json");

        JsonObject json;
        try (final InputStreamReader in = new InputStreamReader(new FileInputStream(versionJson), "UTF-8")) {
            json = parser.parse(in).getAsJsonObject();
        }

        json.add("time", Util.formatIsoDate(new Date()));
        // The release time is set to the same fixed timestamp as the built-in 1.12.2 entry in
        // ProfileLoader.
        json.add("releaseTime", Util.formatIsoDate(Util.parseDate("2019-04-25T14:25:00.000Z")));

        final JsonArray libraries = json.getAsJsonArray("libraries");
        boolean foundLog4jApi = false;
        boolean foundLog4jCore = false;
        int i = 0;
        // After remove(i--), the ++i leaves i on the element that slid into the removed slot. For
        // example, in [a, xray, launchwrapper, b] both middle entries are removed, leaving [a, b].
        while (i < libraries.size()) {
            // The artifact is the second colon-separated part. A name with no colon throws, and
            // the install listener reports the error before anything is written.
            final String[] components = libraries.get(i).getAsJsonObject().get("name").getAsString().split(":");
            // Matched case-insensitively, while the log4j checks below are case-sensitive.
            if (components[1].equalsIgnoreCase("launchwrapper") || components[1].equalsIgnoreCase("xray")) {
                libraries.remove(i--);
            } else {
                if (components[1].equals("log4j-core")) {
                    foundLog4jCore = true;
                } else if (components[1].equals("log4j-api")) {
                    foundLog4jApi = true;
                }
            }
            ++i;
        }

        libraries.add(libraryEntry("net.belrivex:xray:63-1122"));
        libraries.add(libraryEntry("net.minecraft:launchwrapper:1.12"));
        // Only log4j parts not already listed are added, so a 1.6 version that had log4j-core
        // gains only log4j-api.
        if (profile.getMinecraftVersion().startsWith("1.5") || profile.getMinecraftVersion().startsWith("1.6")) {
            if (!foundLog4jCore) {
                libraries.add(libraryEntry("org.apache.logging.log4j:log4j-core:2.0-beta9"));
            }
            if (!foundLog4jApi) {
                libraries.add(libraryEntry("org.apache.logging.log4j:log4j-api:2.0-beta9"));
            }
        }

        // As in createProfile, the library copy comes first, and the JSON is overwritten only
        // after it succeeds.
        copyXRayJar(Util.getMinecraftDirectory());
        try (final JsonWriter out = new JsonWriter(new OutputStreamWriter(new FileOutputStream(versionJson), "UTF-8"))) {
            out.setIndent("  ");
            Streams.write(json, out);
        }
    }

    /**
     * Creates a new version with its own copy of the parent's game jar, each class run through
     * ClassPatcher, and the parent's JSON with the xray library entry replaced. Returns false only
     * when the name prompt is cancelled.
     */
    private boolean cloneProfile(final Profile parent) throws IOException {
        final String newName = this.promptProfileName(parent);
        if (newName == null) {
            return false;
        }

        // The library is copied first, so it stays in place even if a later step fails.
        copyXRayJar(Util.getMinecraftDirectory());
        JsonObject json;
        try (final InputStreamReader in = new InputStreamReader(new FileInputStream(new File(Util.getMinecraftDirectory(), "versions/" + parent.getName() + "/" + parent.getName() + ".json")), "UTF-8")) {
            json = parser.parse(in).getAsJsonObject();
        }

        final File sourceJar = new File(Util.getMinecraftDirectory(), "versions/" + parent.getName() + "/" + parent.getName() + ".jar");
        final File destJar = new File(Util.getMinecraftDirectory(), "versions/" + newName + "/" + newName + ".jar");
        new ClassReader("XRay" + MinecraftVersions.resolveVersion(parent.getMinecraftVersion()).replaceAll("\\.", "")).accept(new ClassPatcher(null), 0);
        destJar.getParentFile().mkdirs();
        try (final JarInputStream jarIn = new JarInputStream(new FileInputStream(sourceJar))) {
            try (final JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(destJar))) {
                ZipEntry entry;
                while ((entry = jarIn.getNextEntry()) != null) {
                    // Entries under META-INF, including the manifest and any signature files that
                    // would not match patched classes, are left out of the clone.
                    if (entry.getName().startsWith("META-INF")) {
                        continue;
                    }
                    // A fresh entry, as the source's recorded sizes and checksum no longer hold
                    // once a class is patched or the data is recompressed.
                    jarOut.putNextEntry(new ZipEntry(entry.getName()));
                    if (entry.getName().endsWith(".class")) {
                        // ClassReader reads the stream to its end, and JarInputStream reports the
                        // end of the current entry, so exactly one class file is consumed.
                        final ClassReader classReader = new ClassReader(jarIn);
                        // Passing the reader lets ASM copy unchanged parts of the class directly,
                        // and flags 0 means ASM recomputes neither stack sizes nor frames.
                        final ClassWriter classWriter = new ClassWriter(classReader, 0);
                        classReader.accept(new ClassPatcher(classWriter), 0);
                        jarOut.write(classWriter.toByteArray());
                    } else {
                        final byte[] buf = new byte[8192];
                        int len;
                        while ((len = jarIn.read(buf)) != -1) {
                            jarOut.write(buf, 0, len);
                        }
                    }
                }
            }
        }

        // The parent's JSON is kept apart from the id, which now names the new folder and jar, and
        // a fresh time.
        json.addProperty("id", newName);
        json.add("time", Util.formatIsoDate(new Date()));
        final JsonArray libraries = json.getAsJsonArray("libraries");
        int i = 0;
        // Same index-preserving removal as in rewriteProfileJson, but only xray entries go and any
        // launchwrapper entry stays.
        while (i < libraries.size()) {
            final String[] components = libraries.get(i).getAsJsonObject().get("name").getAsString().split(":");
            if (components[1].equalsIgnoreCase("xray")) {
                libraries.remove(i--);
            }
            ++i;
        }
        libraries.add(libraryEntry("net.belrivex:xray:63-1122"));
        try (final JsonWriter out = new JsonWriter(new OutputStreamWriter(new FileOutputStream(new File(Util.getMinecraftDirectory(), "versions/" + newName + "/" + newName + ".json")), "UTF-8"))) {
            out.setIndent("  ");
            Streams.write(json, out);
        }

        addLauncherProfile(newName);
        return true;
    }

    /**
     * Adds a custom launcher profile whose lastVersionId is the given version. Any failure, such
     * as a missing file, unreadable JSON or an unwritable file, is silently ignored, so callers
     * never see it.
     */
    private static void addLauncherProfile(final String name) {
        final File profilesFile = new File(Util.getMinecraftDirectory(), "launcher_profiles.json");
        try {
            JsonObject json;
            try (final InputStreamReader in = new InputStreamReader(new FileInputStream(profilesFile), "UTF-8")) {
                json = parser.parse(in).getAsJsonObject();
            }
            // A file without a profiles object is left untouched.
            if (!json.has("profiles")) {
                return;
            }

            final JsonObject launcherProfile = new JsonObject();
            launcherProfile.addProperty("name", name);
            launcherProfile.addProperty("type", "custom");
            // UTC with milliseconds, for example 2019-04-25T14:25:00.000Z.
            launcherProfile.add("created", Util.formatIsoMillisDate(new Date()));
            launcherProfile.addProperty("lastVersionId", name);
            // The key is the MD5 of this entry's JSON text, which includes the millisecond
            // creation time. Calls made at different moments therefore add separate entries
            // instead of replacing one.
            final byte[] digest = MessageDigest.getInstance("MD5").digest(launcherProfile.toString().getBytes("UTF-8"));
            final StringBuilder builder = new StringBuilder();
            for (final byte b : digest) {
                // For a Byte argument, %02x prints the unsigned value in two hex digits, so the
                // 16-byte digest becomes a 32-character key.
                builder.append(String.format("%02x", b));
            }
            final String uniqueId = builder.toString();
            json.getAsJsonObject("profiles").add(uniqueId, launcherProfile);
            // The whole file is rewritten from the parsed tree, keeping every other key but not
            // its original formatting.
            try (final JsonWriter out = new JsonWriter(new OutputStreamWriter(new FileOutputStream(profilesFile), "UTF-8"))) {
                out.setIndent("  ");
                Streams.write(json, out);
            }
        } catch (Exception ex) {}
    }

    /**
     * Applies the same split as the install listener to every XRay profile: mod-loader ones get
     * the jar reinstalled, others get their JSON rewritten. The first failure stops the loop, and
     * profiles already updated stay updated.
     */
    private void updateAllProfiles() throws IOException {
        for (int i = 0; i < this.profileBox.getItemCount(); ++i) {
            // Safe to cast only after done() has replaced the placeholder, which the disabled
            // button guarantees.
            final Profile profile = (Profile)this.profileBox.getItemAt(i);
            if (profile.isXRay()) {
                if (profile.isModLoader()) {
                    installIntoProfile(profile);
                } else {
                    rewriteProfileJson(profile);
                }
            }
        }
    }

    public final void show() {
        this.frame.setVisible(true);
        this.frame.pack();
    }

    /**
     * Everything runs on the event thread. The system look and feel is tried first, then the
     * cross-platform one, and if both fail the default is kept.
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (final Throwable t) {
                    try {
                        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                    } catch (final Throwable t2) {}
                }
                // Warns for version strings such as "1.7.0_80", then continues; later numbering
                // such as "11.0.2" does not match.
                if (System.getProperty("java.version").startsWith("1.6") || System.getProperty("java.version").startsWith("1.7")) {
                    JOptionPane.showMessageDialog(null, "It appears you are using Java version " + System.getProperty("java.version") + ".\n" +
                            "This is a very old version of Java and will not be supported in the future. Strongly consider updating.", "Obsolete Java", JOptionPane.WARNING_MESSAGE);
                }

                new XRayInstaller().show();
            }
        });
    }

    public static final class Util {

        private static final DateFormat isoDateFormat;
        private static final DateFormat isoMillisDateFormat;

        static {
            // isoDateFormat uses the default time zone with an offset such as +02:00. The millis
            // format is fixed to UTC, so its output ends in Z, for example
            // 2019-04-25T14:25:00.000Z.
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            isoMillisDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
            isoMillisDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Windows uses APPDATA, falling back to the home directory when it is unset; macOS uses
         * Application Support; Linux and Unix use a hidden folder. Any other OS gets an unhidden
         * minecraft folder in the home directory.
         */
        public static File getMinecraftDirectory() {
            final String userHome = System.getProperty("user.home", ".");
            final String osName = System.getProperty("os.name").toLowerCase();
            if (osName.contains("win")) {
                final String appData = System.getenv("APPDATA");
                return new File(appData != null ? appData : userHome, ".minecraft/");
            }
            if (osName.contains("mac")) {
                return new File(userHome, "Library/Application Support/minecraft");
            }
            if (osName.contains("linux") || osName.contains("unix")) {
                return new File(userHome, ".minecraft/");
            }
            return new File(userHome, "minecraft/");
        }

        /**
         * True for anything at that path, including a plain file or an empty folder.
         */
        public static boolean hasVersion(final String version) {
            return new File(getMinecraftDirectory(), "versions/" + version).exists();
        }

        /**
         * Lists direct children only, directories included, because allFiles is false.
         */
        public static Collection listFiles(final File dir) {
            return collectFiles(dir, new LinkedList(), false);
        }

        /**
         * Appends into results and returns it. When listFiles gives null, for a missing path, a
         * non-directory or an I/O error, results comes back unchanged, so a missing versions
         * folder yields an empty list.
         */
        private static Collection collectFiles(final File dir, final Collection results, final boolean allFiles) {
            final File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (final File file : listFiles) {
                    if (file.isDirectory()) {
                        results.add(file);
                        if (allFiles) {
                            collectFiles(file, results, allFiles);
                        }
                    } else {
                        results.add(file);
                    }
                }
                return results;
            }
            return results;
        }

        /**
         * Returns each .jar or .litemod directly inside the directory whose manifest TweakClass
         * names either XRay tweaker; a missing directory gives an empty list.
         */
        protected static List findXRayJars(final File installDirectory) {
            final List results = new LinkedList();
            final Iterator iterator = listFiles(installDirectory).iterator();
            while (iterator.hasNext()) {
                final File candidate;
                // Skips every file whose name ends in neither .jar nor .litemod.
                if (!(candidate = (File) iterator.next()).getName().endsWith(".jar") && !candidate.getName().endsWith(".litemod")) {
                    continue;
                }
                try {
                    // false turns off signature verification; only the manifest is read.
                    try (JarFile jarfile = new JarFile(candidate, false)) {
                        if (jarfile.getManifest() != null) {
                            final String tweakClass = jarfile.getManifest().getMainAttributes().getValue("TweakClass");
                            // Both names are checked because "XRayForgeTweaker" does not contain
                            // "XRayTweaker".
                            if (tweakClass != null && (tweakClass.contains("XRayForgeTweaker") || tweakClass.contains("XRayTweaker"))) {
                                results.add(candidate);
                            }
                        }
                    }
                } catch (IOException ex) {}
            }
            return results;
        }

        /**
         * Formats in the default time zone with an offset such as +02:00.
         */
        protected static JsonElement formatIsoDate(final Date date) {
            return new JsonPrimitive(Util.isoDateFormat.format(date));
        }

        protected static JsonElement formatIsoMillisDate(final Date date) {
            return new JsonPrimitive(Util.isoMillisDateFormat.format(date));
        }

        /**
         * Locked because parsing runs on the loader thread through Profile's constructors and on
         * the event thread through rewriteProfileJson, and one SimpleDateFormat must not be used
         * by both at once.
         */
        protected static Date parseDate(final String date) {
            synchronized (Util.isoDateFormat) {
                try {
                    // Whole seconds are tried first. "2019-04-25T14:25:00.000Z" fails here at the
                    // fraction and is then parsed by the millisecond pattern.
                    return Util.isoDateFormat.parse(date);
                } catch (ParseException ex) {
                    try {
                        return Util.isoMillisDateFormat.parse(date);
                    } catch (ParseException ex2) {
                        // Thrown unchecked, so in ProfileLoader it just drops the version being
                        // read.
                        throw new JsonParseException("Invalid date: " + date, ex2);
                    }
                }
            }
        }
    }

    /**
     * Collects profiles from the launcher's versions folder, Technic modpacks and ATLauncher
     * instances. Any entry or source that fails to read is skipped silently, and the result is
     * sorted newest first.
     */
    final class ProfileLoader extends SwingWorker<List<Profile>, Void> {
        protected final List<Profile> doInBackground() {
            final ArrayList<Profile> profiles = new ArrayList<Profile>();

            // A built-in 1.12.2 entry, vanilla because name and version match, is always present.
            // Its arguments stay null, so the default 1.12 launch line is used.
            profiles.add(new Profile("1.12.2", "2019-04-25T14:25:00.000Z"));

            // Every child of versions is tried; plain files fail when their JSON is opened and are
            // skipped.
            for (final File versionDirectory : (Collection<File>) Util.listFiles(new File(Util.getMinecraftDirectory(), "versions"))) {
                final File versionJsonFile = new File(versionDirectory, versionDirectory.getName() + ".json");
                try (final InputStreamReader in = new InputStreamReader(new FileInputStream(versionJsonFile), "UTF-8")) {
                    final JsonObject json = new JsonParser().parse(in).getAsJsonObject();
                    final String profileId = json.get("id").getAsString();
                    final String releaseTime = json.get("releaseTime").getAsString();
                    // May throw when no version can be found, which skips this folder.
                    final String mcVersion = detectMinecraftVersion(json);
                    if (!MinecraftVersions.SUPPORTED_VERSIONS.contains(mcVersion)) {
                        continue;
                    }
                    final Profile profile = new Profile(profileId, mcVersion, releaseTime);
                    // A missing minecraftArguments field throws and skips the version; otherwise
                    // this sets the XRay and mod-loader flags.
                    profile.parseArguments(json.get("minecraftArguments").getAsString());
                    // Profiles are equal by name, so the first one wins and a versions/1.12.2
                    // folder is dropped behind the built-in entry.
                    if (profiles.contains(profile)) {
                        continue;
                    }
                    profiles.add(profile);
                } catch (Exception ex) {}
            }

            // Looks beside the Minecraft folder, unless settings.json names another Technic
            // directory.
            File technicHome = new File(Util.getMinecraftDirectory().getParentFile(), ".technic");
            final File technicSettingsFile = new File(technicHome, "settings.json");
            try (final InputStreamReader settingsIn = new InputStreamReader(new FileInputStream(technicSettingsFile), "UTF-8")) {
                final JsonObject settings = new JsonParser().parse(settingsIn).getAsJsonObject();
                if (settings.has("directory")) {
                    technicHome = new File(settings.get("directory").getAsString());
                }
                for (final File modpack : (Collection<File>) Util.listFiles(new File(technicHome, "modpacks"))) {
                    try {
                        final String modpackVersion = MinecraftVersions.detectVersion(new File(modpack, "bin/minecraft.jar"));
                        if (!MinecraftVersions.SUPPORTED_VERSIONS.contains(modpackVersion)) {
                            continue;
                        }
                        String modpackTitle = modpack.getName();
                        // The display name from the pack cache is used when present, otherwise the
                        // folder name.
                        final File modpackJson = new File(technicHome, "assets/packs/" + modpack.getName() + "/cache.json");
                        try (final InputStreamReader cacheIn = new InputStreamReader(new FileInputStream(modpackJson), "UTF-8")) {
                            final JsonObject cache = new JsonParser().parse(cacheIn).getAsJsonObject();
                            if (cache.has("displayName")) {
                                modpackTitle = cache.get("displayName").getAsString();
                            }
                        } catch (Exception ex2) {}
                        // Release time 0 sorts Technic entries after every version with a real
                        // date.
                        final Profile modpackProfile = new Profile("[Technic] " + modpackTitle, modpackVersion, new Date(0L));
                        modpackProfile.markModLoader();
                        // setInstallDirectory also scans that folder for XRay jars to set the
                        // isXRay flag.
                        modpackProfile.setInstallDirectory(new File(modpack, "1.5.2".equals(modpackVersion) ? "coremods" : "mods"));
                        profiles.add(modpackProfile);
                    } catch (Exception ex3) {}
                }
            } catch (Exception ex) {}

            // atlauncher.conf is read as a properties file, and its location key gives the
            // ATLauncher home.
            final File atlauncherConfFile = new File(Util.getMinecraftDirectory().getParentFile(), ".atlauncher/atlauncher.conf");
            try (final FileInputStream confIn = new FileInputStream(atlauncherConfFile)) {
                final Properties props = new Properties();
                props.load(confIn);
                final String atlauncherHome = props.getProperty("location");
                if (atlauncherHome != null) {
                    for (final File instance : (Collection<File>) Util.listFiles(new File(atlauncherHome, "instances"))) {
                        final File instanceJsonFile = new File(instance, "instance.json");
                        try (final InputStreamReader instanceIn = new InputStreamReader(new FileInputStream(instanceJsonFile), "UTF-8")) {
                            final JsonObject instanceJson = new JsonParser().parse(instanceIn).getAsJsonObject();
                            if (!instanceJson.has("name") || !instanceJson.has("minecraftVersion")) {
                                // Thrown only to skip this instance through the catch below.
                                throw new JsonParseException("instance.json missing required objects");
                            }
                            final String instanceVersion = instanceJson.get("minecraftVersion").getAsString();
                            if (!MinecraftVersions.SUPPORTED_VERSIONS.contains(instanceVersion)) {
                                continue;
                            }
                            final Profile instanceProfile = new Profile("[ATL] " + instanceJson.get("name").getAsString(), instanceVersion, new Date(0L));
                            instanceProfile.markModLoader();
                            instanceProfile.setInstallDirectory(new File(instance, "1.5.2".equals(instanceVersion) ? "coremods" : "mods"));
                            profiles.add(instanceProfile);
                        } catch (Exception ex4) {}
                    }
                }
            } catch (Exception ex5) {}

            // Uses Profile.compareTo, so newest release first; equal times keep insertion order.
            Collections.sort(profiles);
            return profiles;
        }

        /**
         * Runs on the event thread after the scan and rebuilds the box and count from scratch.
         */
        protected final void done() {
            XRayInstaller.this.installedCount = 0;
            XRayInstaller.this.profileBox.removeAllItems();

            try {
                // get() rethrows a background failure. In that case the box stays empty and both
                // buttons stay disabled.
                for (final Profile profile : this.get()) {
                    XRayInstaller.this.profileBox.addItem(profile);

                    if (profile.isXRay()) {
                        ++XRayInstaller.this.installedCount;
                    }
                }

                XRayInstaller.this.installButton.setEnabled(true);
                XRayInstaller.this.updateAllButton.setEnabled(XRayInstaller.this.installedCount > 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Follows inheritsFrom until it reaches a supported name, and returns the inherited name
         * as is when its JSON cannot be read. Without inheritsFrom it tries the jar field, then
         * the id, each as a supported name or by reading that version's jar. For example,
         * {"id":"1.12.2-forge","inheritsFrom":"1.12.2"} gives "1.12.2" when that version is
         * supported.
         */
        private String detectMinecraftVersion(final JsonObject json) {
            if (json.has("inheritsFrom")) {
                final String inheritedVersion = json.get("inheritsFrom").getAsString();
                if (MinecraftVersions.SUPPORTED_VERSIONS.contains(inheritedVersion)) {
                    return inheritedVersion;
                }
                final File jsonFile = new File(Util.getMinecraftDirectory(), "versions/" + inheritedVersion + "/" + inheritedVersion + ".json");
                try (final InputStreamReader in = new InputStreamReader(new FileInputStream(jsonFile), "UTF-8")) {
                    return this.detectMinecraftVersion(new JsonParser().parse(in).getAsJsonObject());
                } catch (IOException ex) {
                    return inheritedVersion;
                }
            }
            for (final String jsonName : new String[] {"jar", "id"}) {
                if (json.has(jsonName)) {
                    final String jarName = json.get(jsonName).getAsString();
                    if (MinecraftVersions.SUPPORTED_VERSIONS.contains(jarName)) {
                        return jarName;
                    }
                    final File jarPath = new File(Util.getMinecraftDirectory(), "versions/" + jarName + "/" + jarName + ".jar");
                    try {
                        // A jar that cannot be read falls through to the next field.
                        return MinecraftVersions.detectVersion(jarPath);
                    } catch (IOException ex2) {
                    }
                }
            }
            // Reached when neither field gives a version; the caller's catch skips the folder.
            throw new RuntimeException("unable to detect minecraft version");
        }
    }

    /**
     * One selectable target. Flags come from its launch arguments and, for mod loaders, from the
     * XRay jars found in its install directory.
     */
    public final class Profile implements Comparable<Profile> {
        private final String name;
        /**
         * The Minecraft version; it equals name for vanilla versions.
         */
        private final String version;
        private final Date releaseTime;
        /**
         * Set by parseArguments and then recomputed by setInstallDirectory.
         */
        private boolean hasXRay;
        private boolean hasModLoader;
        /**
         * Null until parseArguments runs, in which case getLaunchArguments falls back to a default
         * for the version.
         */
        private String arguments;
        /**
         * Set only for mod-loader profiles; isNamedAfterVersion needs it to be non-null.
         */
        private File installDirectory;

        /**
         * Uses the name as the version, which makes isVanilla() true.
         */
        Profile(final String name, final String release) {
            this(name, name, release);
        }

        Profile(final String name, final String version, final String release) {
            this(name, version, Util.parseDate(release));
        }

        Profile(final String name, final String version, final Date release) {
            this.name = name;
            this.version = version;
            this.releaseTime = release;
        }

        /**
         * The arguments are stored before setInstallDirectory runs because it reads them. "xray"
         * is matched case-insensitively, and Forge is recognized by FMLTweaker or its legacy
         * package.
         */
        public final void parseArguments(final String arguments) {
            this.arguments = arguments;
            this.hasXRay = arguments.toLowerCase().contains("xray");
            final boolean hasForge = arguments.contains("FMLTweaker") || arguments.contains("net.minecraftforge.legacy");
            final boolean hasLiteLoader = arguments.contains("LiteLoaderTweaker");
            this.hasModLoader = (hasForge || hasLiteLoader);
            if (hasForge) {
                if (this.version.equals("1.5.2")) {
                    this.setInstallDirectory(new File(Util.getMinecraftDirectory(), "coremods"));
                } else {
                    this.setInstallDirectory(new File(Util.getMinecraftDirectory(), "mods"));
                }
            } else if (hasLiteLoader) {
                // The LiteLoader folder is named after the version, for example mods/1.12.2, so
                // isNamedAfterVersion() is true for it.
                this.setInstallDirectory(new File(new File(Util.getMinecraftDirectory(), "mods"), this.version));
            }
        }

        /**
         * 1.5.2, 1.6.4 and 1.7.2 are matched exactly before the prefix test, so "1.7.10" and
         * "1.8.9" get the fourth form and "1.12.2" the last.
         */
        public final String getLaunchArguments() {
            if (this.arguments != null) {
                return this.arguments;
            }
            if (this.version.equals("1.5.2")) {
                return "${auth_player_name} ${auth_session} --gameDir ${game_directory} --assetsDir ${game_assets}";
            }
            if (this.version.equals("1.6.4")) {
                return "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} --assetsDir ${game_assets} --session ${auth_session}";
            }
            if (this.version.equals("1.7.2")) {
                return "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} --assetsDir ${game_assets} --uuid ${auth_uuid} --accessToken ${auth_access_token}";
            }
            if (this.version.startsWith("1.7") || this.version.startsWith("1.8")) {
                return "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} --assetsDir ${assets_root} --assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token} --userProperties ${user_properties} --userType ${user_type}";
            }
            return "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} --assetsDir ${assets_root} --assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token} --userType ${user_type} --versionType ${version_type}";
        }

        public final String getMinecraftVersion() {
            return this.version;
        }

        /**
         * Used for Technic and ATLauncher entries, which have no launch arguments to parse.
         */
        public final void markModLoader() {
            this.hasModLoader = true;
        }

        public final boolean isModLoader() {
            return this.hasModLoader;
        }

        /**
         * When the arguments do not mention xray, the folder is scanned for jars, along with its
         * version subfolder unless the folder is already named after the version. For example,
         * mods at 1.12.2 scans mods and mods/1.12.2, while mods/1.12.2 scans only itself.
         */
        public final void setInstallDirectory(final File installDirectory) {
            this.installDirectory = installDirectory;
            boolean hasXRay = this.arguments != null && this.arguments.toLowerCase().contains("xray");
            if (!hasXRay) {
                final boolean nested = this.installDirectory.getName().equals(this.version);
                hasXRay = (Util.findXRayJars(this.installDirectory).size() > 0 || (!nested && Util.findXRayJars(new File(this.installDirectory, this.version)).size() > 0));
            }
            this.hasXRay = hasXRay;
        }

        public final File getInstallDirectory() {
            return this.installDirectory;
        }

        public final String getName() {
            return this.name;
        }

        public final Date getReleaseTime() {
            return this.releaseTime;
        }

        public final boolean isXRay() {
            return this.hasXRay;
        }

        /**
         * True for the built-in entry and for any version whose id is its own version string;
         * launcher-prefixed names never are.
         */
        public final boolean isVanilla() {
            return this.name.equals(this.version);
        }

        public final boolean isNamedAfterVersion() {
            return this.installDirectory.getName().equals(this.version);
        }

        @Override
        public final String toString() {
            // The combo box displays the profile by this name.
            return this.name;
        }

        @Override
        public final boolean equals(final Object obj) {
            // Only the name is compared; ProfileLoader's contains check relies on this to drop
            // duplicates.
            return (obj instanceof Profile) && ((Profile)obj).name.equals(this.name);
        }

        @Override
        public int compareTo(Profile other) {
            // Newest release first; Collections.sort is stable, so equal times keep their order.
            return other.releaseTime.compareTo(this.releaseTime);
        }
    }
}
