/*
 * For each pattern in array order, outputs that pattern's tagged string once per match in the
 * text, then moves to the next pattern; neither match positions nor matched text are returned.
 * Matching runs on the text as passed in, so caseSensitive does not change the matches.
 */
package org.belnetor.mimir.nlp.tokenization;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A TokenStream that matches the document against a number of regular
 * expressions and outputs a tagged string of the pattern for every match
 * found.
 *
 */
public class RegexTokenStream extends TokenStream {

  public static final String PATTERN_START = "<regex>";
  public static final String PATTERN_END = "</regex>";

  private final Pattern[] _patterns;
  private final String _docString;
  private final String[] _patternStrings;
  private int _counter = 0;
  private Matcher _matcher;

  public RegexTokenStream(String text, boolean caseSensitive, Pattern[] patterns) {
    super(text, caseSensitive);
    _patterns = patterns;
    _docString = text;
    _patternStrings = new String[_patterns.length];
    for (int i = 0; i < _patterns.length; ++i) {
        _patternStrings[i] = PATTERN_START + _patterns[i].toString() + PATTERN_END;
    }
  }

  @Override
  protected String nextTerm() {
    if (_matcher != null && _matcher.find()) {
      // _counter was already advanced past the current pattern, so _counter - 1 indexes it.
      return _patternStrings[_counter - 1];
    } else {
      // Patterns with no match are skipped; once all are used, every later call returns null.
      while (_counter < _patterns.length) {
         _matcher = _patterns[_counter].matcher(_docString);
         _counter++;
         if (_matcher.find()) {
           return _patternStrings[_counter - 1];
         }
      }
      return null;
    }
  }
}
