package com.calvato.gcore;

import java.util.List;

/**
 * One firewall / proxy login scheme, as loaded from
 * {@code /I8LN/ftp_firewall_types.json}.
 *
 * <p>{@link #NONE} is a synthetic entry meaning "connect directly, no proxy
 * server".
 */
public final class GFtpFirewallType
{
	/** Connect directly — no proxy server. */
	public static final GFtpFirewallType	NONE	=new GFtpFirewallType(
		"NONE", "None", "No proxy server in use.", false, false, java.util.List.of());

	private final String		id;
	private final String		label;
	private final String		description;
	private final boolean		usesUser;
	private final boolean		usesPassword;
	private final List<String>	steps;

	/**
	 * Package-private, so schemes are only built by the loader in this package.
	 */
	GFtpFirewallType(String id, String label, String description, boolean usesUser,
					boolean usesPassword, List<String> steps)
	{
		this.id				=id;
		this.label			=label;
		// A null description becomes "", but label and id are kept as given.
		this.description	=description != null ? description : "";
		this.usesUser		=usesUser;
		this.usesPassword	=usesPassword;
		// The steps are copied into an unmodifiable list; a null step element makes construction
		// throw.
		this.steps			=steps != null ? List.copyOf(steps) : List.of();
	}

	/** Stable identifier of this scheme. */
	public String id()			{ return id; }
	public String label()		{ return label; }
	public String description()	{ return description; }
	/** True when this scheme logs in with a proxy "User" name. */
	public boolean usesUser()		{ return usesUser; }
	/** True when this scheme authenticates with a proxy "Password". */
	public boolean usesPassword()	{ return usesPassword; }
	/** Ordered login steps of this scheme. */
	public List<String> steps()	{ return steps; }

	/** True for the synthetic no-proxy entry. */
	public boolean isNone()		{ return "NONE".equals(id); }

	/** True when this scheme routes through a proxy server (i.e. not {@link #NONE}). */
	public boolean usesServer()	{ return !isNone(); }

	@Override public boolean equals(Object o)
	{
		// Equality and hash use only the id, so two schemes with the same id count as equal even
		// if their other fields differ.
		return o instanceof GFtpFirewallType t && id.equals(t.id);
	}

	@Override public int hashCode() { return id.hashCode(); }

	/** The display label. */
	@Override public String toString() { return label; }
}
