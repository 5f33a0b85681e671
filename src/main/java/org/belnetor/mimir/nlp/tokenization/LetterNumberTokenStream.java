package org.belnetor.mimir.nlp.tokenization;

/**
 * Tokens are runs of letters, digits and inner apostrophes, each at most MAX_TERM_LENGTH
 * characters.
 */
public class LetterNumberTokenStream extends TokenStream {

  /** Constructor
   * @param text A String representing the document being tokenized.
   * @param caseSensitive A boolean that if True, preserves tokens' case.
   */
  public LetterNumberTokenStream(String text, boolean caseSensitive) {
    super(text, caseSensitive);
  }

  /** Returns a String for the next word in the document.
   */
  @Override
  protected String nextTerm() {
    return moveMarkers();
  }
}
