package org.belnetor.mimir.nlp.tokenization;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/** TokenStream implementation for obtaining tokens out of a document
 * contained in a String, tokenizing it with an Apache Lucene analyzer.
 * 
 * This implementation is a base scaffold for child classes where other lucene analyzers
 * can be implemented.
 *
 */
public abstract class LuceneTokenStream extends TokenStream {

  protected Analyzer analyzer;
  protected org.apache.lucene.analysis.TokenStream stream;

  protected abstract Analyzer getAnalyzer();

  /**
   * The super constructor with a document is not called, so document, begin and end stay unset.
   * Terms come only from the Lucene stream.
   */
  public LuceneTokenStream(String doc, boolean caseSensitive) {
    doc = caseSensitive ? doc : doc.toLowerCase();

    // getAnalyzer() runs inside this constructor, before any subclass field initializers.
    analyzer = getAnalyzer();

    stream = analyzer.tokenStream(null, new StringReader(doc));
    try{
      // Lucene requires reset() before the first incrementToken().
      stream.reset();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Returns a String for the next term in the document.
   */
  @Override
  protected String nextTerm() {
    try {
      if (stream.incrementToken()) {
        CharTermAttribute att = stream.getAttribute(CharTermAttribute.class);
        return att.toString();
      } else {
        return null;
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
