/*
 * Logs in over SFTP and answers Yes to saving the password, then reads the OS keyring through
 * java-keyring to find the stored entry. It saves the connection as a bookmark and reopens it.
 * Removing the bookmark must then take its key out of the keyring. The saved passwords sit
 * together as text in one keyring item named passwords.
 */
package com.calvato;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvato.gcore.GBookmarkManager;
import com.calvato.gcore.GKeyringManager;
import com.calvato.gideon.browser.GBrowserWindow;
import com.github.javakeyring.Keyring;

import org.junit.jupiter.api.Test;

/** The OS keyring (Secret Service over D-Bus, which .ci/run provides). */
class KeyringTest {

    @Test
    void passwordSavedInKeyringAfterLoginIsUsedNextTime() throws Exception {
        GBrowserWindow w = TestApp.start();
        TestApp.disconnect(w);
        TestApp.login(w, TestApp.SFTP, "127.0.0.1", TestServers.sftpPort(), "user", "pw", "Yes");
        try (Keyring keyring = Keyring.create()) {
            // The password appears in quotes inside the stored text, hence the search for the
            // quoted pw.
            assertTrue(keyring.getPassword("RelaySFTP", "passwords").contains("\"pw\""));
        }
        TestApp.action(1);
        TestApp.answerInput("Input", "kr");
        TestApp.disconnect(w);
        TestApp.openBookmark(w, "kr");
        // Deleting the bookmark deletes its saved password from the keyring too.
        TestApp.edt(() -> {
            // Walks from the end, so removing a match does not shift the indexes still to be
            // visited.
            for (int i = GBookmarkManager.getBookmarkCount() - 1; i >= 0; i--)
                if ("kr".equals(GBookmarkManager.getBookmark(i).getName())) GBookmarkManager.removeBookmark(GBookmarkManager.getBookmark(i));
        });
        try (Keyring keyring = Keyring.create()) {
            // passwordKey builds the entry key from host, port and user, and that key must no
            // longer appear once the bookmark is gone.
            assertFalse(keyring.getPassword("RelaySFTP", "passwords").contains(GKeyringManager.passwordKey("127.0.0.1", TestServers.sftpPort(), "user")));
        }
    }
}
