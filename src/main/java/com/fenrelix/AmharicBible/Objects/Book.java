/*
 * Holds one book's numeric id, chapter count, testament, and its title and name forms, including
 * the Geez variants; it is serializable with a fixed serialVersionUID.
 */
package com.fenrelix.AmharicBible.Objects;

import java.io.Serializable;

public class Book implements Serializable 
{
	private static final long serialVersionUID = 7034580066314422375L;
	
	public int id;
	public int chapters;
	public String title;	
	public String titleGeez;	
	public String titleGeezShort;
	public String name;
	public String nameGeez;
    public String testament;
	
	public Book()
	{		
	}			

	@Override
	public String toString() {    	
		// The summary leaves out name, nameGeez and testament.
		return "BOOK INFO: Id=" + this.id + ", chapters=" + this.chapters + ", title=" + this.title 
				+ " titleGeez=" + this.titleGeez + ", titleShort=" + this.titleGeezShort; 
	}
}
