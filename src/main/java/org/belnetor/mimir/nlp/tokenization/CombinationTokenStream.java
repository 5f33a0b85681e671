package org.belnetor.mimir.nlp.tokenization;

/**
 * This class has no document of its own. It returns every term of ts1, then those of ts2.
 */
public class CombinationTokenStream extends TokenStream {
    private TokenStream _ts1;
    private TokenStream _ts2;

    public CombinationTokenStream(TokenStream ts1, TokenStream ts2) {
        _ts1 = ts1;
        _ts2 = ts2;
    }

    /** Returns a String for the next word in the document.
     */
    protected String nextTerm() {
        // ts1 is queried first on every call, even after it has returned null.
        String term = _ts1.nextTerm();
        return (term != null) ? term : _ts2.nextTerm();
    }
}
