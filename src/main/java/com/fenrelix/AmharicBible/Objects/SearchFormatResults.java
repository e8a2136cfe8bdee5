/*
 * Pairs a search string with an array of separate search values.
 */
package com.fenrelix.AmharicBible.Objects;

public class SearchFormatResults {
	public String[] searchValues;
	public String searchStr;	
}
