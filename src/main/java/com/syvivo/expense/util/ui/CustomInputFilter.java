package com.syvivo.expense.util.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops unwanted characters from typed or pasted text. Mode 0 drops every whitespace character
 * (logins, passwords, currency codes); mode 1 drops line breaks (single-line names and texts).
 */
public class CustomInputFilter implements InputFilter {

  private final byte mode;

  public CustomInputFilter(final byte mode) {
    this.mode = mode;
  }

  /**
   * Returns null (keep the input as it is) when nothing is dropped, otherwise the input without
   * the dropped characters.
   */
  public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest,
      final int dstart, final int dend) {
    final StringBuilder kept = new StringBuilder(end - start);
    for (int i = start; i < end; i++) {
      final char c = source.charAt(i);
      if (!isDropped(c)) {
        kept.append(c);
      }
    }
    return (kept.length() == end - start) ? null : kept;
  }

  private boolean isDropped(final char c) {
    if (this.mode == 0) {
      return Character.isWhitespace(c);
    }
    return (c == '\n') || (c == '\r');
  }

}
