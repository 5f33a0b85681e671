package org.belnetor.mimir.nlp.tokenization;

import java.util.Set;

/** A TokenStream implementation that outputs the words of a document
 * together with the bigrams formed by consecutive words, skipping bigrams
 * that contain stopwords. A bigram is only formed when both words are
 * separated by a single space or newline.
 */
public class BigramTokenStream extends TokenStream {
  /**
   * _termBefore holds the left word of a pending bigram and is null when the two latest words are
   * not adjacent.
   */
  private String _termBefore;
  private char _beginM2;
  private char _beginM1;
  private String _lastTerm;
  private Set<String> _stopWords;

  /** Constructor
   * @param text A String representing the document being tokenized.
   * @param stopwords A Set of Strings of stopwords to be excluded from the
   *                  bigrams output.
   */
  public BigramTokenStream(String text, boolean caseSensitive,
                           Set<String> stopwords) {
    super(text, caseSensitive);
    _stopWords = stopwords;
  }

  /** Returns a String for the next word or bigram in the document.
   */
  @Override
  protected String nextTerm() {
    // If we successfully constructed a bigram on the last pass
    if (_lastTerm != null &&
        _termBefore != null &&
        ( _stopWords == null ||
          (! _stopWords.contains(_lastTerm) &&
           ! _stopWords.contains(_termBefore)))) {
      // After the bigram, _termBefore is cleared so the next call reads a new word, while
      // _lastTerm becomes that word's left side.
      String bigram = _termBefore+" "+_lastTerm;
      _termBefore = null; // We'll still need the current last term.
      return bigram;
    }

    _termBefore = _lastTerm;
    // We need to grab the next word, then make sure it directly follows the
    // previous one after a single space or newline.
    _lastTerm = moveMarkers();
    // begin - 2 must be a valid index. At the end of the document _lastTerm is null, so no bigram
    // forms.
    if (begin >= 2 && begin < docLength) {
      _beginM1 = document[begin - 1];
      if (_beginM1 == ' ' || _beginM1 == '\n') {
        _beginM2 = document[begin - 2];
        // The separator counts as single only if the character before it belongs to a word, so "a
        // b" or "a, b" form no bigram.
        if (! (Character.isLetterOrDigit(_beginM2) || _beginM2 == '\'')) {
          _termBefore = null;
        }
      } else {
        _termBefore = null;
      }
    }
    return _lastTerm;
  }
}
