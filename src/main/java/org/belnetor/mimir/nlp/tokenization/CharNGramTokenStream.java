package org.belnetor.mimir.nlp.tokenization;

/** TokenStream implementation that tokenizes words into Character n-grams,
 * using the maxLength parameter.
 *
 * <p>Starting at every letter of a word, the n-grams of increasing length
 * up to maxLength (and not crossing the end of the word) are returned.
 * For instance, with a maxLength of 3 the n-grams for a snippet like:
 *
 * <pre>
 * Jack
 * </pre>
 *
 * would be
 *
 * <pre>
 * "J" "Ja" "Jac" "a" "ac" "ack" "c" "ck" "k"
 * </pre>
 *
 */
public class CharNGramTokenStream extends TokenStream {

    private int maxLength;

    /**
     * This constructor sets no document.
     */
    public CharNGramTokenStream (int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Constructor
     * @param text A String representing the document being tokenized.
     * @param caseSensitive A boolean set to True when the tokens should be
     *                      returned in their original case.
     * @param maxLength The maximum integer length of the n-grams.
     */
    public CharNGramTokenStream (String text, Boolean caseSensitive,
                                int maxLength) {
        super (text, caseSensitive);
        this.maxLength = maxLength;
        // The first n-gram starts at the first letter, like every later one.
        while (begin < docLength && !Character.isLetter (document[begin])) {
            begin++;
        }
        end = begin;
    }

    /**
     * Returns a String for the next character n-gram in the document.
     */
    protected String nextTerm() {
        String term = null;
        // The n-gram spans begin to end inclusive.
        if (begin < document.length) {
            term = new String(document, begin, end-begin+1);
        }
        moveMarkers();

        return term;
    }

    @Override
    protected String moveMarkers () {
        // Extend the current n-gram while it is shorter than maxLength and the next character is a
        // letter. Otherwise start a length-1 n-gram at the next letter. For "Jack" with maxLength
        // 3 this gives "J", "Ja", "Jac", then "a".
        if (end-begin+1 < maxLength && end < docLength-1 &&
                    Character.isLetter (document[end+1])) {
            end ++;
        } else {
            begin++;
            while (begin < docLength && !Character.isLetter (document[begin])) {
                begin++;
            }
            end = begin;
        }
        // Callers read only the markers, so no term is built here.
        return null;
    }
}
