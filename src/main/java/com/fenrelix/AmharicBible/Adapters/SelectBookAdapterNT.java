/*
 * Configures the base book adapter for 27 books and testament id 2; because 27 is not over 30, row
 * 0 maps to book id 40.
 */
package com.fenrelix.AmharicBible.Adapters;

import com.fenrelix.AmharicBible.Interfaces.SelectBibleBookContentListener;
import com.fenrelix.AmharicBible.Objects.BookTitles;

import java.util.List;

public class SelectBookAdapterNT extends SelectBookAdapter {
  public SelectBookAdapterNT(SelectBibleBookContentListener listener,
                             List<BookTitles> bookTitlesList, int currentBookId) {
    super(listener, bookTitlesList, currentBookId);
    mTestamentId = 2;
    mNumberOfBooks = 27;
  }
}
