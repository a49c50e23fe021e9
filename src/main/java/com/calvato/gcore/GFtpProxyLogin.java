package com.calvato.gcore;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Proxy-style FTP firewall logins.
 *
 * <p>Each {@link GFtpFirewallType} is a sequence of tokenized commands run, in
 * order, over the live control connection. Tokens substitute the real target
 * {@code %host}, {@code %port}, {@code %user}, {@code %pass} and, for
 * user-with-credentials firewalls, {@code %fwuser} / {@code %fwpass} (from the
 * firewall credentials — which is why {@link #run} receives the firewall
 * username/password).
 */
final class GFtpProxyLogin {

	private GFtpProxyLogin() {
	}

	/**
	 * Run {@code type}'s login sequence on {@code ftp}.
	 *
	 * @return {@code true} if the reply to the last command sent was a positive
	 *         completion reply; {@code false} otherwise.
	 */
	static boolean run(FTPClient ftp, GFtpFirewallType type, String host, int port, String user,
			String pass, String fwUser, String fwPass) throws IOException {
		for (String template : type.steps()) {
			String cmd = subst(template, host, port, user, pass, fwUser, fwPass);
			ftp.sendCommand(cmd);
		}
		// Only the reply to the last command decides the result, and earlier failing replies don't
		// stop the loop. With no steps, this reads whatever reply the client last received.
		return FTPReply.isPositiveCompletion(ftp.getReplyCode());
	}

	static String subst(String template, String host, int port, String user, String pass,
			String fwUser, String fwPass) {
		// Null arguments become empty strings. Each replace runs on the output of the one before,
		// so a substituted value that contains a later token is expanded again. For example, a
		// user name containing "%pass" picks up the password.
		return template
				.replace("%fwuser", nz(fwUser))
				.replace("%fwpass", nz(fwPass))
				.replace("%host", nz(host))
				.replace("%port", String.valueOf(port))
				.replace("%user", nz(user))
				.replace("%pass", nz(pass));
	}

	private static String nz(String s) {
		return (s != null) ? s : "";
	}
}
