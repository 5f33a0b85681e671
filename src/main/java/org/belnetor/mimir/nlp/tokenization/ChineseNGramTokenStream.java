package org.belnetor.mimir.nlp.tokenization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.belnetor.mimir.utils.ResourceLoader;

/** A ChineseTokenStream that joins consecutive Chinese tokens into a single
 * term while the joined string is a key of the simplifier map.
 */
public class ChineseNGramTokenStream extends ChineseTokenStream {
  public ChineseNGramTokenStream(String text, boolean caseSensitive) {
    super(text, caseSensitive);
    // The simplifier is a shared static map, loaded once for all instances.
    loadSimplifier();
  }

  /** Returns a String for the next n-grams in the document.
   */
  @Override
  public String nextTerm() {
    // _lastTerm starts as "", so the first call can be told apart from the end of the stream,
    // which is null. Only the first call primes _lastTerm; the first term then joins like any
    // other.
    if (_lastTerm != null && _lastTerm.length() == 0) {
      _lastTerm = getNext();
    }
    if (_lastTerm == null) {
      return null;
    }
    String returning = _lastTerm;
    _lastTerm = getNext();
    if (chineseChar(returning.charAt(0)) &&
        _lastTerm != null && chineseChar(_lastTerm.charAt(0))) {
      String combined = returning + _lastTerm;
      // Terms are joined greedily while the joined string is a simplifier key. stringsFromStream >
      // 1 means both terms came from the same analyzer run, so joins never cross runs.
      while (_SIMPLIFIER.containsKey(combined) && stringsFromStream > 1) {
        returning = combined;
        _lastTerm = getNext();
        combined = (_lastTerm != null)? returning+_lastTerm : null;
      }
    }
    return returning;
  }

  // If there is no current simplifier, loads it.
  public static synchronized HashMap<String, String> loadSimplifier() {
    // Lines are "key value" or "key" alone. A line with more than two space-separated parts aborts
    // loading, and the map is kept only once the whole file is read. nextTerm uses only the keys.
    if (_SIMPLIFIER == null) {
      HashMap<String, String> simplifier = new HashMap<>();
      // The resource is UTF-8 whatever the platform's default charset.
      try (InputStreamReader isr = new InputStreamReader(ResourceLoader.streamForSimplifier(),
                                                         StandardCharsets.UTF_8);
           BufferedReader rd = new BufferedReader(isr)) {
        while (rd.ready()) {
          String line = rd.readLine();
          String[] kv = line.split(" ");
          if (kv.length == 2) {
            simplifier.put(kv[0].trim(), kv[1].trim());
          } else if (kv.length == 1) {
            simplifier.put(kv[0].trim(), null);
          } else {
            throw new IllegalStateException("Bad simplifier");
          } 
        }
        _SIMPLIFIER = simplifier;
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return _SIMPLIFIER;
  }

  // Keeps the previous term processed to track n-grams
  private String _lastTerm = "";

  // Cache for the n-grams simplification map
  private static HashMap<String, String> _SIMPLIFIER = null;

}
