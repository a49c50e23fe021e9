/*
 * Renders a mirror spec, a plan and an optional run state as one plain-text report. build writes a
 * fixed header, then the spec's settings if a spec is given, then a summary line and one row per
 * plan action if a plan is given. Either argument may be null, and its section is then left out.
 * When a run state is passed, each row gains an outcome column, found by locating the same action
 * object inside the state. All members are static, and the only shared field is the immutable time
 * formatter.
 */
package com.calvato.gideon.mirroring;

import com.calvato.gcore.GFileItem;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Builds the plain-text report for a mirror operation. The report gives, for every planned file, the
 * master and replica values (size, mtime, and digest when present), the action chosen, and -- when a
 * {@link GMirrorRunState} is supplied -- the outcome (done / skipped+reason / running / cancelled / queued).
 */
public final class GMirrorReport {

	/**
	 * The private constructor prevents instances, so the class is used only through its static
	 * methods.
	 */
	private GMirrorReport() {}

	/**
	 * The pattern is 24-hour time with seconds and no zone; entryDesc applies the system default
	 * zone before formatting.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


	public static String build(final GMirrorSpec spec, final GMirrorPlan plan) {

		// A null state omits the outcome column from both the header and the rows.
		return build(spec, plan, null);
		}

	public static String build(final GMirrorSpec spec, final GMirrorPlan plan, final GMirrorRunState state) {

		final StringBuilder sb = new StringBuilder();
		sb.append("RelaySFTP Mirror Report\n")
				.append("=======================\n\n");

		if (spec != null) {

			// Any direction other than UPLOAD, including null, is printed as DOWNLOAD.
			final boolean up = (spec.direction == GMirrorSpec.Direction.UPLOAD);

			sb.append("Direction:         ").append(up ? "UPLOAD (local → remote)" : "DOWNLOAD (remote → local)").append('\n');
			sb.append("Master (source):   ").append(rootDesc(spec.masterRoot)).append('\n');
			sb.append("Replica (dest):    ").append(rootDesc(spec.replicaRoot)).append('\n');
			// A null detector prints "?" instead of failing.
			sb.append("Detector:          ").append((spec.detector != null) ? spec.detector.name() : "?").append('\n');
			sb.append("Clock offset:      ").append(spec.clockOffsetMillis).append(" ms").append(spec.clockOffsetAuto ? " (auto — subtracted from master mtime)" : " (manual)").append('\n');
			sb.append("Delete extras:     ").append(spec.deleteExtras).append('\n');
			// A null duration means no age limit, so it prints "all files".
			sb.append("Modified within:   ").append((spec.modifiedWithin != null) ? spec.modifiedWithin.toString() : "all files").append('\n');
			sb.append("Transfer filters:  ").append(spec.applyTransferFilters).append('\n');
			sb.append("Follow symlinks:   ").append(spec.followSymlinks).append("\n\n");
			}

		if (plan != null) {

			// The copy figure adds the NEW and CHANGED reasons, while the delete figure counts the
			// DELETE and RMDIR types.
			final int copy = plan.count(GMirrorAction.Reason.NEW) + plan.count(GMirrorAction.Reason.CHANGED);
			sb.append("Summary: ").append(copy).append(" to copy, ").append(plan.deleteCount()).append(" to delete, ").append(plan.count(GMirrorAction.Reason.EQUAL)).append(" unchanged")
					.append("  (replica had ").append(plan.replicaEntryCount()).append(" items, ").append(plan.filteredCount()).append(" filtered)\n\n");
			sb.append("Per-file detail — the values the engine compared on each side (size, mtime, digest as available):\n");
			// The outcome column is added only when a state is present, which keeps the header
			// aligned with the rows built below.
			sb.append("action/reason | path | master | replica | bytes").append((state != null) ? " | outcome" : "").append('\n');
			sb.append("--------------------------------------------------------------------------------\n");

			for (final GMirrorAction action : plan.actions()) {

				sb.append(action.type).append('/').append(action.reason)
						.append(" | ").append(action.relPath)
						.append(" | master: ").append(entryDesc(action.master))
						.append(" | replica: ").append(entryDesc(action.replica))
						.append((action.bytes > 0L) ? " | " + action.bytes + "b" : "");

				if (state != null)
					sb.append(" | ").append(outcome(state, action));

				sb.append('\n');
				}
			}

		return sb.toString();
		}

	private static String outcome(final GMirrorRunState state, final GMirrorAction action) {

		// indexOf compares by identity, so only action objects from the plan that built the state
		// can match. SKIP actions, which the state drops, therefore report "not run".
		final int i = state.indexOf(action);

		if (i < 0)
			return "not run";

		// QUEUED, and any status not listed, falls to the default branch and reads "queued".
		switch (state.status(i)) {

			case DONE:      return "done";
			case SKIPPED:   return "skipped · " + state.reason(i);
			case RUNNING:   return "running";
			case CANCELLED: return "cancelled";
			default:        return "queued";
			}
		}

	private static String rootDesc(final GFileItem root) {

		// A null root prints "?".
		return (root != null) ? root.getCompletePath() : "?";
		}

	private static String entryDesc(final GMirrorEntry entry) {

		// A null entry prints a dash in place of size and time.
		if (entry == null)
			return "—";

		final StringBuilder sb = new StringBuilder().append(entry.size).append("b");

		// An mtime of 0 is treated as unknown and left out.
		if (entry.mtimeMillis != 0L)
			sb.append(" @ ").append(Instant.ofEpochMilli(entry.mtimeMillis).atZone(ZoneId.systemDefault()).format(TIME));

		// The digest is shown only when it is non-null and non-empty.
		if (entry.digest != null && !entry.digest.isEmpty())
			sb.append(" [").append(entry.digest).append(']');

		return sb.toString();
		}
	}
