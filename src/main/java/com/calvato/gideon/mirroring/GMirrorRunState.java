package com.calvato.gideon.mirroring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The record of one mirror run, built from a {@link GMirrorPlan} with the SKIP rows dropped. Each row's status,
 * bytes done and skip reason are updated as the run goes.
 *
 * <p>Each slot is a fixed, independent atomic cell -- action {@code i} lives at slot {@code i} -- so rows can be
 * updated from many threads without a lock.</p>
 */
public final class GMirrorRunState {

	/** Where a planned item stands in this run. QUEUED and RUNNING are the only non-terminal states. */
	public enum Status { QUEUED, RUNNING, DONE, SKIPPED, CANCELLED }

	private final List<GMirrorAction> actions;
	private final AtomicReferenceArray<Status> status;
	private final AtomicLongArray bytesDone;
	private final AtomicReferenceArray<String> reason;
	private final int totalActions;
	private final long totalBytes;
	private final int maxInFlight;
	/**
	 * Taken when the state is built, not when the first item starts.
	 */
	private final long startMillis = System.currentTimeMillis();
	private final AtomicInteger doneCount = new AtomicInteger();
	private final AtomicInteger skippedCount = new AtomicInteger();

	/** Builds the run-state from a plan, dropping SKIP rows. {@code maxInFlight} is clamped to at least 1. */
	public GMirrorRunState(final GMirrorPlan plan, final int maxInFlight) {

		// Dropping SKIP rows means slot numbers here differ from positions in the plan; map
		// between them with indexOf.
		final List<GMirrorAction> rows = new ArrayList<>();
		long bytes = 0L;

		for (final GMirrorAction action : plan.actions()) {

			if (action.type == GMirrorAction.Type.SKIP)
				continue;

			rows.add(action);

			// Only COPY rows add to totalBytes; deletes contribute nothing.
			if (action.type == GMirrorAction.Type.COPY)
				bytes += action.bytes;
			}

		this.actions = Collections.unmodifiableList(rows);
		this.totalActions = rows.size();
		this.totalBytes = bytes;
		// Example: 0 or -3 both become 1.
		this.maxInFlight = Math.max(1, maxInFlight);
		this.status = new AtomicReferenceArray<>(this.totalActions);
		this.bytesDone = new AtomicLongArray(this.totalActions);
		this.reason = new AtomicReferenceArray<>(this.totalActions);

		// Slots would otherwise start as null, which no Status check matches.
		for (int i = 0; i < this.totalActions; ++i)
			this.status.set(i, Status.QUEUED);
		}

	public int size() { return this.totalActions; }

	public GMirrorAction action(final int i) { return this.actions.get(i); }

	public List<GMirrorAction> actions() { return this.actions; }

	public long totalBytes() { return this.totalBytes; }

	public int maxInFlight() { return this.maxInFlight; }

	public long startMillis() { return this.startMillis; }

	/** Index of {@code action} in this run, or -1 if there isn't one. Compared by identity. */
	public int indexOf(final GMirrorAction action) {

		// This is a linear scan; calling it once per plan row, as the report does, costs time
		// quadratic in the run size.
		for (int i = 0; i < this.totalActions; ++i)
			if (this.actions.get(i) == action)
				return i;

		return -1;
		}

	public Status status(final int i) { return this.status.get(i); }

	public long bytesDone(final int i) { return this.bytesDone.get(i); }

	public String reason(final int i) { return this.reason.get(i); }

	/** Marks slot {@code i} as in-flight. */
	public void markRunning(final int i) {

		this.status.set(i, Status.RUNNING);
		}

	/** Sets the live byte counter for slot {@code i}. */
	public void setBytes(final int i, final long bytes) {

		this.bytesDone.set(i, bytes);
		}

	/** Marks slot {@code i} complete; a COPY slot's byte counter is set to its full size. */
	public void markDone(final int i) {

		final GMirrorAction action = this.actions.get(i);

		if (action.type == GMirrorAction.Type.COPY)
			this.bytesDone.set(i, action.bytes);

		// getAndSet counts only the first move into DONE, even when two threads race or markDone
		// is repeated.
		if (this.status.getAndSet(i, Status.DONE) != Status.DONE)
			this.doneCount.incrementAndGet();
		}

	/** Marks slot {@code i} skipped with a human-readable reason. */
	public void markSkipped(final int i, final String why) {

		// The reason is stored before the status, so a thread that reads SKIPPED also sees its
		// reason.
		this.reason.set(i, why);

		// The counter rises only on the first move into SKIPPED.
		if (this.status.getAndSet(i, Status.SKIPPED) != Status.SKIPPED)
			this.skippedCount.incrementAndGet();
		}

	/** Cancel sweep: anything still QUEUED or RUNNING becomes CANCELLED. */
	public void markRemainingCancelled() {

		// DONE and SKIPPED slots keep their outcome. Cancelled slots change neither counter.
		for (int i = 0; i < this.totalActions; ++i) {

			Status s = this.status.get(i);

			while ((s == Status.QUEUED || s == Status.RUNNING)
					&& !this.status.compareAndSet(i, s, Status.CANCELLED))
				s = this.status.get(i);
			}
		}

	/** How many slots have reached DONE so far. */
	public int doneCount() { return this.doneCount.get(); }

	/** How many slots have been skipped so far. */
	public int skippedCount() { return this.skippedCount.get(); }

	/**
	 * Bytes counted so far: the counters of DONE and RUNNING slots only, so other slots never add to the total.
	 */
	public long bytesSoFar() {

		long total = 0L;

		for (int i = 0; i < this.totalActions; ++i) {

			final Status s = this.status.get(i);

			// A RUNNING slot that later turns SKIPPED or CANCELLED drops out, so this total can go
			// down between calls.
			if (s == Status.DONE || s == Status.RUNNING)
				total += this.bytesDone.get(i);
			}

		return total;
		}

	/**
	 * Index of the lowest-indexed RUNNING slot, or -1 if nothing is running.
	 */
	public int firstRunning() {

		for (int i = 0; i < this.totalActions; ++i)
			if (this.status.get(i) == Status.RUNNING)
				return i;

		return -1;
		}

	/** The run's skipped items with their reasons, in plan order. */
	public List<GMirrorSkip> skips() {

		final List<GMirrorSkip> out = new ArrayList<>();

		// Only SKIPPED slots are listed, each with the reason stored for it.
		for (int i = 0; i < this.totalActions; ++i)
			if (this.status.get(i) == Status.SKIPPED) {

				final GMirrorAction action = this.actions.get(i);
				out.add(new GMirrorSkip(action.relPath, action.type, reason.get(i)));
				}

		return out;
		}
	}
