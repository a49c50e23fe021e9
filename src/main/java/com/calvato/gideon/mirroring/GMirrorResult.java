/*
 * Immutable summary of a finished mirror run: copy and delete counts, bytes copied, elapsed
 * milliseconds, the number of skipped items and their per-item reasons. The five-argument
 * constructor delegates with an empty skip list. The skipped count is stored separately from the
 * list and is not checked against its size.
 */
package com.calvato.gideon.mirroring;

import java.util.List;

public final class GMirrorResult {

	public final int copies;
	public final int deletes;
	public final long bytesCopied;
	public final long elapsedMs;
	/** Number of items the run couldn't apply. */
	public final int skipped;
	/** Per-item reasons the run couldn't apply items. */
	public final List<GMirrorSkip> skips;

	public GMirrorResult(final int copies, final int deletes, final long bytesCopied, final long elapsedMs, final int skipped) {

		this(copies, deletes, bytesCopied, elapsedMs, skipped, List.of());
		}

	public GMirrorResult(final int copies, final int deletes, final long bytesCopied, final long elapsedMs, final int skipped, final List<GMirrorSkip> skips) {

		this.copies = copies;
		this.deletes = deletes;
		this.bytesCopied = bytesCopied;
		this.elapsedMs = elapsedMs;
		this.skipped = skipped;
		// List.copyOf stores an unmodifiable copy and throws NullPointerException if the list or
		// any element is null.
		this.skips = List.copyOf(skips);
		}

	@Override
	public String toString() {

		// The text shows only the skipped count, not the individual skip entries.
		return "GMirrorResult[copies=" + this.copies + " deletes=" + this.deletes + " bytes=" + this.bytesCopied + " ms=" + this.elapsedMs + " skipped=" + this.skipped + "]";
		}
	}
