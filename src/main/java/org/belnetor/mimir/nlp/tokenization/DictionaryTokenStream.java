package org.belnetor.mimir.nlp.tokenization;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Finds dictionary words stored in a trie. Characters at or above BEGIN_CJK can start and end a
 * match anywhere. Other matches must start at a word start and end at a word boundary.
 */
public class DictionaryTokenStream extends TokenStream {

  /** Constructor
   */
  public DictionaryTokenStream(String text, boolean caseSensitive, TrieNode root) {
    super(text, caseSensitive);
    _root = root;
  }

  /** Returns a String for the next word in the document found in the
   * dictionary. All dictionary words starting at the same position are
   * returned, shortest first.
   */
  @Override
  protected String nextTerm() {
    // Scan forward until some position yields at least one word, or the document ends.
    while (_found.isEmpty() && begin < document.length) {
        _nextValidPositions();
    }

    if (_found.isEmpty()) {
      return null;
    }
    // Words are appended in order of increasing length, so pop() from the head returns the
    // shortest first.
    return _found.pop();
  }

  /** Sets begin and end markers if possible and calls _pushWords()
   * if there is something to find in there.
   */
  private void _nextValidPositions() {
    // A non-letter character can still start a match if it is a first character in the dictionary.
    while (begin < document.length && 
           !Character.isLetterOrDigit(document[begin]) &&
           !_root._nextNodes.containsKey(document[begin])) {
      begin ++;
    }
    // Collect the words starting here, then move begin past the rest of
    // the current word unless it is a CJK character
    if (begin < document.length) {
        _pushWords();
        begin++;

        // After a non-CJK start, skip the rest of that word, so matches never begin mid-word.
        // After a CJK character, the next character is tried.
        if (document[begin - 1] < BEGIN_CJK) {
          while (begin < document.length &&
            Character.isLetterOrDigit(document[begin]) &&
            document[begin] < BEGIN_CJK) {
            begin ++;
          }
        }
    }
    end = begin;
  }

  /** Find the words in the dictionary that start at the begin pointer.
     */
  private void _pushWords() {
    TrieNode node = _root._nextNodes.get(document[begin]);
    end = begin;
    while (node != null && end < document.length) {
      // After this increment, begin..end-1 are the characters consumed to reach node. _validWord
      // marks that span as a word.
      end ++;
      if (node._validWord) {
        if (end == document.length) {
          _found.add(new String(document, begin, end-begin));
        } else {
          // In a space separated language, a token must end at a
          // character that is not a letter or digit.
          char c = document[end];
          // The match is kept if it ends before a non-letter-or-digit, or if either its first
          // character or the following one is CJK.
          if ((!Character.isLetterOrDigit(c)) || 
            document[begin] >= BEGIN_CJK ||
            c >= BEGIN_CJK ) {
            _found.add(new String(document, begin, end-begin));
          }
          // Whether or not the character was alphabetic, we want to
          // keep moving, because it might be the case that the currently
          // saved word is not the longest in the used dictionary.
          node = node._nextNodes.get(c);
        }
      } else {
        if (end == document.length) {
          node = null;
        } else {
          node = node._nextNodes.get(document[end]);
        }
      }
    }
  }

  private TrieNode _root;
  private Deque<String> _found = new LinkedList<>();

  /**
   * Characters at or above this code are treated as CJK.
   */
  private static final char BEGIN_CJK = '\u2E80';

  public static class TrieNode {

    public TrieNode() {
        _validWord = false;
        _nextNodes = new HashMap<>();
    }

    // Builds the chain of nodes for the remaining characters of word
    private TrieNode(char[] word, int index) {
        _nextNodes = new HashMap<>();
        if (index == word.length) {
            _validWord = true;
        } else {
            TrieNode node = new TrieNode(word, index+1);
            _nextNodes.put(word[index], node);
            _validWord = false;
        }
    }

    /**
     * index is the position of the next character to add. Calling it on the root with 0 adds the
     * whole word, and shared prefixes reuse existing nodes.
     */
    public void insert(char[] word, int index) {
        if (index == word.length) {
            _validWord = true;
        } else {
            TrieNode node = _nextNodes.getOrDefault(word[index], null);
            if (node != null) {
                // If it's an existing prefix node, add the words prefixed
                // by the remaining string.
                node.insert(word, index+1);
            } else {
                node = new TrieNode(word, index+1);
                _nextNodes.put(word[index], node);
            }
        }
    }

    private boolean _validWord;
    private Map<Character, TrieNode> _nextNodes;
  }
}
