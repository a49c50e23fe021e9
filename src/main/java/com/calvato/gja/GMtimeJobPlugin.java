package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;

// Fetches a single remote file's modification time and stores it in the
// MTIME_RESULT_JOB_PROP property; -1 when the job has no target file.
public final class GMtimeJobPlugin extends GJobPlugin
{
  public GMtimeJobPlugin(GJobStatus theJobStatus)
  {
    super(theJobStatus);
  }

  @Override
  public void processJobDescription(GJobDescription theJobDescription, GConnection theConnection) throws GConnectionException
  {
    // Base processing runs before the lookup.
    super.processJobDescription(theJobDescription, theConnection);

    GFileItem targetFileItem = theJobDescription.getTargetFile();
    long mtimeMillis = (targetFileItem == null) ? -1L : theConnection.getRemoteMtime(targetFileItem.getCompletePath());
    // Always written, even with no target, as a boxed Long. Readers must cast the property to
    // Long.
    theJobDescription.addProperty("MTIME_RESULT_JOB_PROP", Long.valueOf(mtimeMillis));
  }
}

/**** End GMtimeJobPlugin ****/
