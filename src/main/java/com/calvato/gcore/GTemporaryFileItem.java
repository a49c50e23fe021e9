package com.calvato.gcore;

import com.calvato.gideon.core.GLocalized;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A GFileItem with a temporary filename.
 */
public class GTemporaryFileItem extends GFileItem
{
    private static final AtomicLong sequence = new AtomicLong();

    /**
     * Creates a new instance of GTemporaryFileItem using the specified extension
     */
    public GTemporaryFileItem(String ext)
    {
        // TEMP_FILE_PATH is concatenated directly, so it must end with a separator. A null ext
        // leaves the name without a dot.
        super(new File(new String(GLocalized.TEMP_FILE_PATH + System.currentTimeMillis() + "_" + sequence.incrementAndGet() + ((ext != null) ? "." + ext : ""))));
    }

    /**
     * Creates a new instance of GTemporaryFileItem with no extension
     */
    public GTemporaryFileItem()
    {
        super(new File(new String(GLocalized.TEMP_FILE_PATH + System.currentTimeMillis())));
    }

    /**
     * Delete the underlying file
     */
    public void delete()
    {
        // The result of File.delete() is ignored, so a missing file is a silent no-op.
        getOriginalFile().delete();
    }
}
