/*
 * Routes the desktop's About, Preferences, Quit and open-file requests to GCommonEvents. Quit goes
 * ahead only when doQuit returns true; otherwise it is cancelled. Each opened file is printed,
 * then passed to doOpenFile in list order. Desktop.getDesktop and the handler setters throw
 * UnsupportedOperationException where the platform lacks that support.
 */
package com.calvato.gideon.core;

import java.awt.Desktop;
import java.io.File;
import java.util.List;

public class GOSXAdapter {

    public static void registerMacOSXApplication(Object inApp, GFrameManager fm) {

        final Desktop desktop = Desktop.getDesktop();

        desktop.setAboutHandler(e -> GCommonEvents.doAbout());
        desktop.setPreferencesHandler(e -> GCommonEvents.doPreferences());
        desktop.setQuitHandler((e, response) -> {
            if (GCommonEvents.doQuit()) {
                response.performQuit();
            } else {
                response.cancelQuit();
            }
        });


        // forward files opened from the desktop to the common event handler
        desktop.setOpenFileHandler(e -> {
            final List<File> files = e.getFiles();
            if (files != null) {
                for (File f : files) {
                    System.out.println("handleOpenFile: " + f);
                    GCommonEvents.doOpenFile(f);
                }
            }
        });
    }

    // no-op
    public static void enablePrefs(boolean enabled) {
    }

}
