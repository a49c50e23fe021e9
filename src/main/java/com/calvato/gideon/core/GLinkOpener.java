/*
 * Opens web and mail links through a swappable shared opener. shared() returns Holder.current,
 * which starts as DESKTOP; setForTesting replaces it, and passing null restores DESKTOP.
 */
package com.calvato.gideon.core;

import java.awt.Desktop;
import java.net.URI;

public interface GLinkOpener {

    void openUrl(String url);

    void openMail(String mailtoUri);

    static GLinkOpener shared() {

        return Holder.current;
    }

    static void setForTesting(GLinkOpener opener) {

        Holder.current = opener != null ? opener : DESKTOP;
    }

    GLinkOpener DESKTOP = new GLinkOpener() {

        @Override
        public void openUrl(String url) {

            // Any failure is swallowed, including the IllegalArgumentException that URI.create
            // throws for malformed text.
            try {
                Desktop.getDesktop().browse(URI.create(url));
            }
            catch (Exception e) {
                // no desktop browser available: ignore
            }
        }

        @Override
        public void openMail(String mailtoUri) {
            
            try {
                Desktop.getDesktop().mail(URI.create(mailtoUri));
            }
            catch (Exception e) {
                // no mail client available: degrade silently
            }
        }
    };
    
    /**
     * Interface fields are implicitly final, so the mutable current opener lives in this nested
     * class.
     */
    final class Holder {

        static GLinkOpener current = GLinkOpener.DESKTOP;

        private Holder() {

        }
    }
}
