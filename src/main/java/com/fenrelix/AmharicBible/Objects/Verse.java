/*
 * One verse row: ids locating it by book, chapter and verse number, a content id, tagged and extra
 * values as ints, and its display name and text; it is serializable with a fixed id.
 */
package com.fenrelix.AmharicBible.Objects;

import java.io.Serializable;

public class Verse implements Serializable
{
	private static final long serialVersionUID = -658160167316629500L;
	
	public int id;
	public int bookId;
	public int chapterId;
	public int verseNum; 	
	public int contentId;
	public int tagged;
	public int extra;
	public String verseName;
	public String verse;
	
	public Verse()
	{
	}

	@Override
	public String toString() {    	
		// The summary omits tagged and extra.
		return "Verse: verseId=" + this.id + ", bookId=" + this.bookId + ", chapterId=" + this.chapterId 
				+ ", verseNum=" + this.verseNum + " contentId=" + this.contentId + " name=" + this.verseName + " text=" + this.verse ; 
	}
}
