package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GPermissions;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads a local file or folder tree. The job's target is the local item, its source the remote
 * folder it goes into (or, for a single file, the remote file itself).
 */
public class GUploadJobPlugin extends GRecursiveJobPlugin
{
	/** The open local input stream, kept so cancellation can close it. */
	private Closeable gujStream = null;

	public GUploadJobPlugin(GJobStatus js)
	{
		super(js);
	}

	@Override protected void closeDataStream()
	{
		Closeable s = gujStream;

		if (s != null)
		{
			try { s.close(); } catch (IOException ioe) { }
		}

		gujStream = null;
	}

	@Override public boolean requiresPreprocessing(GJobDescription d)
	{
		return true;
	}

	@Override public boolean needsRootPropertyGenerated()
	{
		return true;
	}

	//--------------------------------------------------------------------------
	// Builds the remote item for each prerequisite: the source file itself when
	// the job uploads onto a file, else the root plus the path below the local root
	//--------------------------------------------------------------------------
	@Override public void didAddPrerequisite(GJobDescription parentJD, GJobDescription newJD) throws GConnectionException
	{
		String remotePath = null;
		String rootRemotePath = (String)getProperty("root");
		GFileItem targetFileItem = newJD.getTargetFile();
		GFileItem rootFileItem = parentJD.getTargetFile();
		GFileItem sourceFileItem = parentJD.getSourceFile();

		if ((sourceFileItem != null) && sourceFileItem.getIsFile())
		{
			remotePath = sourceFileItem.getCompletePath();
		}
		else
		if (targetFileItem.equals(rootFileItem))
		{
			remotePath = rootRemotePath;
		}
		else
		{
			StringBuilder path = new StringBuilder("/" + targetFileItem.getName());
			GFileItem pFI = targetFileItem.getParentFileItem();

			while ((pFI != null) && !rootFileItem.equals(pFI))
			{
				path.insert(0, "/" + pFI.getName());
				pFI = pFI.getParentFileItem();
			}

			remotePath = rootRemotePath + path;
		}

		GFileItem nFileItem = new GFileItem(targetFileItem.getName(), remotePath, parentJD.getConnectionToUse());
		nFileItem.setFileType(targetFileItem.getFileType());
		newJD.setSourceFile(nFileItem);
	}

	@Override public boolean recursiveProcessJobDescription(GJobDescription d, GConnection c, GFileItem tFI) throws GConnectionException
	{
		super.filter(d, tFI);

		if (d.getJobStatus().getState() == GJobStatus.STATE_SKIPPED)
			return true;

		GFileItem sFI = d.getSourceFile();

		if (sFI == null)
		{
			signalError("Source file item was null");
			return true;
		}

		if (tFI.getIsDir())
		{
			// A folder that already exists is reused as is.
			if (c.exists(sFI) == null)
				c.makeFolderAtPath(sFI.getCompletePath());
		}
		else
		{
			GFileItem existing = c.exists(sFI);

			if ((existing != null) && !handleCollision(existing, d))
				return true;

			Integer tMode = (Integer)this.getProperty("TRANSFERMODE_JOB_PROP");
			c.prepareToTransferFile(tFI, (tMode == null) ? 0 : (int)tMode);

			File localFile = new File(tFI.getCompletePath());

			try (FileInputStream in = new FileInputStream(localFile))
			{
				gujStream = in;
				c.upload(sFI.getCompletePath(), in, localFile, this);
			}
			catch (IOException ioe)
			{
				throw new GConnectionException("Upload failed: " + localFile + " : " + ioe.getMessage(), 5);
			}
			finally
			{
				gujStream = null;
			}
		}

		GPermissions perms = (GPermissions)this.getProperty("PERMISSIONS_JOB_PROP");

		if (perms != null)
			c.chmod(sFI, perms);

		return true;
	}

	@Override public boolean needsForceCancel()
	{
		return true;
	}

	@Override public void forceCancellation()
	{
		this.getJobConnection().cancelTransfer();
	}

	@Override public void cleanupAfterCancellation()
	{
		closeDataStream();

		if (this.getJobConnection().requiresLoginAfterCancellation())
		{
			try { this.getJobConnection().login(); } catch (GConnectionException ace) { }
		}
	}
}
