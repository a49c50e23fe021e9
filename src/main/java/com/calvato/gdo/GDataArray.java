/*
 * Keeps an ordered list of data items that can be loaded from a JSON file and saved back, and that
 * keeps a table controller and listeners up to date. Each add or remove first calls update on the
 * attached GDataTableController and then calls dataItemsChanged on each listener inherited from
 * GListenableItem. The column-index-to-key mapping is taken from the first item ever added and
 * used for the whole array. Loading builds items by reflection from a class name.
 */
package com.calvato.gdo;

import com.calvato.gcore.GAtomicFileWriter;
import com.calvato.gcore.GListenableItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GDataArray  extends GListenableItem {
	public final static int GDA_ITEM_ADDED = 0;
	public final static int GDA_ITEM_REMOVED = 1;
	
	private ArrayList items;
	private GDataTableController viewController;

	private boolean fGrabbedKeys = false;
	/**
	 * Taken from the first added item only, so all items are expected to share that key layout.
	 * Removing items never resets it.
	 */
	private HashMap myIndexToKeyMappings;

	public GDataArray() { 
		items = new ArrayList();
		viewController = null;
	}
	
	/**
	 * Load from a JSON file: either an array of objects or { "items": [ ... ] }.
	 * All elements are treated as strings and loaded into prototype instances.
	 */
	public GDataArray(File file, String dataClassName) {
		items = new ArrayList();
		viewController = null;
		// A missing file gives an empty array with no error.
		if (file == null || !file.exists()) return;
		try {
			JsonElement root = JsonParser.parseString(
					Files.readString(file.toPath(), StandardCharsets.UTF_8));
			// Accepts both layouts. If an object root has no "items" member the result is null,
			// and the next line treats that as no elements.
			JsonArray arr = root.isJsonObject() ? root.getAsJsonObject().getAsJsonArray("items") : root.getAsJsonArray();
			if (arr == null) arr = new JsonArray();
			// The named class needs a public no-argument constructor and must extend
			// GAbstractDataItem, or the cast below fails.
			Constructor ctor = Class.forName(dataClassName).getConstructor((Class[]) null);
			for (int i = 0; i < arr.size(); i++) {
				GAbstractDataItem item = (GAbstractDataItem) ctor.newInstance((Object[]) null);
				item.loadFromJsonObject(arr.get(i).getAsJsonObject());
				// Going through addItem lets the first loaded item set the index mapping.
				addItem(item);
			}
		} catch (Exception e) {
			// Any failure (parsing, class lookup, cast) is only printed. Items added before the
			// failure stay in the array.
			System.out.println("Error loading JSON data array: " + e.toString());
		}
	}

	public JsonArray getJsonArray() {
		JsonArray arr = new JsonArray();
		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			GDataItemInterface item = getItemAtIndex(i);
			arr.add(item.toJsonObject());
		}
		return arr;
	}

	public boolean writeToJsonFile(File outputFile) {
		try {
			JsonObject root = new JsonObject();
			// Writes the wrapped layout, which the file constructor reads back through its "items"
			// member.
			root.addProperty("schemaVersion", 1);
			JsonArray arr = getJsonArray();
			root.add("items", arr);
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			GAtomicFileWriter.writeUtf8(outputFile, gson.toJson(root));
			return true;
		} catch (IOException ioe) {
			// Only an IOException is turned into false. Other exceptions propagate.
			return false;
		}
	}

	public void  setViewController(GDataTableController vController) {
		if (vController == null) throw new NullPointerException("GDataArray::setViewController - vController was null");
		
		viewController = vController;
	}
	
	public int getItemCount() {
		int itemCount = 0;
		
		if (items == null) return 0;
		itemCount = items.size();
		
		return itemCount;
	}

	public GDataItemInterface getItemAtIndex(int index) {
		return (GDataItemInterface) items.get(index);
	}
	
	public void addItem(GDataItemInterface nItem) {
		if (nItem == null) throw new NullPointerException("GDataArray : addItem - DataItem was null");

		if (fGrabbedKeys == false) { 
			myIndexToKeyMappings = nItem.getIndexMapping();
			fGrabbedKeys = true;
		}
		items.add(nItem);
		
		// A controller attached through setDataArray is also a listener, so it receives both this
		// call and the notification below.
		if (viewController != null) viewController.update(nItem, this.GDA_ITEM_ADDED);

        notifyListeners();
	}
	
	public HashMap getIndexMapping() {
		return myIndexToKeyMappings; 
	}
	
	public void removeItems(GDataItemInterface[] nDataItems) {
		int length = Array.getLength(nDataItems);
		int i = 0;

		for (i = 0; i < length; i++) {
			GDataItemInterface di = (GDataItemInterface) Array.get(nDataItems, i);
			// Matching uses equals, and only the first matching element is removed.
			items.remove(di);
		}

		// refresh
		if (viewController != null) viewController.update(null, this.GDA_ITEM_REMOVED);

        notifyListeners();
	}

	public void removeItem(GDataItemInterface nItem) {
        items.remove(nItem);

        // refresh
        if (viewController != null) viewController.update(nItem, this.GDA_ITEM_REMOVED);

        notifyListeners();
    }
	
	private void notifyListeners() {
        Iterator iterator = listeners.iterator();

        while (iterator.hasNext()) {
            // Each registered listener must implement GDataArrayChangeInterface, or this cast
            // throws ClassCastException.
            GDataArrayChangeInterface listener = (GDataArrayChangeInterface) iterator.next();
            listener.dataItemsChanged();
        }
    }

}
