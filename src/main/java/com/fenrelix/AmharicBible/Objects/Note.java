/*
 * Holds a note's text and date string, keyed by note id, book and chapter.
 */
package com.fenrelix.AmharicBible.Objects;

public class Note {

	public int noteId;
	public int bookId;
	public int chapterId;	
	public String note;
	public String date;
}
