/*
 * Contract for a table row item: values read and written by key name, a per-key edit permission, a
 * column-index-to-key mapping, and export as JSON.
 */
package com.calvato.gdo;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public  interface  GDataItemInterface {
	boolean setObjectForKey(String key, Object value);
	Object getObjectForKey(String key);
	boolean allowChangeValueForKey(String key);
    HashMap getIndexMapping();
	ArrayList getKeyNames();
	JsonObject toJsonObject();
}
