package com.calvato.gcore;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The interactive, Swing-dialog realization of {@link GHostKeyPrompt}: shows a
 * modal option dialog with the key fingerprint and the accept-once /
 * accept-and-save / reject choices. Dialogs are marshalled to the EDT, and
 * {@code parentComponent} is {@code null} so they are centered on the screen
 * regardless of which panel the connect was initiated from.
 */
class GHostKeyDialog implements GHostKeyPrompt {

	@Override
	public Decision promptUnknownKey( String host, String keyType, String fingerprint ) {
		String message = "The authenticity of host '" + host + "' can't be established.\n\n"
				+ keyType + " key fingerprint is\n" + fingerprint + "\n\n"
				+ "This host is not in your known_hosts file. Do you want to trust it?";
		String[] options = { "Accept & Save", "Accept Once", "Reject" };
		return onEdt( () -> {
			// The initial value options[2] makes "Reject" the default button. Closing the dialog
			// returns -1, which falls to REJECT.
			int choice = JOptionPane.showOptionDialog( null, message, "Unknown SSH Host Key",
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[2] );
			switch ( choice ) {
				case 0:
					return Decision.ACCEPT_AND_SAVE;
				case 1:
					return Decision.ACCEPT_ONCE;
				default:
					return Decision.REJECT;
			}
		} );
	}

	@Override
	public Decision promptChangedKey( String host, String keyType, String fingerprint ) {
		String message = "WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED!\n\n"
				+ "The " + keyType + " host key for '" + host + "' does not match the key\n"
				+ "stored in your known_hosts file. This could mean a man-in-the-middle\n"
				+ "attack, or the server's key may have been changed legitimately.\n\n"
				+ "New fingerprint:\n" + fingerprint + "\n\n"
				+ "Only accept if you are certain this change is expected.";
		// The order differs from the unknown-key dialog: "Reject" comes first and is the default.
		// The case indices below must follow this array, not the other one.
		String[] options = { "Reject", "Accept Once", "Accept & Replace" };
		return onEdt( () -> {
			int choice = JOptionPane.showOptionDialog( null, message, "SSH Host Key Changed",
					JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0] );
			switch ( choice ) {
				case 1:
					return Decision.ACCEPT_ONCE;
				case 2:
					return Decision.ACCEPT_AND_SAVE;
				default:
					return Decision.REJECT; // includes close (-1)
			}
		} );
	}

	/**
	 * Runs the body directly when already on the EDT, because invokeAndWait cannot be called from
	 * it. Otherwise the caller blocks until the dialog closes. Interruption or an exception thrown
	 * inside the dialog yields REJECT.
	 */
	private static Decision onEdt( Supplier<Decision> body ) {
		if ( SwingUtilities.isEventDispatchThread() ) {
			return body.get();
		}
		// This is a one-slot holder because the lambda can only write to an effectively final
		// variable. It is preset to REJECT.
		final Decision[] result = { Decision.REJECT };
		try {
			SwingUtilities.invokeAndWait( () -> result[0] = body.get() );
		} catch ( InterruptedException ie ) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
			return Decision.REJECT;
		} catch ( InvocationTargetException e ) {
			return Decision.REJECT;
		}
		return result[0];
	}
}
