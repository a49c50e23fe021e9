/*
 * Carries one question about a job problem to the user and the user's answer back. One constructor
 * describes a collision between a local and a remote item, with title and file strings for
 * display. The other carries a problem type and a list of paths. The answer is recorded through
 * setAction, setApplysToAll and setUserThinking, and isReplace, isSkip and isCancellation compare
 * the stored action with the action constants.
 */
package com.calvato.gja;

import com.calvato.gcore.GFileItem;

import java.util.List;

public class GJobUserMessage {

  public static int NO_ACTION         = -1;

  // User Action Choices
  public static int CANCEL_ACTION    = 0;
  public static int SKIP_ACTION      = 1;
  public static int REPLACE_ACTION   = 2;

  // Problem Types
  public static int TYPE_COLLISION  = 0;
  public static int TYPE_UNREADABLE = 1;

  private GFileItem gcLocalItem = null;
  private GFileItem gcRemoteItem = null;
  private GJobPlugin gcPlugin = null;
  /**
   * Defaults to 0, the same value as CANCEL_ACTION, so isCancellation returns true until setAction
   * stores another action.
   */
  private int gcAction = 0;
  /**
   * Left at TYPE_COLLISION by the item-based constructor; only the type-and-paths constructor
   * changes it.
   */
  private int gcType = TYPE_COLLISION;
  private boolean gcApplysToAll = false;

  /**
   * Starts true and changes only through setUserThinking.
   */
  private boolean gjuUserThinking = true;

  private String  gjuActionTitleString = null;
  private String  gjuActionFileString = null;

  private List<String> gjuProblemPaths = null;


  public GJobUserMessage(GFileItem theLocalItem, GFileItem theRemoteItem, String theActionTitleString, String theActionFileString) {
    gcLocalItem = theLocalItem;
    gcRemoteItem = theRemoteItem;
    gjuActionTitleString = theActionTitleString;
    gjuActionFileString = theActionFileString;
  }

  /**
   * The items and both strings stay null here, and the path list is kept as the same reference the
   * caller passed in.
   */
  public GJobUserMessage( int theType, List<String> theProblemPaths ) {
    gcType = theType;
    gjuProblemPaths = theProblemPaths;
  }

  public int getType() {
    return gcType;
  }
  
  public List<String> getProblemPaths() {
    return gjuProblemPaths;
  }

  public String getActionTitleString() {
    return gjuActionTitleString;
  }

  public String getActionFileString() {
    return gjuActionFileString;
  }

  public GFileItem getLocalItem()
  {
    return gcLocalItem;
  }

  public GFileItem getRemoteItem()
  {
    return gcRemoteItem;
  }

  public int getAction()
  {
    return gcAction;
  }
  
  public void setAction( int theAction ) {
    gcAction = theAction;
  }

  public void setUserThinking( boolean theUserThinking ) {
    gjuUserThinking = theUserThinking;
  }

  public boolean getUserThinking() {
    return gjuUserThinking;
  }

  public void setApplysToAll( boolean theApplysToAllValue )
  {
    gcApplysToAll = theApplysToAllValue;
  }

  public boolean getApplysToAll()
  {
    return gcApplysToAll;
  }

  public boolean isReplace()
  {
    if ( gcAction == REPLACE_ACTION )
      return true;

    return false;
  }

  public boolean isSkip()
  {
    if ( gcAction == SKIP_ACTION )
      return true;

    return false;
  }

  public boolean isCancellation()
  {
    if ( gcAction == CANCEL_ACTION )
      return true;

    return false;
  }
}

/**** End GJobUserMessage ****/
