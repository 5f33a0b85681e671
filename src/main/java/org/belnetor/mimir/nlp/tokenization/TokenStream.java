package org.belnetor.mimir.nlp.tokenization;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** TokenStream implementation for obtaining tokens out of a document separated
 * with spaces and punctuation marks.
 * This TokenStream works with a single document contained in a String,
 * tokenizing it.
 *
 */
public abstract class TokenStream implements Closeable, Iterable<String> {
  /**
   * Longer runs are cut into consecutive pieces: a 40-letter word gives tokens of 32 and 8
   * characters.
   */
  protected static final int MAX_TERM_LENGTH = 32;

  protected int docLength;
  protected int begin;
  protected int end;
  protected char[] document;

  /** Returns a String for the next word in the document.
   */
  abstract protected String nextTerm();

  /** Empty constructor.
   */
  public TokenStream() {
  }

  /** Constructor
   * @param doc A String representing the document being tokenized.
   * @param caseSensitive Boolean that is True when the case of the tokens is
   *                      preserved, and False when tokens are lowercased.
   */
  public TokenStream(String doc, boolean caseSensitive) {
    setDocument(doc, caseSensitive);
  }

  // if caseSensitive is not set, assume case-sensitivity
  protected void setDocument(String doc) {
    setDocument(doc, true);
  }

  protected void setDocument(String doc, boolean caseSensitive) {
    // A null document is treated as empty. The markers restart at 0.
    if (doc != null) {
      if (caseSensitive) {
        document = doc.toCharArray();
      } else {
        document = doc.toLowerCase().toCharArray();
      }
    } else {
      document = (new String()).toCharArray();
    }
    end = 0;
    begin = 0;
    docLength = document.length;
  }

  /** Marks the bounds of the next token in the document
   */
  protected String moveMarkers() {
    // Returns the next run that starts at a letter or digit and continues through letters, digits
    // and apostrophes, or null at the end. "don't stop" gives "don't", then "stop".
    String term = null;
    begin = end;
    while (begin < docLength && !Character.isLetterOrDigit(document[begin]))
      begin++;
    // If begin reached docLength, end passes it too, but no term is built.
    end = begin + 1;
    while (end < docLength && (Character.isLetterOrDigit(document[end]) || document[end] == '\'') && (end - begin) < MAX_TERM_LENGTH)
      end ++;

    if (begin < docLength)
      term = new String(document, begin, end - begin);

    return term;
  }

  /** Returns the document to be tokenized as an array of chars.
   */
  public char[] getDocument() {
    return document;
  }

  /** Returns a String with the content of the document
   */
  @Override
  public String toString() {
    return new String(document);
  }

  /** Returns a List<String> with the tokens in the document.
   */
  public List<String> toList() {
    // This consumes the stream and closes it. Streams keep their position, so a second iteration
    // does not restart from the beginning.
    List<String> termList = new ArrayList<>();
    for (String term: this) {
      termList.add(term);
    }
    close();
    return termList;
  }

  /** Returns a TokenIterator object over this TokenStream.
   */
  @Override
  public Iterator<String> iterator() {
    return new TokenIterator();
  }

  /** Releases system resources associated with this stream.
   */
  public void close() {
  }

  // Default attribute that implements an iterator over a TokenStream
  private class TokenIterator implements Iterator<String> {
    private String term;

    TokenIterator() {
      // The iterator reads one term ahead, so creating it already consumes a term from the stream.
      term = nextTerm();
    }

    @Override
    public boolean hasNext() {
      return term != null;
    }

    @Override
    public void remove() {
    }

    @Override
    public String next() {
      String current = term;
      term = nextTerm();
      return current;
    }
  }
}
