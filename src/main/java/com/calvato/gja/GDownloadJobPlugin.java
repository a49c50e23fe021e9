/*
 * Downloads remote items into local files and folders. Every job is preprocessed into prerequisite
 * jobs. For each one, didAddPrerequisite maps the remote target to a local path under the "root"
 * property and rejects paths that resolve outside it. recursiveProcessJobDescription then creates
 * a local folder or a new file, avoiding existing names, and streams the download into it. The
 * open stream is kept in gdjStream so closeDataStream and cancellation cleanup can reach it.
 * forceCancellation asks the connection to stop the transfer. cleanupAfterCancellation closes the
 * stream and logs in again when the connection requires it.
 */
package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GLogMessage;
import com.calvato.gcore.GTemporaryFileItem;
import com.calvato.gideon.core.GLocalized;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GDownloadJobPlugin extends GRecursiveJobPlugin
{
	/**
	 * Output stream of the file being written; set just before a download starts and cleared by
	 * closeDataStream.
	 */
	private Object gdjStream = null;
	//--------------------------------------------------------------------------
	// GJobPlugin
	//--------------------------------------------------------------------------
	public GDownloadJobPlugin(GJobStatus js)
	{
		super(js);
	}

	//--------------------------------------------------------------------------
	// Public : GDownloadJobPlugin
	//--------------------------------------------------------------------------
	public void setOurDataStream(Object dStream)
	{
		gdjStream = dStream;
	}

	public Object getOurDataStream()
	{
		return gdjStream;
	}

	@Override protected void closeDataStream()
	{
		Object s = getOurDataStream();

		// A null or non-Closeable value is only cleared, and errors on close are ignored.
		if (s instanceof Closeable)
		{
			try { ((Closeable)s).close(); } catch (IOException ioe) { }
		}

		setOurDataStream(null);
	}

	@Override public boolean requiresPreprocessing(GJobDescription d)
	{
		return true;
	}

	@Override public boolean needsRootPropertyGenerated()
	{
		return true;
	}

	public String getSeparator(GJobDescription d)
	{
		String sepItem = null;

		// Download jobs use the local platform separator, upload jobs use "/", and any other job
		// gets null.
		if (d.isDownloadJob())
		{
			if (GLocalized.onWindows)
				sepItem = "\\";
			else
				sepItem = "/";
		}
		else
		if (d.isUploadJob())
		{
			sepItem = "/";
		}

		return sepItem;
	}

	//--------------------------------------------------------------------------
	// This method builds the local source file item for each prerequisite from
	// the target's position relative to the root
	//--------------------------------------------------------------------------
	@Override public void didAddPrerequisite(GJobDescription parentJD, GJobDescription newJD) throws GConnectionException
	{
		GFileItem nFileItem = null;
		String sourceFilePath = null;
		boolean underRoot = false;
		String rootLocalPath = (String)getProperty("root");
		String sepItem = this.getSeparator(newJD);
		GFileItem targetFileItem = newJD.getTargetFile();
		GFileItem rootFileItem = parentJD.getTargetFile();
		GFileItem sourceFileItem = parentJD.getSourceFile();

		// The cases are tried in order: a temporary source, a source that is a file, the root
		// itself, a direct child of the root, and any deeper descendant.
		if ((sourceFileItem != null) && (sourceFileItem instanceof GTemporaryFileItem))
		{
			sourceFilePath = sourceFileItem.getCompletePath();
		}
		else
		if ((sourceFileItem != null) && sourceFileItem.getIsFile())
		{
			sourceFilePath = sourceFileItem.getCompletePath();
		}
		else
		if (targetFileItem.equals(rootFileItem))
		{
			sourceFilePath = rootLocalPath;
		}
		else
		if (rootFileItem.isParentOf(targetFileItem))
		{
			// For example, root "/home/u/dl" with separator "/" and target "a.txt" gives
			// "/home/u/dl/a.txt".
			sourceFilePath = (rootLocalPath + sepItem + targetFileItem.getName());
			underRoot = true;
		}
		else
		{
			StringBuilder path = new StringBuilder();
			underRoot = true;

			//--------------------------------------------------------------------------
			// Walk up from the target's parent to the root, building the path
			// relative to the local root directory.
			//--------------------------------------------------------------------------
			GFileItem pFI = targetFileItem.getParentFileItem();

			if (pFI == null) System.out.println("\tParent File Item is null");
			
			// Target /r/x/y/f under root /r: the path grows "/y", then "/x/y", and the walk stops
			// at /r; appending "/f" gives root + "/x/y/f".
			while (!rootFileItem.equals(pFI))
			{
				path.insert(0, sepItem + pFI.getName());

				pFI = pFI.getParentFileItem();
			}

			path.append(sepItem + targetFileItem.getName());

			sourceFilePath = (rootLocalPath + path.toString());
		}

		// Only paths built from item names are checked, and only when a root is set; a name whose
		// ".." segments resolve outside the root is rejected and no source file is set.
		if (underRoot && (rootLocalPath != null) && !rootLocalPath.isEmpty() && !isInsideRoot(rootLocalPath, sourceFilePath))
		{
			signalError("GDownloadJobPlugin : Local path is outside the download folder : " + sourceFilePath);
			return;
		}

		nFileItem = new GFileItem(
			targetFileItem.getName(),
			sourceFilePath,
			parentJD.getConnectionToUse());

		// Copying the file type keeps the directory/file distinction that
		// recursiveProcessJobDescription tests with getIsDir.
		nFileItem.setFileType(targetFileItem.getFileType());

		newJD.setSourceFile(nFileItem);
	}

	private static boolean isInsideRoot(String rootPath, String path)
	{
		try
		{
			String base = new File(rootPath).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : (base + File.separator);

			// Canonical paths resolve ".." segments and symbolic links. The trailing separator on
			// the prefix stops "/dl2" from matching root "/dl".
			return p.equals(base) || p.startsWith(prefix);
		}
		catch (IOException ioe)
		{
			// If either path cannot be resolved, it is treated as outside the root.
			return false;
		}
	}

	@Override public boolean recursiveProcessJobDescription(GJobDescription d, GConnection c, GFileItem tFI) throws GConnectionException
	{
		FileOutputStream fOutputStream = null;
		File srcFile = null;

		GFileItem sFI = d.getSourceFile();

		super.filter(d, tFI);

		// filter may mark the job skipped; a skipped job is reported as done without any transfer.
		if (d.getJobStatus().getState() == GJobStatus.STATE_SKIPPED) return true;

		System.out.println("Target File Item : " + tFI.getName());

		if (sFI == null)
		{
			signalError("Source file item was null");
			return true;
		}

		if (sFI.getIsDir())
		{
			// create directory
			System.out.println("Creating folder ( " + tFI.getName() + " ) : " + sFI.getCompletePath());
			File f = new File(sFI.getCompletePath());
			// mkdir creates only the last path element and does nothing if the folder already
			// exists.
			if (!f.exists()) f.mkdir();

			return true;
		}

		System.out.println("Downloading : " + tFI.getCompletePath());
		System.out.println("to : " + sFI.getCompletePath());

		//--------------------------------------------------------------------------
		// Handle collisions with an existing local file by inserting " (n)" before
		// the extension, counting up until the name is free
		//--------------------------------------------------------------------------
		srcFile = new File(sFI.getCompletePath());

		if (srcFile.exists())
		{
			// split filename into name and extension
			String basePath = sFI.getCompletePath();
			int dotIndex = basePath.lastIndexOf('.');
			int sepIndex = Math.max(basePath.lastIndexOf('/'), basePath.lastIndexOf('\\'));

			String nameWithoutExt;
			String ext;

			// The dot must come after the last separator plus one: "report.pdf" splits as "report"
			// + ".pdf", while ".gitignore" and "v1.2/readme" are treated as having no extension.
			if (dotIndex > sepIndex + 1)
			{
				// has a real extension
				nameWithoutExt = basePath.substring(0, dotIndex);
				ext = basePath.substring(dotIndex);
			}
			else
			{
				// no extension (including hidden dotfiles like .gitignore)
				nameWithoutExt = basePath;
				ext = "";
			}

			// Start the counter at 1
			int counter = 1;

			// Tries " (1)", " (2)" and so on until a free name is found, for example "/dl/report
			// (1).pdf".
			while (srcFile.exists())
			{
				srcFile = new File(nameWithoutExt + " (" + counter++ + ")" + ext);
			}

			// Update the file items with the new names.
			sFI = new GFileItem(srcFile.getName(), srcFile.getAbsolutePath(), d.getConnectionToUse());
			// The file type comes from the description's original source item, before it is
			// replaced below.
			sFI.setFileType(d.getSourceFile().getFileType());

			d.setSourceFile(sFI);
		}

		try
		{
			// createNewFile returns false if the file already exists, for example when it appeared
			// after the name check.
			if (!srcFile.createNewFile())
			{
				this.signalError("GDownloadJobPlugin : Could not create file :" + sFI.getCompletePath());
				return true;
			}
		}
		catch (IOException ioe)
		{
			signalError("GDownloadJobPlugin :" + ioe.toString());
			return true;
		}

		try
		{
			fOutputStream = new FileOutputStream(srcFile);
		}
		catch (FileNotFoundException fnfe)
		{
			signalError("GDownloadJobPlugin :" + fnfe.toString());
			return true;
		}

		// Stored before the download so cancellation cleanup can close it.
		this.setOurDataStream(fOutputStream);

		//--------------------------------------------------------------------------
		// Check to see if we are to change transfer modes; if so we will call a
		// "prepareToTransferFile" which puts the connection in the appropriate state
		// so the download that follows will use the requested mode :  BINARY/ASCII etc
		//--------------------------------------------------------------------------
		Integer tMode = (Integer)this.getProperty("TRANSFERMODE_JOB_PROP");
		// Without a transfer mode property, flag 0 is passed.
		int flag = ((tMode == null) ? 0 : (int)tMode);

		c.prepareToTransferFile(tFI, flag);

		try
		{
			c.download(tFI.getCompletePath(), fOutputStream, srcFile, this);
		}
		catch (GConnectionException ace)
		{
			// Skip the file on a connection error and continue
			c.getLog().logMessage(new GLogMessage(5, "Skipping " + tFI.getName() + ": " + ace.getMessage()));

			// On a connection error the file is skipped: the stream is closed, the empty local
			// file is deleted, and the job is marked skipped while true is returned.
			try { fOutputStream.close(); } catch (IOException ioe) {}

			// remove the empty local file we created
			srcFile.delete();

			d.getJobStatus().setState(GJobStatus.STATE_SKIPPED);
		}

		return true;
	}

	@Override public void jobCompleted(GJobDescription d)
	{
	}

	@Override public boolean needsForceCancel()
	{
		return true;
	}

	@Override public void forceCancellation()
	{
		GConnection c = this.getJobConnection();

		// Ask the connection to cancel the running transfer
		c.cancelTransfer();
	}

	@Override public void cleanupAfterCancellation()
	{
		// The cast assumes gdjStream holds a FileOutputStream, which is the only type this class
		// stores there; the field is left set after closing.
		FileOutputStream stream  = (FileOutputStream)this.getOurDataStream();

		if (stream != null)
		{
			try { stream.close(); } catch (IOException ioe) { }
		}

		// Errors from logging in again are ignored.
		if (this.getJobConnection().requiresLoginAfterCancellation())
		{
			try { this.getJobConnection().login(); } catch (GConnectionException ace) { }
		}
	}
}
