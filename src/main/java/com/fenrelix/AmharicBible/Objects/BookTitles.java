/*
 * Plain holder pairing a numeric id with a title and subtitle.
 */
package com.fenrelix.AmharicBible.Objects;

public class BookTitles {
	public int id;
	public String title;
	public String subTitle;
	
	public BookTitles()
	{
	}
}
