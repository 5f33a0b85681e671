package org.belnetor.mimir.nlp.tokenization;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A token stream implementation that splits text according to a Delimiter,
 * e.g. commas or pipes
 *
 */
public class DelimitedTokenStream extends TokenStream {
    private Iterator<String> _tokens;

    /**
     * Constructor
     * @param sequence A String representing the document being
     *                 tokenized.
     * @param caseSensitive Boolean that is True when the case of the tokens is
     *                      preserved, and False when tokens are lowercased.
     * @param delimiter A String being the regular expression used to split
     *                  the text.
     */
    public DelimitedTokenStream(String sequence, boolean caseSensitive,
                                 String delimiter) {
        super(sequence, caseSensitive);
        // The delimiter is a regular expression applied to the document, which is lowercased
        // unless caseSensitive. String.split keeps leading and inner empty tokens and drops
        // trailing ones: "a,,b," with "," gives "a", "", "b". An empty document gives a single "".
        _tokens = Arrays.asList(
                            String.valueOf(document).split(delimiter)).iterator();
    }

    protected String nextTerm() {
        if (_tokens.hasNext()) {
            return _tokens.next();
        }
        return null;
    }
}
