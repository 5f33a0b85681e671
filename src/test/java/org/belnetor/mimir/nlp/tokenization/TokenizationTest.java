/*
 * Builds factories through the static getBuilder overloads of TokenStreamFactory and checks the
 * exact list that getTokenList returns for sample inputs. Each test makes its own factory, so no
 * state is shared between tests. The cases cover language and n-gram selection, stop words, case
 * handling, full-term mode, regex patterns, character n-grams, dictionary matching and the JSON
 * field path.
 */
package org.belnetor.mimir.nlp.tokenization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.belnetor.mimir.utils.Json;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for over-all tokenization setup through TokenStreamFactory.
 */
public class TokenizationTest {

    /**
     * The expected array is copied into an ArrayList and compared with List.equals, so the result
     * must be a List holding the same elements in the same order, duplicates included.
     */
    public void compare(final String[] expected, final Collection<String> result) {
        List<String> comp = new ArrayList<String>();
        for (String word : expected) {
            comp.add(word);
        }
        Assert.assertTrue(comp.toString() + " != " + result.toString(), comp.equals(result));
    }

    @Test
    public void tokenize() {
        // With "en", n-gram 1 and no patterns, the factory is a LetterNumberStreamFactory;
        // "single" leaves full-term mode off, and case-insensitivity lowercases every token.
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "en", "single", 1, false,
            null, null);

        List<String> result = builder.getTokenList(
            "Some people and some ANIMALS, not all people.");

        compare(
            new String[] {
                "some", "people", "and", "some",
                "animals", "not", "all", "people"
            },
            result);
    }

    @Test
    public void caseSensitive() {
        // "all" turns full-term mode on; the 46-character input is under the 256 limit, so the
        // whole sentence, kept as typed because of case sensitivity, is appended last.
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "en", "all", 1, true,
            null, null);

        String input = "Some people and some ANIMALS, not all people.";
        List<String> result = builder.getTokenList(input);

        compare(
            new String[] {
                "Some", "people", "and", "some",
                "ANIMALS", "not", "all", "people",
                input
            },
            result);
    }

    @Test
    public void nGrams() {
        // An n-gram of 3 with "en" selects NGramStreamFactory and copies the stop-word set; the
        // expected list keeps "and" as a single word but has no phrase across it or across the
        // comma.
        Set<String> stopWords = new HashSet<String>();
        stopWords.add("and");
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "en", "single", 3, false,
            stopWords, null);

        List<String> result = builder.getTokenList(
            "Some people and some animals, not all people.");

        compare(
            new String[] {
                "some", "some people", "people", "and", "some",
                "some animals", "animals", "not", "not all", "all",
                "not all people", "all people", "people"
            },
            result);
    }

    @Test
    public void fullTerms() {
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "en", "all", 1, false,
            null, null);

        // The stream gives the single token "token1", which equals the full input, so getTokenList
        // does not add it a second time.
        List<String> result = builder.getTokenList(
            "token1");

        compare(
            new String[] {
                "token1"
            },
            result);

        // Two tokens now, so the size check fails and the full input is appended.
        result = builder.getTokenList(
            "token1 token2");

        compare(
            new String[] {
                "token1", "token2", "token1 token2"
            },
            result);
    }

    @Test
    public void nGramsChinese() {
        Set<String> stopWords = new HashSet<String>();
        stopWords.add("\u9c77\u68a8");
        // For "zh" the stop words are never copied into the factory, and n-gram 2 picks
        // ChineseNGramStreamFactory; the expected output has no bigrams across the spaces.
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "zh", "single", 2, false,
            stopWords, null);

        List<String> result = builder.getTokenList(
            "charles \u9c77\u68a8 parker");

        compare(
            new String[] { "charles", "\u9c77\u68a8", "parker" },
            result);
    }

    @Test
    public void nGramsChineseFirstTerm() {
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "zh", "single", 2, false,
            null, null);

        compare(new String[] { "\u96fb\u8166" }, builder.getTokenList("\u96fb\u8166"));
    }

    /**
     * getBuilder sees optype "text", reads term_analysis, turns "bigrams": true into n-gram 2, and
     * for "zh" reads summary.tag_cloud from the outer object, so the summary has to be there. The
     * single quotes are swapped for double quotes to make valid JSON.
     */
    @Test
    public void chineseTextField() {
        // A field description as TokenField hands it, with the tag cloud in its summary
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(Json.parseObject(
            ("{'optype': 'text', 'term_analysis': {'language': 'zh', 'bigrams': true},"
             + " 'summary': {'tag_cloud': [['\u96fb\u8166', 1]]}}").replace('\'', '"')));

        compare(new String[] { "\u96fb\u8166" }, builder.getTokenList("\u96fb\u8166"));
    }

    @Test
    public void regexMatches() {
        // Because patterns are given, the result is a CombinationStreamFactory of the word
        // tokenizer and a RegexStreamFactory. The expected output puts the word tokens first, then
        // one "<regex>...</regex>" marker per match: two for \d+ (555 and 42) and one for "ow" in
        // "now".
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "en", "single", 1, false,
            null, Arrays.asList("\\d+", "ow"));

        compare(
            new String[] {
                "call", "555", "now", "42",
                "<regex>\\d+</regex>", "<regex>\\d+</regex>", "<regex>ow</regex>"
            },
            builder.getTokenList("Call 555 now 42"));
    }

    @Test
    public void characterNGrams() {
        // Character mode uses CharNGramStreamFactory with _gram 2; each word gives its single
        // characters and its bigrams, and the parentheses and the space split the words.
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "en", "characters", 2, false,
            null, null);

        compare(
            new String[] { "h", "hi", "i", "y", "yo", "o" },
            builder.getTokenList("(hi) yo"));
    }

    @Test
    public void dictionaryTokens() {
        Set<String> tokenOnly = new HashSet<String>();
        tokenOnly.add("\u9c77\u68a8");
        tokenOnly.add("charles");
        // The three-argument getBuilder with "single" builds a DictionaryStreamFactory, so only
        // dictionary entries are returned and "parker" is dropped.
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "single", false,
            tokenOnly);

        List<String> result = builder.getTokenList(
            "charles \u9c77\u68a8 parker");

        compare(
            new String[] { "charles", "\u9c77\u68a8" },
            result);

        result = builder.getTokenList(
            "charles \u9c77 \u68a8 parker");

        compare(
            new String[] { "charles" },
            result);

        result = builder.getTokenList(
            "\u9c77 \u68a8 parker");

        compare(
            new String[] {
            },
            result);

        // "charles" inside "charlesp" is not matched, since a Latin letter follows it.
        result = builder.getTokenList(
            "charlesp \u9c77\u68a8");

        compare(
            new String[] { "\u9c77\u68a8" },
            result);

    }

    @Test
    public void dictionaryNGrams() {
        Set<String> tokenOnly = new HashSet<String>();
        tokenOnly.add("\u9c77\u68a8");
        tokenOnly.add("\u9c77\u68a8\u9c77");
        tokenOnly.add("charles");
        // The second "charles" is absorbed by the HashSet, so the trie gets each entry once.
        tokenOnly.add("charles");
        tokenOnly.add("charles parker");
        tokenOnly.add("*dr. charles parker");
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "single", false,
            tokenOnly);

        // Entries may overlap and may hold punctuation; the entry beginning with "*" is found
        // after the leading junk, and "Charles" matches once lowercased.
        List<String> result = builder.getTokenList(
            "$*#)*dr. Charles parker#$*(");

        compare(
            new String[] {
                "*dr. charles parker", "charles", "charles parker",
            },
            result);

        result = builder.getTokenList(
            "charles \u9c77\u68a8\u9c77 parker");

        compare(
            new String[] { "charles", "\u9c77\u68a8", "\u9c77\u68a8\u9c77" },
            result);

        result = builder.getTokenList(
            "\u9c77\u68a8\u9c77");

        compare(
            new String[] {
                "\u9c77\u68a8", "\u9c77\u68a8\u9c77"
            },
            result);

        // A switch between Latin and CJK characters counts as a boundary, so "charles" is matched
        // on both sides.
        result = builder.getTokenList(
            "charles\u9c77\u68a8charles");

        compare(
            new String[] {
                "charles", "\u9c77\u68a8", "charles"
            },
            result);
    }

    @Test
    public void dictionaryFullTerms() {
        // Full-terms-only mode gives the whole input, whatever the dictionary holds.
        Set<String> tokenOnly = new HashSet<String>();
        tokenOnly.add("york");
        // "full_terms_only" picks NullStreamFactory, whose stream is null, so the list starts
        // empty and only the lowercased input is added; the dictionary is never used.
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "full_terms_only", false,
            tokenOnly);

        compare(
            new String[] { "new york" },
            builder.getTokenList("New York"));
    }

    @Test
    public void dictionaryDigitsAndCase() {
        Set<String> tokenOnly = new HashSet<String>();
        tokenOnly.add("\u9c77\u68a81985Right?Yes!");
        tokenOnly.add("1984");
        tokenOnly.add("CHARLES42");
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "single", true,
            tokenOnly);

        // Case sensitivity makes "right" and "CHARLEs42" fail their entries, so nothing matches.
        List<String> result = builder.getTokenList(
            "\u9c77\u68a81985right?Yes! CHARLEs42");

        compare(
            new String[] {
            },
            result);

        result = builder.getTokenList(
            "\u9c77\u68a81985Right?Yes! CHARLES42");

        compare(
            new String[] {
                "\u9c77\u68a81985Right?Yes!",
                "CHARLES42"
            },
            result);

        // "CHARLES42" followed by more digits is not matched, and neither is the "1984" inside it.
        result = builder.getTokenList(
            "1984 CHARLES421984");

        compare(
            new String[] {
                "1984"
            },
            result);

    }

    @Test
    public void simplification() {
        TokenStreamFactory builder = TokenStreamFactory.getBuilder(
            "zh", "all", 2, false,
            null, null);

        // One "zh" bigram factory with full-term mode is reused for 8192 calls, and each call has
        // to return at least one token.
        for (int i = 0; i < 8 * 1024; i++) {
            Assert.assertTrue(builder.getTokenList("\u9c77\u68a8\u9c77\u68a8\u9c77\u9c77\u68a8\u9c77\u9c77\u68a8\u9c77\u68a8").size() > 0);
        }
    }
}
