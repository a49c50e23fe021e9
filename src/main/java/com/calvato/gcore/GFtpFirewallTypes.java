package com.calvato.gcore;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads and caches the firewall / proxy scheme list from
 * {@code /I8LN/ftp_firewall_types.json}. Always begins with
 * {@link GFtpFirewallType#NONE} (direct connection), followed by the entries
 * of the resource in their order. The loaded list is cached after first use.
 */
public final class GFtpFirewallTypes
{
	private static final String					RESOURCE	="/I8LN/ftp_firewall_types.json";

	/**
	 * Two threads can both find it empty and load; the last write is kept, and each load returns a
	 * complete list.
	 */
	private static volatile List<GFtpFirewallType> cache;

	private GFtpFirewallTypes() {}

	/** Full list, {@link GFtpFirewallType#NONE} first then the loaded entries in order. Never empty. */
	public static List<GFtpFirewallType> list()
	{
		List<GFtpFirewallType> cached =cache;
		if (cached == null)
			cache = cached = load();
		return cached;
	}

	/** The scheme whose id matches {@code id}, or {@link GFtpFirewallType#NONE}. */
	public static GFtpFirewallType byId(String id)
	{
		// Both a null id and an unknown id fall back to NONE.
		if (id != null)
			for (GFtpFirewallType t : list())
				if (t.id().equals(id))
					return t;
		return GFtpFirewallType.NONE;
	}

	private static List<GFtpFirewallType> load()
	{
		List<GFtpFirewallType> out =new ArrayList<>();
		// NONE always comes first, even when the resource is missing or fails to parse.
		out.add(GFtpFirewallType.NONE);

		try (InputStream in =GFtpFirewallTypes.class.getResourceAsStream(RESOURCE))
		{
			if (in != null)
			{
				// Boolean fields absent from the JSON stay false; other absent fields stay null.
				Dto[] dtos =new Gson().fromJson(
					new InputStreamReader(in, StandardCharsets.UTF_8), Dto[].class);
				// If building one entry throws, the entries added before it are kept.
				if (dtos != null)
					for (Dto d : dtos)
						out.add(new GFtpFirewallType(
							d.id, d.label, d.description, d.usesUser, d.usesPassword, d.steps));
			}
		}
		catch (Exception e)
		{
			// Fall back to just "NONE".
			GAuditLog.lifecycle("ftp-firewall-types load failed: " + e);
		}

		// Unmodifiable, so every caller can share the cached list.
		return java.util.List.copyOf(out);
	}

	/**
	 * Filled by Gson by field name.
	 */
	private static final class Dto
	{
		String			id;
		String			label;
		String			description;
		boolean			usesUser;
		boolean			usesPassword;
		List<String>	steps;
	}
}
