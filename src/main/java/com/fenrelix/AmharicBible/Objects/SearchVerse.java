/*
 * One search hit: verse ids, text and name, plus the owning book's titles and a book count.
 */
package com.fenrelix.AmharicBible.Objects;

public class SearchVerse {	
	public int id, bookId, chapterId, verseNum, tagged, extra;
	public int contentId, booksCount;
	public String verse;
	public String verseName;
	public String title;
	public String titleGeez;	
}
