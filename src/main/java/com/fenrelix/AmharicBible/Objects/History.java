/*
 * Record of one visited location: book, chapter and verse ids, a bible version number and a
 * display verse name, with the date kept as text.
 */
package com.fenrelix.AmharicBible.Objects;

public class History {	
	public int id;
	public int bookId;
	public int chapterId;
	public int verseId;
	public int bibleVersion;
	public String date;	
	public String verseName;
	
	@Override
	public String toString() {    	
		// bibleVersion is not included in the summary.
		return "HISTORY: Id=" + this.id + ", bookId=" + this.bookId + ", chapterId=" + this.chapterId +" verseId=" + this.verseId + 
				", verseName=" + this.verseName + " date=" + this.date; 
	}
}
