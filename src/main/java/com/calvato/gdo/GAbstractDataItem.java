/*
 * Holds one item's values in a map keyed by string and serves them through GDataItemInterface. A
 * subclass supplies the ordered key names with getKeyNames, and getIndexMapping turns them into a
 * cached map from column index text ("0", "1", ...) to key name. toJsonObject writes every value
 * as its toString text. loadFromJsonObject reads the values back as strings into the same map.
 */
package com.calvato.gdo;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base data item so that we can get column names from object and representative values.
 *
 */
public class GAbstractDataItem implements GDataItemInterface {
	private HashMap contentHash;
	/**
	 * Built on first use by getIndexMapping and then reused, so key names a subclass changes later
	 * are never picked up.
	 */
	private HashMap indexMapping;
	
	public GAbstractDataItem() {
		contentHash = new HashMap();
		indexMapping = null;
	}
	
	public GAbstractDataItem(HashMap contents) {
		// Copies the entries, so later changes to the caller's map do not reach this item.
		contentHash = new HashMap(contents);
		indexMapping = null;
	}
	
	public void setContents(HashMap contents) {
		if (contents == null) throw new NullPointerException("GAbstractDataItem::setContents() - contents were null");
		contentHash = null;
		// Unlike the copying constructor, this keeps the caller's map itself, so outside changes
		// to it show through.
		contentHash = contents;
	}

	@Override
	public HashMap getIndexMapping() {
		if (indexMapping == null) {
			indexMapping = new HashMap();
			
			ArrayList keys = getKeyNames();
			
			if (keys != null) {
				// For the keys [FAVORITE_NAME, FAVORITE_PATH] this gives {"0": FAVORITE_NAME, "1":
				// FAVORITE_PATH}.
				for (int i = 0, t = keys.size(); i < t; i++) {
					String value = (String) keys.get(i);
					// The index is stored as text because table lookups build the same text key
					// from the column number.
					String key = Integer.valueOf(i).toString();
					indexMapping.put(key, value);
				}
			}
		}
		
		return indexMapping;
	}

	@Override
	public ArrayList getKeyNames() {
		// With no key names the mapping stays empty.
		return null;
	}

	@Override
	public boolean setObjectForKey(String key, Object value) {
		if (key == null) throw new NullPointerException("GAbstractDataItem::setValueForKey() - Key was null");
		if (value == null) throw new NullPointerException("GAbstractDataItem::setValueForKey() - Value was null");
		contentHash.put(key, value);
		return true;
	}

	@Override
	public Object getObjectForKey(String key) {
		if (key == null) throw new NullPointerException("GAbstractDataItem::getValueForKey() - Key was null");
		return contentHash.get(key);
	}

	@Override
	public boolean allowChangeValueForKey(String key) {
		return false;
	}

	@Override
	public JsonObject toJsonObject() {
		JsonObject obj = new JsonObject();
		for (Object key : contentHash.keySet()) {
			String k = (String) key;
			Object v = contentHash.get(k);
			// A null value is written as an empty string.
			obj.addProperty(k, v != null ? v.toString() : "");
		}
		return obj;
	}

	public void loadFromJsonObject(JsonObject obj) {
		for (String key : obj.keySet()) {
			// Every value comes back as a String, whatever type was stored before saving.
			contentHash.put(key, obj.get(key).getAsString());
		}
	}
}
