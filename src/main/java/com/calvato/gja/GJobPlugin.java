package com.calvato.gja;

import com.calvato.gcore.GAppShutdown;
import com.calvato.gcore.GAuditLog;
import com.calvato.gcore.GBookmark;
import com.calvato.gcore.GConnection;
import com.calvato.gcore.GConnectionException;
import com.calvato.gcore.GFileItem;
import com.calvato.gcore.GLogMessage;
import com.calvato.gcore.GTransferProgressListener;
import com.calvato.gideon.core.GLocalized;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.SwingUtilities;

// ***********************************************************************************************************************
/**
<b>GJobPlugin.java</b> - objects that descend
from this class are the meat and potatoes
of GDownloader.  These plugins work on a 
single GJobDescription object and execute
whatever code is necessary to handle the given
job.  
<p>
This is the base class for all GDownloader job
plugins.  This class provides a run() method to be
called in a separate thread and provide all of the 
elements necessary to perform actions on the data stored
in the wrapped GJobDescription object.  This class is
agnostic to any particular job type, and is used as a
base class for each job type that might be performed.
The signalXXX() functions of this class communicate job
results with the user through the GJobStatus and its executer.
<p>
Job plugins are used by downloader threads only and do
not function outside of the threading environment.
<p>
The job processing has two phases, preprocessing and
processing.  Preprocessing is a means to read the number
and size of the files involved in a transfer job.  This
information is passed back to the GJobStatus and ultimately
used to show progress to the user.
<p>
Concrete methods are provided for all job types.  Each of these 
methods is reserved for special cases.  More commonly, subclasses 
just override these methods.  Plugins also need to implement the 
following methods:
<p>
<ul>
	<li>processJobDescription() - this method does the actual work
	<li>jobCompleted() - perform miscellaneous work necessary on job completion
	<li>requiresPreprocessing() - returns true if the job needs to be preprocessed and false otherwise
	</li>
</ul>
<p>
The methods processDeeperItemsFirst(), needsForceCancel(), forceCancellation(),
cleanupAfterCancellation() and signalCollision() are overridable alone.  The word alone is emphasized
in this instance because other methods might need to be overridden before this functionality can
be expected to run cleanly.
*/
public class GJobPlugin implements Runnable, GTransferProgressListener {

	//**************** CLASS MEMBERS ****************
	private volatile Thread gjpThread					= null;
	/**
	 * Null until setProperties is called, and set back to null by signalCancellation and
	 * signalException.
	 */
	private HashMap gjpProperties						= null;
	private HashMap gjpUserInput						= null;
	private GJobStatus gjpJobStatus						= null;
	/**
	 * True only when this plugin built the connection; only then does this class log it out.
	 */
	private boolean gjpCreatedConnection				= false;
	private GConnection gjpConnection					= null;
	/**
	 * Volatile because the executer reads this message on the Swing event thread while the worker
	 * thread writes it.
	 */
	private volatile GJobUserMessage gjpLastUserMessage	= null;
	
	void setThread(Thread t) {
		this.gjpThread = t;
	}
	
	Thread getThread() {
		return this.gjpThread;
	}
	
	/**
	 * A null status is rejected here, so getJobStatus never returns null.
	 */
	public GJobPlugin(GJobStatus js) {
		if(js == null) 
			throw new NullPointerException("GJobPlugin : Attempted to add a null GJobStatus");
		this.gjpJobStatus = js;
	}
	
	/**
	So that GJobExecuter can get at a user message to 
	see if it should cancel or not
	*/
	public GJobUserMessage getJobUserMessage() {
		return this.gjpLastUserMessage;
	}
	
	/** Object used for job status reporting */
	public GJobStatus getJobStatus() {
		return this.gjpJobStatus;
	}

	/** Object that describes the job */
	public GJobDescription getJobDescription() {
		return this.gjpJobStatus.getJobDescription();
	}

	//***************************************************************************
	/** 
	Close any open data stream - implemented in subclass 
	*/
	protected void closeDataStream() {
	}

	/**
	This method is the "guts" of GJobPlugin object
	runs in its own thread and is the heart of all
	GDownloader activity.  Note, the order in which
	operations are done is crucial.
	<p>
	There are multiple phases for job completion:
	state 1 - job is preprocessing
	state 2 - job is running
	state 4 - job is done with error
	state 5 - job is waiting for the user
	state 6 - job is done with success
	state 7 - user cancellation
	*/
	@Override
	public void run() {
		GConnection preprocessingJobConnection = null;
		try {
			getJobStatus().recordStartTime();
			
			GJobDescription jd = getJobDescription();
			setProperties(jd.getProperties());
			
			/*
			Transfer jobs get a connection of their own; other jobs
			use the connection given in the job description.
			*/
			if(jd.isTransferJob()) {
				// A transfer job works on a connection of its own built from a new GBookmark. The
				// created flag makes the completion, cancellation and error paths log that
				// connection out; a connection taken from the job description is never logged out
				// in this class.
				GConnection myConnection = new GConnection(new GBookmark(jd.getConnectionToUse().getBookmark()));
				setJobConnection(myConnection);
				setCreatedConnection(true);
			}
			else {
				setJobConnection(jd.getConnectionToUse());
				setCreatedConnection(false);
			}
			
			if(!getJobConnection().getIsConnected()) {
				try {
					getJobConnection().login();
				}
				catch(GConnectionException e) {
					signalException(e);
					return;
				}
			}

			//check a folder list mode property and act appropriately
			Boolean cMode = (Boolean)jd.getProperty("GENERATE_ROOTS_PROP");
			GFileItem cwd = getJobConnection().getCurrentWorkingDirectory();
			// The path work runs only when GENERATE_ROOTS_PROP is present and true and the
			// connection has no working directory yet. A missing property leaves the connection as
			// it is.
			if(cMode != null)
			{
				if(cwd == null)
				{
					if(cMode == true)
						doPostLoginPathWork(jd, getJobConnection());
				}
			}
			
			//--------------------------------------------------------------------------------------------------------------------------------------------------------------------------
			/*
			Preprocessing
			
			Preprocessing runs in the preprocessing state (1) and
			changes the total files, total size, etc of the job.
			1.	For upload jobs - a temporary local connection is
				used to preprocess the job
			2.	For download jobs -
				the actual connection for the job is used
			*/
			if(requiresPreprocessing(jd)) {
				changeJobStatusState(GJobStatus.STATE_PREPARING);
				try {
					if(jd.isUploadJob()) { 											//The job description is an upload
						// Upload sources are local, so they are counted through a separate local
						// connection that is logged in here. Download jobs are counted on the job
						// connection itself.
						GBookmark lBM = new GBookmark("local", "/", null, null, 0, GBookmark.G_FILE_PROTOCOL);
						preprocessingJobConnection = new GConnection(new GBookmark(lBM));
						preprocessingJobConnection.login();
						doPostLoginPathWork(jd, preprocessingJobConnection);
					}
					else
						preprocessingJobConnection = getJobConnection();
					
					preProcessJobDescription(jd, preprocessingJobConnection);

					// Catch unreadable files before the processing starts
					if(jd.isDownloadJob() && jd.getHasPrerequisites()) {
						// Folders and items without permission data are let through. Offending
						// jobs are collected first and removed only after the loop, so no removal
						// shifts the indexes being walked.
						List<String> unreadable = new ArrayList<String>();
						List<GJobDescription> unreadablePrereqs = new ArrayList<GJobDescription>();
						for(int i=0; i<jd.getPrerequisiteCount(); i++) {
							GJobDescription prereq = jd.getPrerequisite(i);
							GFileItem f = prereq.getTargetFile();
							if(f != null && !f.getIsDir() && f.getPermissions() != null) {
								// bit 1 - read permission
								if((f.getPermissions().getBitField() & 1) == 0) {
									unreadable.add(f.getCompletePath() + "  (" + f.getPermissions().getNumericValueAsString() + ")");
									unreadablePrereqs.add(prereq);
								}
							}
						}
						if(!unreadable.isEmpty()) {
							GJobUserMessage response = signalUnreadableFiles(unreadable);
							// Any answer other than cancellation is taken as Skip.
							if(response.isCancellation()) {
								signalCancellation();
								return;
							}
							// User chose Skip: remove unreadable items before processing
							for(GJobDescription r : unreadablePrereqs) {
								GFileItem f = r.getTargetFile();
								getJobConnection().getLog().logMessage(
									new GLogMessage(3, "Skipping unreadable: " + f.getCompletePath()));
								jd.removePrerequisite(r);
							}
						}
					}
				}
				catch(GConnectionException e) {
					signalException(e);
					return;
				}
			}
			/*
			End of preprocessing
			*/
			if(Thread.currentThread().isInterrupted()) {
				// Checked once between preprocessing and processing, so an interrupt during
				// preprocessing starts no transfers.
				signalCancellation();
				return;
			}

			/*
			During Preprocessing the connection may have timed
			out, so to be sure we are still connected, check the
			connection and re-connect if necessary
			*/
			if(getCreatedConnection()) {
				// Any exception from ping counts as a lost connection. Only connections this
				// plugin created are checked and logged in again.
				boolean alive = false;
				try { getJobConnection().ping(); alive = true; } catch(Exception ignored) {}
				if(!alive) {
					try {
						getJobConnection().getLog().logMessage(
							new GLogMessage(3, "Connection lost after preprocessing — reconnecting..."));
						getJobConnection().login();
					} catch(GConnectionException e) {
						signalException(e);
						return;
					}
				}
			}

			changeJobStatusState(GJobStatus.STATE_RUNNING);
			if(jd.getHasPrerequisites()) {
				
				// Prerequisites are stored in pre-order, with each folder ahead of everything
				// inside it, because processFolder adds a folder's job before it walks into that
				// folder. Walking the list backwards therefore handles the deepest items before
				// the folders that hold them.
				if(processDeeperItemsFirst()) {
					// This is the index of the last prerequisite; with a count of zero the loop
					// does not run.
					int pCount	= jd.getPrerequisiteCount();
					pCount--;
					for(int i=pCount; i>=0; i--) {
						GJobDescription childJD = jd.getPrerequisite(i);
						if(childJD == null) {
							signalError("Child was null");
							return;
						}
						
						if(Thread.currentThread().isInterrupted()) {
							signalCancellation();
							return;
						}
						getJobStatus().setActivePrerequisite(childJD);
						processJobDescription(childJD, getJobConnection());
						// Cancellation is seen only after the current child returns, so this check
						// does not stop a child that is already running.
						if(getJobStatus().isCancelled()){
							System.out.println("Catching user cancellation.");
							signalCancellation();
							return;
						}
						
					} //END OF for(int i=pCount; i>=0; i--)
					jobCompleted(jd);
				} //END OF if(processDeeperItemsFirst())
				else {
					int pCount	= jd.getPrerequisiteCount();
					for(int i=0; i<pCount; i++) {
						GJobDescription childJD = jd.getPrerequisite(i);
						if(childJD == null) {
							signalError("Child was null");
							return;
						}
						
						if(Thread.currentThread().isInterrupted()) {
							signalCancellation();
							return;
						}
						getJobStatus().setActivePrerequisite(childJD);
						processJobDescription(childJD, getJobConnection());
						if(getJobStatus().isCancelled()){
							System.out.println("Catching user cancellation.");
							signalCancellation();
							return;
						}
						
					} //END OF for(int i=0; i<pCount; i++)
					jobCompleted(jd);
				} //END OF ELSE							
			} //END OF if(jd.getHasPrerequisites())
			else {
				// With no prerequisites the job itself is processed, and no prerequisite is
				// reported as active.
				getJobStatus().setActivePrerequisite(null);
				processJobDescription(jd, getJobConnection());
				jobCompleted(jd);
			}
		}
		catch(GConnectionException e) {
			// Any exception raised while the thread is interrupted is reported as a cancellation
			// rather than an error.
			if(Thread.currentThread().isInterrupted()) {
				signalCancellation();
				return;
			}
			signalException(e);
			return;
		}
		catch(Exception e) {
			// A CancellationException counts as a user cancellation even when the interrupt flag
			// is clear.
			if(Thread.currentThread().isInterrupted() || e instanceof CancellationException) {
				signalCancellation();
				return;
			}
			e.printStackTrace();
			signalError(e.getMessage() != null ? e.getMessage() : e.toString());
			return;
		}
		finally {
			// Runs on every return from the try, including the early ones after an error or
			// cancellation. The logout and completion steps below run only when the try finishes
			// normally.
			this.closeDataStream();
			if(preprocessingJobConnection != null && preprocessingJobConnection != getJobConnection()) {
				try {
					if(preprocessingJobConnection.getIsConnected())
						preprocessingJobConnection.logout();
				}
				catch(GConnectionException e) {
				}
			}
		}

		// A failed logout turns a finished job into an error (state 4), and then no completion
		// time or success state is recorded.
		if(getCreatedConnection()) {
			try {
				getJobConnection().logout();
			}
			catch(GConnectionException e) {
				signalException(e);
				return;
			}
		}
		
		getJobStatus().recordCompletionTime();
		// State 6 must be set before the executer is queued. Unlike handOffToExecuter, invokeLater
		// returns at once, and any failure to queue the executer is ignored.
		changeJobStatusState(GJobStatus.STATE_COMPLETE);
		try {
			//executer's run() method actually handles all state logic with the job status state code passed in
			SwingUtilities.invokeLater(getJobStatus().getJobExecuter());
		}
		catch(Exception e) {
		}
	}

	//***************************************************************************
	/** 
	Used for debugging 
	*/
	private void enumerateJobDescriptions(GJobDescription jd) {
		GFileItem tf	= null;
		GFileItem sf	= null;
		System.out.println("Job Named : " + jd.getName());
		System.out.println("Code : " + jd.hashCode());
		if((tf = jd.getTargetFile()) != null) {
			System.out.println("Target File Name : " + tf.getName());
			System.out.println("Target File Path : " + tf.getCompletePath());
		}
		if((sf = jd.getSourceFile()) != null) {
			System.out.println("\t\tSource File Name : " + sf.getName());
			System.out.println("\t\tSource File Path : " + sf.getCompletePath());
		}
		else
			System.out.println("\t\tNo Source File");
		if(jd.getHasPrerequisites()) {
			int pc	= jd.getPrerequisiteCount();
			System.out.println("Job has prerequsites : " + pc + " total.");
			for(int i=0; i<pc; i++) {
				GJobDescription pjd = jd.getPrerequisite(i);
				System.out.println("\tJob Named : " + pjd.getName());
				System.out.println("\tObject ID : " + pjd.hashCode());
				if((tf = pjd.getTargetFile()) != null) {
					System.out.println("\t\tTarget File Name : " + tf.getName());
					System.out.println("\t\tTarget File Path : " + tf.getCompletePath());
				}
				if((sf = pjd.getSourceFile()) != null) {
					System.out.println("\t\tSource File Name : " + sf.getName());
					System.out.println("\t\tSource File Path : " + sf.getCompletePath());
				}
				else
					System.out.println("\t\tNo Source File");
			}
		}
		System.out.println("Done for Job Named : " + jd.getName());
	}
	
	//***************************************************************************	
	/**
	Return true if the job requires that folder items be 
	processed - and their folder children - before the
	folder is processed itself.  The default is false
	where folders are processed first and their children
	are processed after
	@return boolean
	*/
	public boolean processDeeperItemsFirst() {
		return false;
	}
	
	//***************************************************************************
	/**
	Return true if the job requires that a root property
	is generated.  Used for certain path creation issues
	on the local file system.
	@return boolean
	*/
	public boolean needsRootPropertyGenerated() {
		return false;
	}
	
	/**
	Change the job status state code to the given code.
	@param newJobState <code>int</code> - the new state code
	*/
	public void changeJobStatusState(int newJobState) {
		this.gjpJobStatus.setState(newJobState);
	}
	
	//***************************************************************************	
	/**
	Returns true if the job requires pre-processing e.g. setting the number of files,
	total file size and looking for collisions.
	@return boolean
	*/
	public boolean requiresPreprocessing(GJobDescription d) {
		return false;
	}
	
	//***************************************************************************
	/**
	This method could be called "understandJob()" - it's purpose
	is to inform GDownloader how many files and folders there are
	so that progress can be reported.
	<p>
	<ul>
		<li><code>d</code> - a {@link GJobDescription} <code>GJobDescription</code>
		object describing some "pre-processable" activity.
		<li><code>c</code> - a {@link GConnection} connection object established with
		a valid data path.
	</ul>
	*/
	public void preProcessJobDescription( GJobDescription d, GConnection c ) throws GConnectionException {
		GJobStatus	js					= null;
		GFileItem sourceFileItem		= null;
		GFileItem targetFileItem		= d.getTargetFile();
		String rootPath					= null;
		String targetPath				= null;
		if(targetFileItem == null) {
			throw new GConnectionException("Null target file", 2);
		}

		sourceFileItem = d.getSourceFile();
		System.out.println("Is Transfer Job : " + d.isTransferJob());
		/*
		This is a very fuzzy area of downloader.  On transfer jobs, if the source file
		is null, because the preprocessor doesnt know the common base folder of the
		prerequisite FileItems, it needs to be initialized as the working directory
		of the connection object
		*/
		if(sourceFileItem == null && d.isTransferJob()) {
			System.out.println("Source file item is becoming current working directory");
			sourceFileItem = c.getCurrentWorkingDirectory();
		}

		js = this.getJobStatus();

		// Worked example: a download folder source "/home/u" with target "docs", outside Windows,
		// gives the root path "/home/u/docs". A root source folder is joined without a separator,
		// and a source that is not a folder is used as the root path unchanged.
		if(this.needsRootPropertyGenerated()) {
			String sepItem = null;
			targetPath = sourceFileItem.getCompletePath();

			String targetFileName = targetFileItem.getName();

			if(d.isDownloadJob()) {
				if(GLocalized.onWindows)
					sepItem = "\\";
				else
					sepItem = "/";
			}
			else if(d.isUploadJob()) {
				sepItem = "/";
			}

			System.out.println("Target File Item : " + sourceFileItem.getCompletePath());
			if(sourceFileItem.getIsDir()) {
				System.out.println("Source File Item is folder");
				if(sourceFileItem.getIsRoot()) {
					System.out.println("Target File Item is root");
					rootPath = targetPath + targetFileName;
				}
				else {
					System.out.println("Target File Item is NOT root");
					rootPath = targetPath + sepItem + targetFileName;
				}
			}
			else
				rootPath = sourceFileItem.getCompletePath();

			this.addProperty("root", rootPath);

			System.out.println("Root Path is : " + rootPath);
		}

		// The target itself always becomes the first prerequisite, even when it is a single file,
		// so run() reaches it through the prerequisite loop after preprocessing.
		GJobDescription newJob	= new GJobDescription(d.getJobType(), c, null);
		newJob.setTargetFile(targetFileItem);
		d.addPrerequisite(newJob);
		this.didAddPrerequisite(d, newJob);
		// Files and links are not walked or counted here
		if(targetFileItem.getIsFile() || targetFileItem.getIsLink()) {
			return;
		}
		// Count the target folder itself
		js.incrementTotalFoldersBy(1);
		
		// time the preprocessing and report
		long listStartTime = System.currentTimeMillis();
		// Stays false if fastListRecursive throws, and the log line then reports "(standard)".
		boolean usedFastList = false;
		try {
			// Bulk listing first; processFolder lists anything that is still not listed
			usedFastList = c.fastListRecursive(targetFileItem);
		}
		catch(GConnectionException e) {
			// proceed with the standard walk - processFolder will list anything not already listed
		}
		this.processFolder(targetFileItem, d, d.getJobType(), c, js);

		// The elapsed time covers both the bulk listing and the folder walk.
		long totalElapsed = System.currentTimeMillis() - listStartTime;
		c.getLog().logMessage(new GLogMessage(3,
			"Preprocessing " + targetFileItem.getCompletePath() + " complete: "
			+ js.getTotalFileCount() + " files, "
			+ js.getTotalFolderCount() + " folders, "
			+ formatBytes(js.getTotalSize()) + " — "
			+ totalElapsed + "ms"
			+ (usedFastList ? " (warp)" : " (standard)")));
	}
	
	//***************************************************************************
	/** 
	Recursively adds a prerequisite job for every child of the folder
	and updates the file, folder and size totals.
	*/
	private void processFolder(GFileItem targetFileItem, GJobDescription pJD, int jType, GConnection c, GJobStatus js) throws GConnectionException {
		// Every job found in the tree is added flat to pJD, not nested under its folder. The
		// interrupt check runs once per child, so a cancellation is seen between children, not in
		// the middle of one.
		String cName			= null;
		if(targetFileItem == null)
			throw new GConnectionException("Null target file", 2);
		// A transfer leaves out a folder that a transfer filter matches, and everything in it.
		if(pJD.isTransferJob() && GTransferFilterManager.matchesFilter(targetFileItem))
			return;
		// Only call list() if the folder hasn't been listed yet — fastListRecursive may
		// have already populated children in bulk, making this call redundant
		if(!targetFileItem.hasBeenListed())
			c.list(targetFileItem);
		for(int i=0; i<targetFileItem.getChildCount(); i++) {
			if(Thread.currentThread().isInterrupted()) {
				return;
			}
			
			GFileItem currChild	= targetFileItem.getChild(i);
			if(currChild == null) {
				throw new GConnectionException("Received null child " + i, 2);
			}

			cName	= currChild.getName();
			// The "." and ".." entries are skipped; they would otherwise add duplicate jobs or
			// recurse into the parent folder.
			if((cName.compareTo("..") != 0) 
			   &&
			   (cName.compareTo(".") != 0)
			   ) {
				if(currChild.getIsDir()) {
					GJobDescription newJob	= new GJobDescription(jType, c, null);
					newJob.setTargetFile(currChild);
					// The folder's own job is added before its contents are walked, which gives
					// the pre-order that processDeeperItemsFirst relies on.
					pJD.addPrerequisite(newJob);
					this.didAddPrerequisite(pJD, newJob);
					this.processFolder(currChild, pJD, jType, c, js);
					// A folder is counted only after all of its contents have been walked and
					// counted.
					js.incrementTotalFoldersBy(1);
				}
				else {
					GJobDescription cJob	= new GJobDescription(jType, c, null);
					cJob.setTargetFile(currChild);
					pJD.addPrerequisite(cJob);
					this.didAddPrerequisite(pJD, cJob);
					js.incrementTotalFilesBy(1);
					js.incrementTotalSizeBy(currChild.getRawSize());
				}
			}
		}
	}
	
	//***************************************************************************
	/** 
	Part of the transfer listener interface 
	*/
	public void bytesTransferred(long count) {
		GJobStatus so	= this.getJobStatus();
		if(so == null) {
			signalError("Status Object was null in bytesTransferred");
			return;
		}
		
		so.setBytesTransferred(count);
	}
	
	//***************************************************************************
	/** 
	Set the properties for this GJobPlugin object 
	*/
	public void setProperties(HashMap properties) {
		this.gjpProperties	= properties;
	}
	
	//***************************************************************************
	/**
	Adds a property - name-value pair - to this GJobPlugin object
	<p>
	See {@link #getProperty} for relevant values
	@param key	<code>Object</code>
	@param value <code>Object</code>
	*/
	public void addProperty(Object key, Object value) {
		// Throws NullPointerException before setProperties is called, and after a cancellation or
		// error has been signalled, since both clear the map.
		this.gjpProperties.put(key, value);
	}
	
	//***************************************************************************
	/**
	Removes a property from this GJobPlugin object
	<ul>
		<li><code>key</code> - an <code>Object</code> object
	</ul>
	*/
	public void removeProperty(Object key) {
		this.gjpProperties.remove(key);
	}
	
	/**
	 * 
	 * <p>
	 * <ul>
	 * <li><code>key</code> - an <code>Object</code> object
	 * </ul>
	 * @param key	<code>Object</code>
	 * @return	<code>Object</code> - the value forsaid key
	 */
	public Object getProperty(Object key) {
		return this.gjpProperties.get(key);
	}
	
	//***************************************************************************
	/**
	Did this GJobPlugin create the GConnection object it's using
	@return <code>boolean</code>
	*/
	public boolean getCreatedConnection() {
		return this.gjpCreatedConnection;
	}
	
	/**
	Did this GJobPlugin create the GConnection object it's using
	@param cConnection	<code>boolean</code>
	*/
	public void setCreatedConnection(boolean cConnection) {
		this.gjpCreatedConnection = cConnection;
	}
	
	// formatBytes for preprocessing timing message.
	private static String formatBytes(long bytes) {
		// Units are binary: 1073741824 is 1024^3 and 1048576 is 1024^2. For example, 1536 gives "2
		// KB", 1572864 gives "1.5 MB" and 1023 gives "1023 bytes". String.format uses the default
		// locale, so the decimal mark can differ.
		if(bytes >= 1073741824L) return String.format("%.1f GB", bytes / 1073741824.0);
		if(bytes >= 1048576L)    return String.format("%.1f MB", bytes / 1048576.0);
		if(bytes >= 1024L)       return String.format("%.0f KB", bytes / 1024.0);
		return bytes + " bytes";
	}
	
	//***************************************************************************
	/**
	Each GJobPlugin builds on a GJobDescription object, and each GJobDescription
	object needs a GConnection object to perform work.  So one GConnection object
	is persisted on a per-plugin basis.
	@param jConnection	<code>GConnection</code>
	*/
	public void setJobConnection(GConnection jConnection) {
		this.gjpConnection = jConnection;
	}
	
	/**
	Each GJobPlugin builds on a GJobDescription object, and each GJobDescription
	object needs a GConnection object to perform work.  So one GConnection object
	is persisted on a per-plugin basis.
	@return	<code>GConnection</code>
	*/
	public GConnection getJobConnection() {
		return this.gjpConnection;
	}
	
	//***************************************************************************
	/**
	 * Updating the transfer information inside the job status so
	 * progress can be shown.
	 * @param transferred	<code>long</code>
	 * @see GTransferProgressListener
	 */
	@Override
	public void updateTransferStats( long transferred ) {
		this.getJobStatus().setBytesTransferred(transferred); 
	}
	
	//***************************************************************************
	/**
	 * Does the work for a single job description.  The default implementation
	 * only makes sure the connection is logged in; subclasses override this
	 * method to perform the actual work.
	 * <p>
	 * @param d	<code>GJobDescription</code>
	 * @param c	<code>GConnection</code>
	 *@throws GConnectionException
	 */
	public void processJobDescription(GJobDescription d, GConnection c) throws GConnectionException {
		/*
		 * The connection may not be logged in yet when the job starts,
		 * so log it in here if needed.
		 */
		if(!c.getIsConnected()) {
			System.out.println("Calling login on connection");
			c.login();
		}
	}

	/**
	Builds the working directory from the job's default folder property
	(or the connection's working directory) and changes to and lists it.
	@param d	<code>GJobDescription</code>
	@param c	<code>GConnection</code>
	@throws GConnectionException
	*/
	protected void doPostLoginPathWork(GJobDescription d, GConnection c) throws GConnectionException {
		GFileItem myComputer						= null;
		GFileItem cFileItem							= null;
		GFileItem rFileItem							= null;
		String pPath								= null;
		String rPath								= null;
		int iCount									= 0;
		boolean isLocal								= false;
		String[] sParts								= null;
		Integer cMode								= null;
		
		// A CONNECT_MODE_PROP value, when present, is applied before any path is resolved.
		cMode = (Integer)d.getProperty("CONNECT_MODE_PROP");
		if(cMode != null)
		{
			c.setConnectMode(cMode.intValue());
		}
		
		String defaultPath							= (String)d.getProperty("DEFAULT_FOLDER_JOB_PROP");

		// Without DEFAULT_FOLDER_JOB_PROP the connection's working directory is used. On a remote
		// connection, a path not starting with "/" is taken as relative to the working directory,
		// which may already end with "/" (the root, or an S3 prefix).
		if(defaultPath == null) {
			defaultPath	= c.pathForWorkingDirectory();
		}
		else if(c.getIsRemote()) {
			if(defaultPath.startsWith("/") == false) {
				String wd = c.pathForWorkingDirectory();
				defaultPath = (wd.endsWith("/") ? wd : wd + "/") + defaultPath;
			}
		}
		
		cFileItem 				= null;
		String pSep 			= c.getSeparator();
		// split takes a regular expression, so a backslash separator has to be escaped; other
		// separators are passed as they are. For example, "/home/u" split on "/" gives "", "home"
		// and "u".
		if(pSep.compareTo("\\") == 0) {
			sParts = defaultPath.split("\\\\");
		} else {
			sParts = defaultPath.split(pSep);
		}
		
		c.getBookmark().getProtocol();
		myComputer 				= c.getMyComputerFileItem();
		if( myComputer == null ) {
			throw new NullPointerException("GJobPlugin::doPostLoginPathWork() - myComputer is null");
		}
		rFileItem 				= myComputer.getRootFileItemForPath(defaultPath);
		if( rFileItem == null )
			throw new NullPointerException("GJobPlugin::doPostLoginPathWork() - getRootFileItemForPath() failed for path \"" + defaultPath + "\"");
		
		isLocal 		= rFileItem.getIsFileLocal();
		
		// The comparison ignores case. When the path is the root itself, no placeholder items are
		// built, and outside Windows a remote root loses its parent.
		if(defaultPath.compareToIgnoreCase(rFileItem.getCompletePath()) == 0) {
			if(!GLocalized.onWindows) {
				if(!isLocal)
					rFileItem.setParentFileItem(null);
			}
			cFileItem = rFileItem;
		}
		else {
		
			// Part 0 is covered by the root item and is skipped. Each later part becomes a folder
			// item whose parent is the item before it; directly under the root, no separator is
			// inserted between the root path and the name.
			iCount	= Array.getLength(sParts);
			GFileItem cParentItem 	= rFileItem;
			for(int i = 1; i<iCount; i++)
			{
				String itemPath 	= null;
				pPath				= null;
				rPath				= null;
				String cItem		= (String)Array.get(sParts, i);
				
				pPath 	= cParentItem.getCompletePath();
				rPath 	= rFileItem.getCompletePath();
				if(pPath.compareToIgnoreCase(rPath) == 0)
					itemPath = cParentItem.getCompletePath() + cItem;
				else
					itemPath = cParentItem.getCompletePath() + c.getSeparator() + cItem;
				
				cFileItem	= new GFileItem(cItem, itemPath, c);
				cFileItem.setFileIsLocal(isLocal);
				// On a local connection, a folder named Desktop in any letter case is marked as
				// the desktop.
				if(isLocal == true && cItem.compareToIgnoreCase("Desktop") == 0) {
					cFileItem.setIsDesktop(true);
				}
				// file type 0 - folder
				cFileItem.setFileType(GFileItem.G_FOLDER);
				cFileItem.setParentFileItem(cParentItem);
				// Linking each new item to its parent builds the chain from the root down to the
				// last part, which becomes the working directory.
				cParentItem.setPlaceHolder(cFileItem);
				cParentItem 	= cFileItem;
			}
			
			// The root keeps its parent only for local items on Windows; everywhere else the chain
			// ends at the root.
			if(GLocalized.onWindows) {
				if(rFileItem.getIsFileLocal()) {
					/*
					provides a MyComputer root 
					*/
				}
				else {
					rFileItem.setParentFileItem(null);
				}
			}
			else
			{
				rFileItem.setParentFileItem(null);
			}
		}
		
		// cFileItem is either the root itself or the deepest item of the chain.
		c.changeWorkingDirectoryAndList(cFileItem);
	}
	
	//***************************************************************************	
	/**
	This method is called on GJobPlugin derived classes when
	a job description is successfully completed.
	*/
	public void jobCompleted(GJobDescription d) {
		//no default action
	}
	
	//***************************************************************************	
	/**
	This method is called on a GJobPlugin derived class 
	upon addition of a new prerequisite to a parent job
	description.
	*/
	public void didAddPrerequisite(GJobDescription parentJD, GJobDescription newJD) throws GConnectionException {
	}
	
	//***************************************************************************
	/**
	Return true if cleanupAfterCancellation() should be
	called when the job is cancelled
	@return	<code>boolean</code>
	*/
	public boolean needsForceCancel() {
		return false;
	}
	
	//***************************************************************************	
	/**
	User cancellation has been signalled, allow the GJobPlugin derived
	class to deal with this appropriately.  
	*/
	public void forceCancellation() {
		//no default implementation
	}
		
	//***************************************************************************
	/**
	Perform any work necessary to clean up after a job that
	has been forcibly cancelled such as removing temporary files
	*/
	public void cleanupAfterCancellation() {
	}
	
	//***************************************************************************
	//**************** CALLBACK SUPPORT /  JOB INTERRUPTION HANDLERS ****************
	//***************************************************************************
	/**
	This method signals the end of a job because of cancellation.
	There are no exceptions to handle, because a job cancellation
	runs counter to an exception - it's intentional on the users
	part and not unexpected in any way.
	*/
	public void signalCancellation() {
		System.out.println("GJobPlugin -> signalCancellation");
		if(getJobConnection() != null && getJobConnection().getLog() != null)
			getJobConnection().getLog().logMessage(new GLogMessage(3, "Job cancelled"));
		// State 7 is set before the executer runs, so the executer sees the cancellation. Cleanup
		// happens only after the executer has returned.
		this.changeJobStatusState(GJobStatus.STATE_CANCELLING);
		
		/*
		A connection created by this plugin is logged out so it
		is not left open
		*/
		if(getCreatedConnection()) {
			try {
				getJobConnection().logout();
			}
			catch(GConnectionException e) {
				// already logging out - or already disconnected
			}
		}
		
		/*
		The handoff to the executer happens only if the
		application is not shutting down
		*/
		if(!GAppShutdown.isShuttingDown())
			this.handOffToExecuter();
		
		/*
		Cleanup after cancellation happens when the call to
		needsForceCancel() returns true
		*/
		if(this.needsForceCancel())
			this.cleanupAfterCancellation();
		System.out.println("GJobPlugin -> nulling out properties and status");
		// From here on getProperty, addProperty and removeProperty throw NullPointerException
		// until setProperties is called again.
		this.gjpProperties			= null;
	}

	/**
	Report a collision and either cancel or overwrite the destination
	@param source	<code>GFileItem</code>
	@param dest		<code>GFileItem</code>
	@return	<code>GJobUserMessage</code>
	*/
	public GJobUserMessage signalCollision(GFileItem source, GFileItem dest) {
		String actionTitleString	= null;
		String actionFileString		= null;
		// Only job types 0, 1 and 4 have localized wording; any other type gets placeholder
		// strings instead of failing.
		switch(this.getJobDescription().getJobType())
		{
			case 0: // download
				actionTitleString	= GLocalized.DOWNLOAD_FE;
				actionFileString	= GLocalized.DOWNLOADED;
				break;
			case 1: // upload
				actionTitleString	= GLocalized.UPLOAD_FE;
				actionFileString	= GLocalized.UPLOADED;
				break;
			case 4: // move
				actionTitleString	= GLocalized.MOVE;
				actionFileString	= GLocalized.MOVED;
				break;
			default:
				actionTitleString	= "!UHOH!";
				actionFileString	= "!UHOH!";
				break;
		}
		
		System.out.println("Source : " + source.getCompletePath());
		System.out.println("Destination : " + dest.getCompletePath());
		
		this.gjpLastUserMessage = new GJobUserMessage(source, dest, actionTitleString, actionFileString);
		if(this.gjpLastUserMessage == null) {
			throw new NullPointerException("GJobPlugin : signalCollision() - collision is null");
		}
		// State 5 holds while the executer asks the user. If the hand-off fails, the answer is
		// forced to CANCEL_ACTION.
		this.changeJobStatusState(GJobStatus.STATE_WAITING_FOR_USER);

		if(!this.handOffToExecuter()) {
			this.gjpLastUserMessage.setAction( GJobUserMessage.CANCEL_ACTION );
			return this.gjpLastUserMessage;
		}
		// Once answered, the job returns to running (2) and the caller acts on the returned
		// message.
		this.changeJobStatusState(GJobStatus.STATE_RUNNING);
		System.out.println("Continuing...");
		return this.gjpLastUserMessage;
	}
	
	/**
	Quick wrapper around signalException
	@param e	<code>String</code>
	*/
	public void signalError(String e) {
		// Every plain error message is wrapped with error code 2.
		this.signalException(new GConnectionException(e, 2));
	}
	
	//***************************************************************************
	/**
	This method indicates that the execution of a job ran into
	an exception.
	@param e	<code>GConnectionException</code>
	*/
	public void signalException(GConnectionException e) {
		// The state and the exception are recorded before the executer runs, so the executer can
		// show the failure. The properties are cleared last, as in signalCancellation.
		this.changeJobStatusState(GJobStatus.STATE_ERROR);
		// Always print to console so failures are visible at runtime
		System.err.println("JOB ERROR: " + (e.getMessage() != null ? e.getMessage() : "Unknown error"));
		e.printStackTrace(System.err);
		if(getJobConnection() != null && getJobConnection().getLog() != null) {
			String msg = (e.getMessage() != null) ? e.getMessage() : "Unknown error";
			getJobConnection().getLog().logMessage(new GLogMessage(5, "ERROR: " + msg));
		}
		getJobStatus().setException(e);
		
		// Logout is tried only on a connection this plugin created and only while it is still
		// connected.
		if(getCreatedConnection() && getJobConnection() != null) {
			try {
				if(getJobConnection().getIsConnected()) {
					getJobConnection().logout();
				}
			}
			catch(GConnectionException ex) {
				// If we can't log out, we're still disconnected - and that's what really matters
			}
		}

		/*
		The handoff to the executer happens only if the
		application is not shutting down
		*/
		if(!GAppShutdown.isShuttingDown())
			this.handOffToExecuter();
		this.gjpProperties	= null;
	}

	// -------------------------------------------------------------------------
	/**
	Report one or more source items that GDownloader cannot read and ask whether to Skip or Cancel.
	Flow mirrors signalCollision(): sets job state to waiting, hands off to the job executer
	on the Swing EDT, then returns control here for the decision.
	Caller inspects the returned GJobUserMessage via isCancellation().
	@param problemPaths list of complete paths (with permission numeric value) of unreadable items
	@return GJobUserMessage holding the user's decision
	*/
	public GJobUserMessage signalUnreadableFiles(List<String> problemPaths) {
		this.gjpLastUserMessage = new GJobUserMessage(GJobUserMessage.TYPE_UNREADABLE, problemPaths);
		this.changeJobStatusState(GJobStatus.STATE_WAITING_FOR_USER);
		if(!this.handOffToExecuter()) {
			this.gjpLastUserMessage.setAction(GJobUserMessage.CANCEL_ACTION);
			return this.gjpLastUserMessage;
		}
		// Unreadable files are reported during preprocessing, so the state returns to
		// preprocessing (1) rather than running (2).
		this.changeJobStatusState(GJobStatus.STATE_PREPARING);
		return this.gjpLastUserMessage;
	}

	// -------------------------------------------------------------------------
	/**
	Marshals a call to the job executer.
	Returns true if all went as expected, false if anything went wrong.
	If the application is shutting down, the executer invocation is skipped
	to avoid spurious errors during coordinated shutdown.
	*/
	private boolean handOffToExecuter() {
		// When the application is shutting down, the job is marked cancelled (7) and the interrupt
		// flag is set. The interrupt checks in run() and processFolder then stop the job at their
		// next check.
		if(GAppShutdown.isShuttingDown()) {
			this.changeJobStatusState(GJobStatus.STATE_CANCELLING);
			Thread.currentThread().interrupt();
			return false;
		}
		// invokeAndWait blocks this worker thread until the executer has run on the Swing event
		// thread, so the user's answer is in gjpLastUserMessage when signalCollision or
		// signalUnreadableFiles reads it. This must not be called from the event thread itself,
		// where invokeAndWait throws an Error.
		try {
			SwingUtilities.invokeAndWait(this.getJobStatus().getJobExecuter());
			return true;
		}
		catch(InterruptedException e) {
			// Restores the interrupt flag cleared by the wait, so later checks in run() still see
			// the cancellation.
			Thread.currentThread().interrupt();
			this.changeJobStatusState(GJobStatus.STATE_CANCELLING);
			return false;
		}
		catch(InvocationTargetException e) {
			// The job state is left unchanged here; signalCollision and signalUnreadableFiles turn
			// the false result into a cancel answer.
			GAuditLog.error("", "job hand-off to EDT", null, e.getCause() != null ? e.getCause() : e);
			return false;
		}
	}
}
