/*
 * Adds the book's title and its Geez title to a history entry.
 */
package com.fenrelix.AmharicBible.Objects;

public class HistoryDetail extends History
{
	public String title;
	public String titleGeez;	
}
