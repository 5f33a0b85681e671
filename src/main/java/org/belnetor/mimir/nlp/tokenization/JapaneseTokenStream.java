package org.belnetor.mimir.nlp.tokenization;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.ja.JapaneseAnalyzer;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;

public class JapaneseTokenStream extends LuceneTokenStream {

    /**
     * Constructor
     * @param text A String representing the document being tokenized.
     * @param caseSensitive Boolean that is True when case is preserved,
     *                      False when tokens are lowercased.
     */
    public JapaneseTokenStream(String text, boolean caseSensitive) {
        super(text, caseSensitive);
    }

    /**
     * This is called from the LuceneTokenStream constructor before subclass fields are set, so it
     * must not rely on instance state.
     */
    protected Analyzer getAnalyzer() {
        return createAnalyzer();
    }

    /**
     * No user dictionary is used. SEARCH mode also splits compound nouns. The empty stopword set
     * and empty stop-tag set (stems) mean no token is dropped by either.
     */
    public static JapaneseAnalyzer createAnalyzer() {
        CharArraySet stops = new CharArraySet(0, false);
        Set<String> stems = new HashSet<>();
        return new JapaneseAnalyzer(null, JapaneseTokenizer.Mode.SEARCH, stops, stems);
    }
}
