/*
 * Holds one inline-find match: the start index and the exclusive end index in the editor text,
 * plus the string that was searched for.
 */
package com.calvato.editor;

public class GFindResult {
    private int gfrStartIndex;
    private int gfrEndIndex;
    private String gfrValue;

    public GFindResult(int startIndex, int endIndex, String findString) {
        gfrStartIndex = startIndex;
        gfrEndIndex = endIndex;
        gfrValue = findString;
    }

    public int getStartIndex() {
        return gfrStartIndex;
    }

    public int getEndIndex() {
        return gfrEndIndex;
    }

    public String getFindString() {
        return gfrValue;
    }
}
