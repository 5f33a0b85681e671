package org.belnetor.mimir.nlp.tokenization;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;

/** A TokenStream implementation that tokenizes words into n-grams.
 * For example, the tri-grams for a snippet like:
 *
 * <pre>{@code
 * Jack and Jill came up
 * }</pre>
 *
 * would include
 *
 * <pre>{@code
 * "Jack and Jill", "and Jill came", "Jill came up"
 * }</pre>
 *
 * together with the shorter n-grams and the single words.
 */
public class NGramTokenStream extends TokenStream {
  /**
   * Holds the latest words (at most _gramLength) of the current run of adjacent words.
   */
  private Deque<String> _termsDeque;
  /**
   * Terms waiting for output, popped in LIFO order.
   */
  private Stack<String> _outputStack;
  private int _gramLength;
  private char _beginM2;
  private char _beginM1;
  private Set<String> _stopWords;

  /** Constructor
   * @param text A String representing the document being tokenized.
   * @param stopwords A Set of Strings of stopwords to be excluded from the
   *                  n-grams output.
   * @param gramLength The integer length of the n-grams.
   */
  public NGramTokenStream(String text, boolean caseSensitive,
                          Set<String> stopwords, int gramLength) {
    super(text, caseSensitive);
    _gramLength = gramLength;
    _stopWords = stopwords;
    _outputStack = new Stack<>();
    _termsDeque = new LinkedList<>();
  }

  /** Returns a String for the next n-grams in the document.
   */
  @Override
  protected String nextTerm() {
    if (_outputStack.isEmpty()) {
      loadStack();
    }
    // A null term from moveMarkers pushes nothing, so an empty stack here means the document is
    // exhausted.
    if (_outputStack.isEmpty()) {
      return null;
    }
    return _outputStack.pop();
  }

  /** Tries to load the next tokens from the document.
   */
  protected void loadStack() {
    String term = moveMarkers();
    if (term == null) {
      _resetDeque(term, true);
    } else {
      // Words continue an n-gram only when separated by one space or newline that follows a word
      // character. The same rule applies in BigramTokenStream.
      if (begin >= 2 && begin < docLength) {
        _beginM1 = document[begin-1];
        _beginM2 = document[begin-2];
        if (_beginM1 == ' ' || _beginM1 == '\n') {
          if (Character.isLetterOrDigit(_beginM2) || _beginM2 == '\'') {
            _resetDeque(term, false);
          } else {
            _resetDeque(term, true);
          }
        } else {
          _resetDeque(term, true);
        }
      } else {
        _resetDeque(term, false);
      }
    }
  }

  /**
   * Pushes every n-gram that ends at the newest word. For the deque [Jack, and, Jill] it pushes
   * "Jill", "and Jill", "Jack and Jill", which pop longest first. A one-word deque pushes nothing,
   * because that word was already pushed in _resetDeque.
   */
  private void _dumpTerms() {
    if (_termsDeque.size() > 1) {
      Iterator<String> deque_iter = _termsDeque.descendingIterator();
      String gram = null;
      while (deque_iter.hasNext()) {
        String term = deque_iter.next();
        gram = (gram != null)? term + " " + gram : term;
        _outputStack.push(gram);
      }
    }
  }

  private void _resetDeque(String term, boolean beginNewGram) {
    if (term == null) {
      _termsDeque.clear();
    } else if (_stopWords != null && _stopWords.contains(term)) {
      _termsDeque.clear();
      _outputStack.push(term);
    } else {
      if (beginNewGram) {
        _termsDeque.clear();
        _termsDeque.add(term);
        _outputStack.push(term);
      } else {
        // This is a sliding window that drops the oldest word. gramLength must be at least 1: with
        // 0, pop() on an empty deque throws.
        if (_termsDeque.size() >= _gramLength) {
          _termsDeque.pop();
        }
        // The word will be alone in the deque, so _dumpTerms will not emit it.
        if (_termsDeque.size() == 0) {
          _outputStack.push(term);
        }
        _termsDeque.add(term);
      }
    }
    _dumpTerms();
  }
}
