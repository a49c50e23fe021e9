/*
 * A favorite directory stored as two editable string fields, a name and a path. Its key order puts
 * the name in column 0 and the path in column 1.
 */
package com.calvato.gdo;

import com.calvato.gcore.GStringUtilities;

import java.util.ArrayList;
import java.util.HashMap;

public class GBookmarkFavoritePath extends  GAbstractDataItem {
	public final static String FAVORITE_NAME = "FAVORITE_NAME";
	public final static String FAVORITE_PATH = "FAVORITE_PATH";
	
	/**
	 * Leaves the inherited empty map, which is what reflective loading in GDataArray fills through
	 * loadFromJsonObject.
	 */
	public GBookmarkFavoritePath() {
	}
	
	public GBookmarkFavoritePath(String dirPath) {
		HashMap contents = new HashMap();
		// The display name defaults to the last path component, as given by GStringUtilities.
		contents.put(FAVORITE_NAME, GStringUtilities.getLastPathComponent(dirPath));
		contents.put(FAVORITE_PATH, dirPath);
		this.setContents(contents);
	} 
	
	public GBookmarkFavoritePath(String name, String path) {
		HashMap contents = new HashMap();
		contents.put(FAVORITE_NAME, name );
		contents.put(FAVORITE_PATH, path);
		this.setContents(contents);
	}
	
	@Override public boolean allowChangeValueForKey(String key) {
		return true;
	}

	@Override
	public ArrayList getKeyNames()  { 
		ArrayList al = new ArrayList();
		
		al.add("FAVORITE_NAME");
		al.add("FAVORITE_PATH");
		
		return al;
	}
}
