/*
 * Configures the base book adapter for 39 books and testament id 1; because 39 is over 30, each
 * row maps to book id position plus one.
 */
package com.fenrelix.AmharicBible.Adapters;

import com.fenrelix.AmharicBible.Interfaces.SelectBibleBookContentListener;
import com.fenrelix.AmharicBible.Objects.BookTitles;

import java.util.List;

public class SelectBookAdapterOT extends SelectBookAdapter {
  public SelectBookAdapterOT(SelectBibleBookContentListener listener,
                             List<BookTitles> bookTitlesList, int currentBookId) {
    super(listener, bookTitlesList, currentBookId);
    mTestamentId = 1;
    mNumberOfBooks = 39;
  }
}
