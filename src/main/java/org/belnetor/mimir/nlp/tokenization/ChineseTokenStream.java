/*
 * Cuts the document into runs with moveMarkers: either a run of Han characters, or a run of other
 * letters, digits and apostrophes capped at MAX_TERM_LENGTH. getNext returns non-Han runs and
 * one-character Han runs as they are, and hands a longer Han run to a SmartChineseAnalyzer stream.
 * It then drains that stream token by token before moving the markers again. stringsFromStream
 * counts the tokens taken from the current analyzer stream and is reset to 0 each time a term
 * comes from moveMarkers.
 */
package org.belnetor.mimir.nlp.tokenization;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/** TokenStream implementation for obtaining Chinese tokens out of a document.
 * This TokenStream works with a single document contained in a String,
 * splitting runs of Chinese characters with Lucene's SmartChineseAnalyzer.
 *
 */
public class ChineseTokenStream extends TokenStream {
  protected static Character.UnicodeScript HAN = Character.UnicodeScript.HAN;
  protected static Character.UnicodeScript CMN = Character.UnicodeScript.COMMON;
  protected static Class<CharTermAttribute> TERM = CharTermAttribute.class;

  private Analyzer analyzer;
  private org.apache.lucene.analysis.TokenStream stream;
  protected int stringsFromStream;

  public ChineseTokenStream(String doc, boolean caseSensitive) {
    super(doc, caseSensitive);
    // The false argument leaves out the analyzer's default stopword set, so every word in a Han
    // run can come back as a token.
    analyzer = new SmartChineseAnalyzer(false);
    stream = null;
    stringsFromStream = 0;
  }

  private void setChineseString(String str) {
    try{
      stream = analyzer.tokenStream(null, str);
      // Lucene requires reset before the first incrementToken call on a new stream.
      stream.reset();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Returns a String for the next word in the document.
   */
  @Override
  protected String nextTerm() {
    return getNext();
  }

  protected String getNext() {
    String term = null;
    if (stream != null) {
      // The space is not a letter or digit, so the loop body runs at least once.
      term = " "; // dummy string to kick off the loop
      try {
        // Analyzer tokens whose first character is not a letter or digit, such as punctuation, are
        // skipped.
        while (term != null && !Character.isLetterOrDigit(term.charAt(0))) {
          if (stream.incrementToken()) {
            CharTermAttribute att = stream.getAttribute(TERM);
            term = att.toString();
          } else {
            term = null;
            // The spent stream is closed and dropped, so the next call takes the following run
            // from the document.
            stream.close();
            stream = null;
          }
        }
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    if (term == null) {
      term = moveMarkers();
      stringsFromStream = 0;
      if (term != null) {
        if (Character.UnicodeScript.of(term.charAt(0)) == HAN &&
            term.length() > 1) {
          setChineseString(term);
          // Recursing pulls the first token of the new stream; if the analyzer yields none, the
          // call falls back to moveMarkers.
          return getNext();
        } else {
          return term;
        }
      }
    } else {
      stringsFromStream++;
    }

    return term;
  }

  protected static boolean chineseChar(char chr) {
    return Character.UnicodeScript.of(chr) == HAN;
  }

  @Override
  protected String moveMarkers() {
    String term = null;
    // Resuming at end starts the search just after the previous run.
    begin = end;
    while (begin < docLength && !Character.isLetterOrDigit(document[begin]))
      begin++;
    end = begin + 1;
    // For "ab中文c", the first call returns "ab" because the non-Han loop stops at 中. The next call
    // returns "中文" and the call after that "c"; Han runs have no length cap.
    if (begin < docLength && Character.UnicodeScript.of(document[begin]) == HAN) {
      while (end < docLength && chineseChar(document[end]))
        end ++;
    } else {
      while (end < docLength && !chineseChar(document[end])
            && (Character.isLetterOrDigit(document[end]) || document[end] == '\'')
            && (end - begin) < MAX_TERM_LENGTH)
        end ++;
    }

    if (begin < docLength)
      term = new String(document, begin, end - begin);

    return term;
  }
}
