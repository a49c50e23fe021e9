/*
 * Holds the ordered list of planned mirror actions together with the replica's prior entry count,
 * and derives every summary figure by scanning that list each time it is asked for. The action
 * list is exposed through a read-only view set at construction. The filtered count is a plain
 * mutable field that is filled in after the plan is built. Counts by type or reason, the delete
 * total, copy bytes and the blast-radius ratio each come from a linear pass over the same list.
 */
package com.calvato.gideon.mirroring;

import java.util.Collections;
import java.util.List;

public final class GMirrorPlan {

	private final List<GMirrorAction> actions;
	private final int replicaEntryCount;
	/**
	 * Not set by the constructor, so it stays 0 until setFilteredCount is called.
	 */
	private int filteredCount;

	public GMirrorPlan(final List<GMirrorAction> actions, final int replicaEntryCount) {

		// The view is not a copy, so later changes to the caller's list still show through it.
		this.actions = Collections.unmodifiableList(actions);
		this.replicaEntryCount = replicaEntryCount;
		}

	public List<GMirrorAction> actions() { return this.actions; }

	public int replicaEntryCount() { return this.replicaEntryCount; }

	public int filteredCount() { return this.filteredCount; }

	public void setFilteredCount(final int count) { this.filteredCount = count; }

	public int deleteCount() {

		// File deletes and directory removals both count; for example, 3 DELETE and 1 RMDIR give
		// 4.
		return count(GMirrorAction.Type.DELETE) + count(GMirrorAction.Type.RMDIR);
		}

	/**
	 * Fraction of the prior replica that this plan would remove, or 0 when the replica was empty.
	 */
	public double blastRadiusFraction() {

		// For example, 4 deletes against 10 replica entries give 0.4. The zero check returns 0
		// instead of the NaN or Infinity that a zero divisor would produce.
		return (this.replicaEntryCount == 0) ? 0.0 : (double) deleteCount() / (double) this.replicaEntryCount;
		}

	public boolean isEmpty() {

		// A plan is empty when every action is SKIP, so an empty action list is also empty.
		for (final GMirrorAction action : this.actions)
			if (action.type != GMirrorAction.Type.SKIP)

				return false;

		return true;
		}

	public int count(final GMirrorAction.Reason reason) {

		int n = 0;

		for (final GMirrorAction action : this.actions)
			if (action.reason == reason)
				++n;

		return n;
		}

	public int count(final GMirrorAction.Type type) {

		int n = 0;

		for (final GMirrorAction action : this.actions)
			if (action.type == type)
				++n;

		return n;
		}

	public long copyBytes() {

		long bytes = 0L;

		// Only COPY actions add their bytes; bytes on other action types are ignored.
		for (final GMirrorAction action : this.actions)
			if (action.type == GMirrorAction.Type.COPY)
				bytes += action.bytes;

		return bytes;
		}

	@Override
	public String toString() {

		// Counts here are grouped by reason, not by type, and each count is a separate pass over
		// the list.
		return "GMirrorPlan[new=" + count(GMirrorAction.Reason.NEW) + " changed=" + count(GMirrorAction.Reason.CHANGED) + " extra=" + count(GMirrorAction.Reason.EXTRA) + " equal=" + count(GMirrorAction.Reason.EQUAL) + " copyBytes=" + copyBytes() + "]";
		}
	}
