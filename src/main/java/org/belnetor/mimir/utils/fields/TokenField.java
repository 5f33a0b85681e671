/*
 * Turns text or item values into a bag of token counts, with one slot per known term. The
 * constructor builds a term-to-slot map from the field summary and, for text fields, folds each
 * term's alternative forms onto the same slot. It can also build one numeric normalizer per slot
 * from deepnet generators. intoDoubles tokenizes the value with the TokenStreamFactory built from
 * the same field info, counts the matching tokens and then normalizes each count when normalizers
 * exist.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.nlp.tokenization.TokenStreamFactory;

public class TokenField extends Field {
    private final TokenStreamFactory          _tf;
    private final Map<String, Integer>        _termsToIdxs;
    private final NumericField[] _normalizers;
    private static final long serialVersionUID = -2875908534447994274L;

    public TokenField(final String fieldName,
                      final JsonNode fieldInfo,
                      final List<JsonNode> termNorImpls) {
        super(fieldName, fieldInfo);
        final JsonNode termList = _getTermList(fieldInfo);
        final int size = termList.size();
        final Map<String, Integer> mapping = new HashMap<>(size);
        // When termNorImpls is given, it needs at least one generator per term, and each generator
        // must produce a NumericField, or the get or the cast below throws.
        if (termNorImpls != null) {
            _normalizers = new NumericField[size];
        } else {
            _normalizers = null;
        }
        for (int i=0; i < termList.size(); i++) {
            // The first element of each summary entry is the term. A term listed twice keeps the
            // later index.
            mapping.put(termList.get(i).get(0).asText(), i);
            if (termNorImpls != null) {
                final Field field =
                    FieldFactory.makeInternalDeepnetField(termNorImpls.get(i));
                _normalizers[i] = (NumericField) field;
            }
        }

        if (fieldInfo.get("optype").asText().equals("text")) {
            // Build up a mapping from term forms that align with
            // tokens that the term was reduced from, so that like
            // term forms can be combined:
            final JsonNode termForms =
                fieldInfo.get("summary").get("term_forms");
            final Iterator<String> names = termForms.fieldNames();
            while (names.hasNext()) {
                final String term = names.next();
                // Forms are added only for terms present in the list, and a form replaces any
                // earlier mapping for the same string.
                final int idx = mapping.getOrDefault(term, -1);
                if (idx >= 0) {
                    final JsonNode forms = termForms.get(term);
                    for (int i=0; i < forms.size(); i++) {
                        mapping.put(forms.get(i).asText(), idx);
                    }
                }
            }
        }

        _outputSize  = size;
        _termsToIdxs = mapping;
        _tf          = TokenStreamFactory.getBuilder(fieldInfo);
    }

    @Override
    public void intoDoubles(final Object value, final double[] vec,
                            final int startOffset) {
        final int end = startOffset + _outputSize;
        if (value == null) {
            // Missing value: replace all features with '0':
            for (int i=startOffset; i < end; i++) {
                vec[i] = 0;
            }
        } else {
            final String document = value.toString();
            // Counts are added with ++ onto the existing slot values, so the target slots must
            // start at zero. With terms [cat, dog] and forms {cat: [cats]}, the tokens cats, dog
            // and cat give [2, 1]. Tokens not in the map are skipped.
            for (final String term : _tf.getTokenList(document)) {
                final int idx = _termsToIdxs.getOrDefault(term, -1);
                if (idx >= 0) {
                    vec[startOffset + idx]++;
                }
            }
            // If from a deepnet, normalize the result
            if (_normalizers != null) {
                for (int i=startOffset; i < end; i++) {
                    // Each slot uses the normalizer at its own term index, so a StandardizedField
                    // with mean 1 and stdev 2 turns a count of 3 into 1.
                    vec[i] = _normalizers[i - startOffset].transform(vec[i]);
                }
            }
        }
    }

    private static JsonNode _getTermList(final JsonNode fieldInfo) {
        final JsonNode tags;
        final String optype = fieldInfo.get("optype").asText();
        if (optype.equals("text")) {
            tags = fieldInfo.get("summary").get("tag_cloud");
        } else if (optype.equals("items")) {
            tags = fieldInfo.get("summary").get("items");
        } else {
            // Only the text and items optypes have a term list; any other optype throws.
            throw new IllegalArgumentException("Cannot tokenize optype '"
                                               + optype + "'!");
        }
        return tags;
    }
}
