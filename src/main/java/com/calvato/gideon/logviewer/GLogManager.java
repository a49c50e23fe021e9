/*
 * Holds one process-wide, insertion-ordered map from name to log and tells registered listeners
 * about each registration. Every method locks the same instance, so registration, snapshotting and
 * listener changes never interleave.
 */
package com.calvato.gideon.logviewer;

import com.calvato.gcore.GLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton registry of GLog instances keyed by name.
 * Registered listeners are notified whenever a log is added.
 */
public class GLogManager {

   public interface Listener {
      void logAdded(String connectionName, GLog log);
   }

   private static final GLogManager instance = new GLogManager();
   private final LinkedHashMap<String, GLog> logs = new LinkedHashMap<>();
   private final List<Listener> listeners = new ArrayList<>();

   private GLogManager() {}

   public static GLogManager shared() { return instance; }

   /**
    * A repeated key replaces the stored log but keeps its original position; listeners run on the
    * caller's thread while the lock is held.
    */
   public synchronized void registerLog(String key, GLog log) {
      logs.put(key, log);
      for (Listener l : listeners)
         l.logAdded(key, log);
   }

   public synchronized Map<String, GLog> getLogs() {
      return new LinkedHashMap<>(logs);
   }

   public synchronized void addListener(Listener l) {
      listeners.add(l);
   }

   public synchronized void removeListener(Listener l) {
      listeners.remove(l);
   }
}
