/*
 * GQueue calls this callback on every registered listener when the queue's contents change.
 */
package com.calvato.gja;

public interface GQueueEventListenerInterface {
  public void jobCountChanged(GQueueEvent theEvent);

}

/**** End GQueueEventListenerInterface ****/
