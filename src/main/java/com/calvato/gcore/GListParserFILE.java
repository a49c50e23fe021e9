package com.calvato.gcore;

import java.io.File;
import java.text.ParseException;

/**
 * Listing parser for the Java File API that is used to parse the listings from 
 * the local Finder (file://). The data passed in is a file object.
 */
public class GListParserFILE extends GListParser {

	@Override
	public String getName() {
		return "FILE:// Listing Parser";
	}

	@Override
	public GFileItem parseLine ( Object raw ) throws ParseException {
		// raw must be a java.io.File; anything else throws ClassCastException.
		return new GFileItem((File)raw);
	}
}
