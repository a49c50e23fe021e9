package com.calvato.gja;

import com.calvato.gcore.GConnection;
import com.calvato.gcore.GFileItem;
import com.calvato.gideon.core.GLocalized;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stores all information and metadata about a particular JOB.  A JOB is a request for an action, usually against a
 * remote host... examples of actions would be *LOGIN_JOB* which would connect to and log in to a host, or the *CHMOD_JOB* 
 * which would change the permissions on a remote file item.
 *
 * A JOB can have prerequisite jobs attached to it.
 */
public class GJobDescription{

/** the job description is for an unknown job type */
public static final String UNKNOWN_JOB_PROP = "UNKNOWN_JOB_PROP";

/** this property indicates that the job has a MODIFICATION TIME transfer result available */
public static final String MTIME_RESULT_JOB_PROP = "MTIME_RESULT_JOB_PROP";

/** if the job has an associated TRANSFER MODE, this property would indicate the value.  This is primarily used for FTP jobs */
public static final String TRANSFERMODE_JOB_PROP = "TRANSFERMODE_JOB_PROP";

/** this value indicates the new permissions on a file for a CHMOD JOB or UPLOAD Job (target should be the permissions) */
public static final String PERMISSIONS_JOB_PROP = "PERMISSIONS_JOB_PROP";

/** this value indicates whether a given job should be done recursively upon a target file item */
public static final String RECURSIVE_JOB_PROP = "RECURSIVE_JOB_PROP";

/** this value indicates the preferred name associated with a Job Description */
public static final String NAME_JOB_PROP = "NAME_JOB_PROP";

/** this value indicates the default or starting folder for something like a FTP FOLDER LIST operation */
public static final String DEFAULT_FOLDER_JOB_PROP = "DEFAULT_FOLDER_JOB_PROP"; //start folder for home etc...

/** this value indicates the connect mode to use for the job */
public static final String CONNECT_MODE_PROP = "CONNECT_MODE_PROP";

/** this property indicates whether to ignore or not ignore file collions - i.e. you want to overrwrite, or you don't want to overwrite... */
public static final String IGNORE_COLLISIONS_PROP = "IGNORE_COLLISIONS_PROP";

/** this property indicates whether the login job should try to generate all necessary roots on the remote host in the target connection direction upon login */
public static final String GENERATE_ROOTS_PROP = "GENERATE_ROOTS_PROP";




/** Job Type : UNKNOWN */
public static final int UNKNOWN_JOB_TYPE = -1;

/** Job Type : DOWNLOAD */
public static final int DOWNLOAD_JOB_TYPE = 0;

/** Job Type : UPLOAD */
public static final int UPLOAD_JOB_TYPE = 1;

/** Job Type : DELETE */
public static final int DELETE_JOB_TYPE = 2;

/** Job Type : CHMOD */
public static final int CHMOD_JOB_TYPE = 3;

/** Job Type : MOVE */
public static final int MOVE_JOB_TYPE = 4;

/** Job Type : CHANGE AND LIST (change directory, and list contents) */
public static final int CHANGE_AND_LIST_JOB_TYPE = 5;

/** Job Type : RENAME */
public static final int RENAME_JOB_TYPE = 6;

/** Job Type : LOGIN */
public static final int LOGIN_JOB_TYPE = 7;

/** Job Type : NEW FOLDER */
public static final int NEWFOLDER_JOB_TYPE = 8;

/** Job Type : REFRESH */
public static final int REFRESH_JOB_TYPE = 9;

/** Job Type : DISCONNECT */
public static final int DISCONNECT_JOB_TYPE = 10;

/** Job Type : PING */
public static final int PING_JOB_TYPE = 11;

/** Job Type : MIRROR */
public static final int MIRROR_JOB_TYPE = 12;

/** Job Type : MTIME */
public static final int MTIME_JOB_TYPE = 13;



/** No Flags being used here */
static final int NO_FLAG = 0;

/** This flag indicates whether a job should take the key */
static final int SHOULD_TAKE_KEY_FLAG = 1;


/** overall job type of this description */
private int gjdType;

/** the status of the job */
private GJobStatus gjdJobStatus = new GJobStatus(this);

/** the connection to use while running this job */
private GConnection gjdConnectionToUse = null;

/** this is the name the user would see on the GJobManagerUI panel, may be null in which case default name is used */
private String gjdName = null;

/** the target file item of the JOB (doesn't have to be a file) */
private GFileItem gjdTargetFile = null;

/** the source (for XFER) file item of the JOB */
private GFileItem gjdSourceFile = null;

    
/** the thing that started the JOB, or null if there is no originator */
private Object gjdOriginator = null;

/**
 * this list would have various properties, associated with this job... stuff like auto-unpack archive on transfer completion,
 * etc.
 */
private HashMap gjdProperties = new HashMap();


/** jobs that are prerequisites of this job */
private ArrayList gjdPrereqs = new ArrayList();

/**
 * The job manager reads this when a job ends, to remove the job and start the next one from the
 * same queue, so it must be set before the job finishes.
 */
private GQueue gjdParentQueue = null;



/**
 * Sets the queue this job is placed into.  Every GJob is put into a container of some sort, since certain groups of jobs can only
 * be run in an exclusvie context.
 */
public void setParentQueue(GQueue q){
    this.gjdParentQueue = q;
}


/**
 * Returns the queue given to setParentQueue, or null if none was set.
 */
public GQueue getParentQueue(){
    return this.gjdParentQueue;
    
}
    
    
/**
 * Returns whether this job description is a job which is being run over a secured connection.
 */
public boolean isSecuredJob(){

     
    // Both items are read without a null check, so target and source must both be set first.
    // sfItem holds the target and tfItem the source; if either is secured, the job counts as
    // secured.
    GFileItem sfItem = getTargetFile(); //might be null if nothing has been set yet...  //this can NPE
    GFileItem tfItem = getSourceFile();
    
    if ( (sfItem.getFileIsSecured()) || (tfItem.getFileIsSecured()) ){
       return true;
    }else{
       return false;
    } 
        
}

    
/**
 * Returns true if and only if this job is a form of transfer job... download or upload.  False otherwise...
 */
public boolean isTransferJob(){
     
    // Only DOWNLOAD and UPLOAD count here. MIRROR, MOVE and the rest do not, so setSourceFile
    // rejects a null source for them.
    if (this.gjdType == this.DOWNLOAD_JOB_TYPE) return true;
    if (this.gjdType == this.UPLOAD_JOB_TYPE) return true;

    return false;
    
}


/**
 * Returns *TRUE* if and only if this job is of type *DOWNLOAD* - false otherwise.
 */
public boolean isDownloadJob(){

    return (this.gjdType == this.DOWNLOAD_JOB_TYPE);
}


/**
 * Returns *TRUE* if this job is of type *UPLOAD* - false otherwise
 */
public boolean isUploadJob(){

    return (this.gjdType == this.UPLOAD_JOB_TYPE);
    
}


/**
 * Returns *TRUE* if and only if this job is of type *DELETE* - false otherwise.
 */
public boolean isDeleteJob(){
    
    return (this.gjdType == this.DELETE_JOB_TYPE);
    
}   
    

/**
 * Returns TRUE if and only if this job is of type login.  FALSE otherwise...
 */
public boolean isLoginJob(){

    if(this.gjdType == this.LOGIN_JOB_TYPE)return true;
    else return false;
    
}

    
/**
 * Returns the properties currently assigned to this job description.
 */
public HashMap getProperties(){

    // Returns the live map, so changes made through it change this description.
    return this.gjdProperties;
    
}


/**
 * Adds a property to this job description.  The Manager or the
 * UI doesn't enforce rules about what properties people use.
 */
public void addProperty(Object key,Object value){

    // Keys are usually the *_PROP constants, but any object is accepted. A second put with the
    // same key replaces the earlier value.
    this.gjdProperties.put(key,value);
    
}


/**
 * This deletes a property from the map.
 */
public void removeProperty(Object key){

    this.gjdProperties.remove(key);

}


/**
 * Returns the value stored in the properties map associated with the job description.  Properties
 * are strictly job description-specific.
 */   
public Object getProperty(Object key){
    
    // Returns null both when the key is absent and when null was stored for it.
    return this.gjdProperties.get(key);
    
}


/**
 * Returns the job type of this job description.
 */
public int getJobType(){

      return this.gjdType;
  
}



/**
 * Sets the name of this job description - what will be seen on the UI
 */
public void setName(String name){

    // Null is rejected, so once set, the name cannot go back to the type-based default.
    if(name == null) throw new NullPointerException("GJobDescription->setName() name was null");
    
    this.gjdName = name;
}



/**
 * Gets the name of this job description as it would appear on the UI
 */
public String getName(){

    String name = null;
    
    // gjdName is compared against name, which is still null here, so this branch means a name was
    // set explicitly.
    if(this.gjdName != name){
      name = this.gjdName;
    }else{
      // CHANGE_AND_LIST uses the LIST text. The executer builds its thread name from this value,
      // so a type with no default name gives "job-null".
      switch(this.gjdType){
         case UNKNOWN_JOB_TYPE   : name = GLocalized.UNKNOWN_JOB_TYPE;break;
         case DOWNLOAD_JOB_TYPE  : name = GLocalized.DOWNLOAD_JOB_TYPE;break;
         case UPLOAD_JOB_TYPE    : name = GLocalized.UPLOAD_JOB_TYPE;break;
         case DELETE_JOB_TYPE    : name = GLocalized.DELETE_JOB_TYPE;break;
         case CHMOD_JOB_TYPE     : name = GLocalized.CHMOD_JOB_TYPE;break;
         case MOVE_JOB_TYPE      : name = GLocalized.MOVE_JOB_TYPE;break;
         case CHANGE_AND_LIST_JOB_TYPE : name = GLocalized.LIST_JOB_TYPE;break;
         case RENAME_JOB_TYPE    : name = GLocalized.RENAME_JOB_TYPE;break;
         case LOGIN_JOB_TYPE     : name = GLocalized.LOGIN_JOB_TYPE;break;
         default : //other job types have no default name and return null
          
      }
    }//end else 
    
    return name;
}


//Backlink to the "thing" which created this particular job.  This is supposed to be either nothing, or a pointer to some kind of
//"Tab" on the UI through which the event originated.
public void setOriginator(Object orig){
    
    // The originator may stay unset (null), but it cannot be reset to null.
    if(orig == null) throw new NullPointerException("GJobDescription->setOriginator : null Object passed in");
    else this.gjdOriginator = orig;
}


public Object getOriginator(){
    return this.gjdOriginator;
}
    

/** Associates a connection to this job - should be done before the job is started, because many
    people may use this method to get their connection quickly.
*/
public void setConnectionToUse(GConnection conn){
    
    if(conn == null) throw new NullPointerException("GJobDescription->setConnectionToUse : null GConnection passed in");
    
    // Plugins and other callers read the connection through getConnectionToUse, so set it before
    // the job is started.
    this.gjdConnectionToUse = conn;
}


/** 
 * Returns the connection currently associated with this job description.
 */
public GConnection getConnectionToUse(){
    
    return this.gjdConnectionToUse;
}


/**
 * Gives this job description its associated job status instance.  All job descriptions
 *  must have only one job status connected to them.
 */
public void setJobStatus(GJobStatus js){
    
    if(js == null) throw new NullPointerException("GJobDescription->setJobStatus : null GJobStatus passed in");
    
    // GJobManager replaces the status made at construction with the one it builds in
    // startNextJobForQueue, so the description and the executer share one status.
    this.gjdJobStatus = js;
}


/**
 * Gets the job status object associated with this job description.
*/
public GJobStatus getJobStatus(){

    return gjdJobStatus;
}


/**
 * Sets the TARGET file item that this job will run against.
 */
public boolean setTargetFile(GFileItem f){
     
    if(f == null) throw new NullPointerException("GJobDescription->setTargetFile : null GFileItem passed in");
    
    this.gjdTargetFile = f;  
    
    // Always true; a null item fails by exception instead.
    return true;
}
    
    
public GFileItem getTargetFile(){

    return this.gjdTargetFile;
}
    
    
/**
 * Sets the SOURCE file item that this job will run against... may be null only for transfer jobs
 */
public boolean setSourceFile(GFileItem f){
     
    // Whether null is allowed depends on the type fixed in the constructor: only DOWNLOAD and
    // UPLOAD may have no source.
    if((f == null) && (!(isTransferJob()))) throw new NullPointerException("GJobDescription->setSourceFile : null GFileItem passed in");
    
    this.gjdSourceFile = f;  
    
    return true;
}
    
    
public GFileItem getSourceFile(){

    return this.gjdSourceFile;
}



/**
 * Returns a new, empty info map.
 */
public HashMap getInfo(){

    // A new map is made on every call, so nothing put into it is kept.
    return new HashMap();
    
}


/**
 * Returns one of the prereqs for this job description.
 */
public GJobDescription getPrerequisite(int i){

    // Valid indexes run from 0 to getPrerequisiteCount() - 1. Other values throw
    // IndexOutOfBoundsException.
    return (GJobDescription)this.gjdPrereqs.get(i);
    
}


public boolean addPrerequisite(GJobDescription j){

    // Nulls and duplicates are accepted, so the same job can be listed more than once.
    return this.gjdPrereqs.add(j);
    
}


public boolean removePrerequisite(GJobDescription j){

    // Removes only the first matching entry, using equals.
    return this.gjdPrereqs.remove(j);
    
}


public boolean getHasPrerequisites(){

    boolean doReturn = false;
    
    if(this.gjdPrereqs.size() > 0) doReturn = true;
    
    return doReturn;
}


public int getPrerequisiteCount(){

    return this.gjdPrereqs.size();
    
}


/**
 * Creates an instance of a job description object!
 *
 * The connection and name are only set when they are not null.
 */
public GJobDescription(int jobType,GConnection connectionToUse,String name){

  // The type is fixed here; there is no setter, and isTransferJob and setSourceFile depend on it.
  this.gjdType = jobType;
  
  // Nulls are skipped because the setters throw on null.
  if(connectionToUse != null) setConnectionToUse(connectionToUse);
  
  if(name != null) setName(name);

}



} //end class
