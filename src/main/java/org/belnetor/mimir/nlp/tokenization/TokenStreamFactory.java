package org.belnetor.mimir.nlp.tokenization;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.belnetor.mimir.utils.Json;
import org.trie4j.doublearray.DoubleArray;
import org.trie4j.patricia.PatriciaTrie;

/**
 * A factory for instantiating TokenStreams.  This class serves as the API to
 * instantiating TokenStreams and obtaining a List<> of the tokens from the
 * stream.
 *
 * Also, all tasks beyond default delimited tokenization are handled here as
 * well as the combinations of requirements (n-grams, stop-words,
 * case sensitivity, patterns, etc.)
 *
 * @see org.belnetor.mimir.nlp.tokenization.TokenStream
 */
public abstract class TokenStreamFactory {

    public static final String ALL_MODE = "all";
    public static final String FULL_TERMS_MODE = "full_terms_only";
    public static final String CHARACTER_MODE = "characters";

    // default, no n-grams
    protected int _gram = -1;
    protected boolean _case = false;
    protected boolean _fullTerm = false;
    protected HashSet<String> _stopWords = null;
    protected Pattern[] _patterns = null;
    protected String _delimiter = null;

    /**
     * The max length of a full term.
     */
    private static final int _MAX_FULL_TERM_LENGTH = 256;

    /**
     * Get a TokenStream for streaming the tokenization over input.
     *
     * @param input The input to tokenize.
     * @return A TokenStream that tokenizes the input.
     */
    public abstract TokenStream getStream(final String input);

    /**
     * Static convenience method for getting a TokenStreamFactory for
     * tokenizing text.  This assumes a 'term_analysis' field exists inside
     * of the supplied JsonNode tree.  If it does not exist, then the supplied
     * json will be treated as root JsonNode for the underlying descriptor
     * that contains the analysis fields (such as 'token_mode').
     */
    public static TokenStreamFactory getTextBuilder(final JsonNode json) {
        // When the "term_analysis" wrapper is absent, the given node itself is read as the
        // analysis descriptor, so both shapes are accepted.
        JsonNode tnode = json;
        if (json.has("term_analysis")) {
            tnode = json.get("term_analysis");
        }
        String lang = Json.getString(tnode, "language", "none");
        String mode = Json.getString(tnode, "token_mode", "tokens_only");
        boolean caseSense = Json.getBoolean(tnode, "case_sensitive", false);
        int gram = 1;
        // An explicit "ngrams" value takes precedence over the "bigrams" flag; when neither is
        // given, single tokens (gram 1) are used.
        if (tnode.has("ngrams")) {
            gram = tnode.get("ngrams").asInt();
        } else if (tnode.has("bigrams") && tnode.get("bigrams").asBoolean()) {
            // bigrams flag
            gram = 2;
        }

        // tag_cloud terms for Chinese:
        Set<String> sw = null;
        // For Chinese, the first element of each "tag_cloud" entry is collected and passed as the
        // stop-word argument, but the full getBuilder ignores stop words for "zh". The "tag_cloud"
        // array is read from the outer json's summary, where TokenField reads it, and must be
        // present here.
        if (lang != null && lang.equals("zh")) {
            JsonNode tags = json.get("summary").get("tag_cloud");
            sw = new HashSet<String>(tags.size());
            for (int i = 0; i < tags.size(); i++) {
                sw.add(tags.get(i).get(0).asText());
            }
        }

        // Patterns are always null on this path, so setTokenMode runs and "all" mode appends the
        // full input as an extra term.
        return getBuilder(
            lang,
            mode,
            gram,
            caseSense,
            sw,
            null);
    }

    /**
     * Static convenience method for getting a TokenStreamFactory for
     * tokenizing items.  This requires an 'item_analysis' field with a
     * 'separator' inside of the supplied JsonNode tree.
     */
    public static TokenStreamFactory getItemsBuilder(final JsonNode fjson) {
        // Items are split only on the configured separator and keep their case, because _case is
        // forced to true.
        TokenStreamFactory builder = new DelimitedStreamFactory();
        JsonNode opt = fjson.get("item_analysis");
        // The "item_analysis" node and its "separator" are required here; no default is applied.
        builder._delimiter = opt.get("separator").asText();
        builder._case = true;
        return builder;
    }

    /**
     * Static convenience method for getting the proper TokenStreamFactory
     * given the Json definition of the field.
     */
    public static TokenStreamFactory getBuilder(final JsonNode json) {
        // Fields without an "optype" are treated as text.
        String optype = "text";
        if (json.has("optype")) {
            optype = json.get("optype").asText();
        }

        if (optype.equals("items")) {
            return getItemsBuilder(json);
        } else if (optype.equals("text")) {
            return getTextBuilder(json);
        }

        String message = "Cannot tokenize optype '" + optype + "'!";
        throw new IllegalArgumentException(message);
    }

    /**
     * Static convenience method for instantiating the proper TokenStreamFactory
     * from user input.
     */
    public static TokenStreamFactory getBuilder(
            final String tokenMode,
            final boolean caseSense,
            final Set<String> tokensOnly) {

        TokenStreamFactory builder = null;
        // Character and full-term modes take precedence over the dictionary, so tokensOnly is used
        // only in other modes. "all" and "full_terms_only" add the whole input as a term.
        if (tokenMode.equals(CHARACTER_MODE)) {
            builder = new CharNGramStreamFactory();
        } else if (tokenMode.equals(FULL_TERMS_MODE)) {
            builder = new NullStreamFactory();
        } else {
            // The dictionary trie is built eagerly from tokensOnly, so a null set fails here.
            builder = new DictionaryStreamFactory(tokensOnly);
        }
        builder._case = caseSense;
        builder.setTokenMode(tokenMode);
        return builder;
    }

    /**
     * Static convenience method for instantiating the proper TokenStreamFactory
     * from user input.
     */
    public static TokenStreamFactory getBuilder(
            final String lang,
            final String tokenMode,
            final int ngram,
            final boolean caseSense,
            final Set<String> stopWords,
            final List<String> patterns) {
        
        TokenStreamFactory builder = null;
        // Branch order matters. Token mode is checked before language, and language before ngram
        // count, so for example "zh" with ngram 3 gives Chinese n-grams rather than word n-grams.
        if (tokenMode.equals(CHARACTER_MODE)) {
            builder = new CharNGramStreamFactory();
        } else if (tokenMode.equals(FULL_TERMS_MODE)) {
            builder = new NullStreamFactory();
        } else if (lang != null && lang.equals("zh")) {
            if (ngram > 1) {
                builder = new ChineseNGramStreamFactory();
            } else {
                builder = new ChineseStreamFactory();
            }
        } else if (lang != null && lang.equals("ja")) {
            builder = new JapaneseStreamFactory();
        } else if (ngram == 2) {
            builder = new BigramStreamFactory();
        } else if (ngram > 2) {
            builder = new NGramStreamFactory();
        } else {
            builder = new LetterNumberStreamFactory();
        }

        // _gram is stored on every branch, but only the n-gram and char n-gram factories pass it
        // on to their streams.
        builder._gram = ngram;
        builder._case = caseSense;
        // Stop words are copied into a fresh set, so later changes to the caller's set do not
        // reach the factory.
        if (stopWords != null && (lang == null || !lang.equals("zh"))) {
            // Stop words are not filtered for Chinese.
            builder._stopWords = new HashSet<String>(stopWords);
        }

        // When patterns are given, the returned combination factory is new and setTokenMode is
        // never called on it. Full-term output is therefore off in that case, even for "all" or
        // "full_terms_only".
        if (patterns != null) {
            TokenStreamFactory sf = new RegexStreamFactory();
            sf._case = caseSense;
            sf._patterns = new Pattern[patterns.size()];
            for (int i = 0; i < patterns.size(); i++) {
                // Pattern.compile throws PatternSyntaxException on a malformed pattern, so
                // building the factory fails early rather than at tokenization.
                sf._patterns[i] = Pattern.compile(patterns.get(i));
            }
            // If patterns are set, we need to tokenize both with and
            // without them--they are in addition to the other tokenization.
            builder = new CombinationStreamFactory(builder, sf);
        } else {
            builder._patterns = null;
            // Only "all" and "full_terms_only" turn on appending the whole input as a term.
            builder.setTokenMode(tokenMode);
        }
        return builder;
    }

    /**
     * This returns null for a null or empty collection, so callers must handle a null trie. An
     * input that is already a DoubleArray is returned as is, without copying.
     */
    public static DoubleArray toDoubleArrayTrie(Collection<String> data) {
        DoubleArray trie = null;
        if (data instanceof DoubleArray) {
            trie = (DoubleArray)data;
        } else if (data != null && !data.isEmpty()) {
            PatriciaTrie patriciaTrie = new PatriciaTrie();
            for (String chunk : data) {
                patriciaTrie.insert(chunk);
            }
            trie = new DoubleArray(patriciaTrie);
        }
        return trie;
    }

    /**
     * Primary interface for accessing tokenization given input.
     *
     * @param input The input String to be tokenized.
     *
     * Note the return type makes this memory intensive.  For the memory
     * constrained variant, see getStream().
     *
     * @return a List<String> of the tokens from the input string.
     */
    public List<String> getTokenList(final String input) {
        // A null stream, which the full-terms-only factory always returns, becomes an empty list,
        // so full-term handling can still append to it.
        List<String> list = null;
        TokenStream stream = getStream(input);
        if (stream != null) {
            list = stream.toList();
        } else {
            list = new ArrayList<String>();
        }

        // Inputs of 256 characters or more are never added as a full term. For example, 255
        // characters qualify and 256 do not.
        if (_fullTerm && input.length() < _MAX_FULL_TERM_LENGTH) {
            // the total string is a term as well, added unless
            // it is already the only token
            String full = input;
            if (!_case) {
                full = full.toLowerCase();
            }

            // The full term is skipped only when it equals the one and only token. For example,
            // "token1" yields ["token1"] rather than a duplicate.
            if (list.size() != 1 || !full.equals(list.get(0))) {
                list.add(full);
            }
        }
        return list;
    }

    private void setTokenMode(String tokenMode) {
        if (tokenMode.equals(ALL_MODE)
            || tokenMode.equals(FULL_TERMS_MODE)) {

            _fullTerm = true;
        } else {
            _fullTerm = false;
        }
    }

    /**
     * Private class definitions for the different tokenizer factories
     * based on language features.
     */
    private static class LetterNumberStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public TokenStream getStream(String input) {
            return new LetterNumberTokenStream(input, _case);
        }
    }

    private static class JapaneseStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public TokenStream getStream(String input) {
            return new JapaneseTokenStream(input, _case);
        }
    }

    private static class ChineseStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public TokenStream getStream(String input) {
            return new ChineseTokenStream(input, _case);
        }
    }

    private static class ChineseNGramStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public TokenStream getStream(String input) {
            return new ChineseNGramTokenStream(input, _case);
        }
    }

    private static class BigramStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public TokenStream getStream(String input) {
            return new BigramTokenStream(input, _case, _stopWords);
        }
    }

    private static class NGramStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public TokenStream getStream(String input) {
            return new NGramTokenStream(input, _case, _stopWords, _gram);
        }
    }

    private static class CharNGramStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private static final long serialVersionUID = 1L;
 
        @Override
        public TokenStream getStream(String input) {
            return new CharNGramTokenStream(input, _case, _gram);
        }
    }
    
    private static class DictionaryStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        /**
         * The trie is built once per factory and handed to every stream, so streams share it.
         */
        private DictionaryTokenStream.TrieNode _rootNode;

        private static final long serialVersionUID = 1L;

        public DictionaryStreamFactory(final Iterable<String> tags) {
            _rootNode = new DictionaryTokenStream.TrieNode();
            for (String tag : tags) {
                // Tags are inserted exactly as given, with no case folding here.
                _rootNode.insert(tag.toCharArray(), 0);
            }
        }

        @Override
        public TokenStream getStream(final String input) {
            return new DictionaryTokenStream(input, _case, _rootNode);
        }
    }

    private static class RegexStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public TokenStream getStream(String input) {
            return new RegexTokenStream(input, _case, _patterns);
        }
    }

    private static class DelimitedStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public TokenStream getStream(String input) {
            return new DelimitedTokenStream(input, _case, _delimiter);
        }
    }

    private static class NullStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public TokenStream getStream(String input) {
            // Returning null signals to getTokenList that there are no sub-tokens and only the
            // full term may be produced.
            return null;
        }
    }

    private static class CombinationStreamFactory
            extends TokenStreamFactory
            implements Serializable {

        private TokenStreamFactory _sf1, _sf2;
        private static final long serialVersionUID = 1L;

        public CombinationStreamFactory(
            final TokenStreamFactory sf1,
            final TokenStreamFactory sf2) {

            _sf1 = sf1;
            _sf2 = sf2;
        }

        @Override
        public TokenStream getStream(String input) {
            // Both streams get the same input. The base tokens go first and the regex tokens
            // second.
            TokenStream s1 = _sf1.getStream(input);
            TokenStream s2 = _sf2.getStream(input);
            return new CombinationTokenStream(s1, s2);
        }
    }
}
