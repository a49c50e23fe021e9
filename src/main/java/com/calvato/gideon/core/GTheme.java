package com.calvato.gideon.core;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.FlatAnimatedLafChange;
import com.formdev.flatlaf.util.SystemInfo;
import com.calvato.gideon.preferences.GSFTPPreferences;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;

/**
 * The application's theme list, startup application, live switching
 * (animated), and the theme radio menu.
 *
 * <p>macOS "Auto" follows the system appearance via the
 * {@code apple.awt.application.appearance=system} hint and starts in
 * whichever concrete theme matches the system's current look; the
 * pair (mac-light / mac-dark) is only an implementation detail there.</p>
 */
public final class GTheme {

    private GTheme() {
    }

    /**
     * One entry in the theme list. The (mac-light / mac-dark) pair is an
     * implementation detail of the macOS "Auto" choice.
     */
    public static final class Entry {
        public final String id, name, lafClass;
        public final boolean dark;

        Entry(String id, String name, String lafClass, boolean dark) {
            this.id = id;
            this.name = name;
            this.lafClass = lafClass;
            this.dark = dark;
        }
    }

    public static final String AUTO_ID = "auto";

    //@formatter:off
    public static final Entry[] THEMES = {
         new Entry("light",     "Light",            "com.formdev.flatlaf.FlatLightLaf",              false)
        ,new Entry("dark",      "Dark",             "com.formdev.flatlaf.FlatDarkLaf",               true)
        ,new Entry("intellij",  "IntelliJ Light",   "com.formdev.flatlaf.FlatIntelliJLaf",           false)
        ,new Entry("darcula",   "Darcula",          "com.formdev.flatlaf.FlatDarculaLaf",            true)

        // macOS variants of the FlatLaf themes
        ,new Entry("mac-light", "macOS Light",      "com.formdev.flatlaf.themes.FlatMacLightLaf",    false)
        ,new Entry("mac-dark",  "macOS Dark",       "com.formdev.flatlaf.themes.FlatMacDarkLaf",     true)

        // "Auto" follows the system appearance; offered on macOS only.
        , new Entry(AUTO_ID, "Auto (follow system)", null, false)
    };
    //@formatter:on

    public static Entry byId(String id) {

        if (id != null) {

            for (Entry e : THEMES) {

                if (e.id.equals(id)) {
                    return e;
                }
            }
        }

        // A null or unknown id, such as a stale stored value, falls back to the first entry,
        // "light".
        return THEMES[0];
    }

    /**
     * @return the stored preference's theme entry; defaults to a
     *         per-platform theme when none is stored.
     */
    public static Entry current() {

        String id = GSFTPPreferences.getTheme();

        if (id == null) {
            // With no stored preference, macOS starts on Auto and other platforms on Light.
            id = SystemInfo.isMacOS ? AUTO_ID : "light";
        }

        return byId(id);
    }

    /**
     * Apply the persisted theme.
     */
    public static void applyStartup() {
        Entry e = current();

        if (AUTO_ID.equals(e.id)) {
            applyAuto();
        } else {
            setLaf(e);
        }
    }

    /**
     * Persist and live-switch to {@code e} (with FlatLaf animation).
     */
    public static void apply(Entry e) {

        GSFTPPreferences.setTheme(e.id);
        // The snapshot is taken before the look and feel changes so the animation fades from the
        // old look to the new one.
        FlatAnimatedLafChange.showSnapshot();

        if (AUTO_ID.equals(e.id)) {
            applyAuto();
        } else {
            setLaf(e);
        }

        // Setting the look and feel alone does not restyle existing components; this updates every
        // open window.
        FlatLaf.updateUI();
        FlatAnimatedLafChange.hideSnapshotWithAnimation();
    }

    private static void applyAuto() {

        if (SystemInfo.isMacOS) {

            // Let the window appearance follow the system, and apply the mac LaF
            // matching the system's current style.
            System.setProperty("apple.awt.application.appearance", "system");
            setLaf(byId(systemIsDark() ? "mac-dark" : "mac-light"));

        } else {

            // Auto on any other platform resolves to plain Light.
            setLaf(byId("light"));
        }
    }

    private static boolean systemIsDark() {

        try {
            // The command prints "Dark" in dark mode; in light mode the key is absent and the
            // output differs. Output is read before waitFor. Any failure counts as light.
            Process p = new ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle").start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            p.waitFor();
            return out.equalsIgnoreCase("Dark");
        } catch (Exception ex) {
            return false;
        }
    }

    private static void setLaf(Entry e) {

        try {
            // Never called with the Auto entry, whose class is null, because applyAuto routes it.
            // Any load failure falls back to FlatLightLaf.
            UIManager.setLookAndFeel(e.lafClass);
        } catch (Exception ex) {
            FlatLightLaf.setup();
        }
    }

    /**
     * Build the Theme radio menu.
     */
    public static JMenu buildMenu() {

        JMenu menu = new JMenu("Theme");
        ButtonGroup group = new ButtonGroup();
        String currentId = current().id;

        for (Entry e : THEMES) {

            // The "Auto" entry is only shown on macOS.
            if (AUTO_ID.equals(e.id) && !SystemInfo.isMacOS) {
                continue;
            }

            // The entry matching the stored or default theme starts selected; the ButtonGroup
            // keeps only one selected.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(e.name,
                    e.id.equals(currentId));
            item.addActionListener(ev -> apply(e));
            group.add(item);
            menu.add(item);
        }

        return menu;
    }
}
