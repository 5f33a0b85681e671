/*
 * Builds Field objects from JSON field descriptions. makeField picks a class from the field's
 * optype. makeInternalDeepnetField reads a deepnet generator node, whose type and keys choose a
 * binary, standardized, one-hot or image encoding. makeDeepnetNumericField also checks the field
 * summary's missing count to choose the two-slot variants that flag missing values. An unknown
 * type ends in an exception rather than a default field.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

import org.belnetor.mimir.image.featurize.ImageFeaturizer;
import org.belnetor.mimir.utils.Json;

public class FieldFactory {
    /**
     * Dispatches on the optype string, so an optype of "items" gives a TokenField. The null third
     * argument means no per-term normalizers, so token features stay raw counts.
     */
    public static Field makeField(final String name, final JsonNode fieldInfo) {
        final String optype = fieldInfo.get("optype").asText();
        if (optype.equals("numeric")) {
            return new NumericField(name, fieldInfo);
        } else if (optype.equals("image")) {
            return new ImageField(name, fieldInfo);
        } else if (optype.equals("categorical")) {
            return new OneHotCategoricalField(name, fieldInfo);
        } else if (optype.equals("text") || optype.equals("items")) {
            return new TokenField(name, fieldInfo, null);
        }
        throw new IllegalArgumentException("Type '" + optype
                                               + "' not yet supported");
    }

    public static Field makeInternalDeepnetField(
        final JsonNode generator,
        final ImageFeaturizer imageFeaturizer,
        final int index) {
        // A numeric generator that holds "zero_value" becomes a BinaryField, and that key is
        // checked before the mean/stdev form. The featurizer argument is used only for image
        // generators.
        final String type = generator.get("type").asText();
        if (type.equals("numeric")) {
            if (generator.has("zero_value")) {
                double zero = generator.get("zero_value").asDouble();
                double one  = generator.get("one_value").asDouble();
                return new BinaryField(zero, one, index);
            } else {
                double mean  = generator.get("mean").asDouble();
                double stdev = generator.get("stdev").asDouble();
                return new StandardizedField(mean, stdev, index);
            }
        } else if (type.equals("categorical")) {
            String[] vals = Json.getStringArray(generator.get("values"));
            return new OneHotCategoricalField(vals, index);
        } else if (type.equals("image")) {
            return new ImageField(imageFeaturizer, index);
        }

        final String msg = "Generator type " + type + " not known!";
        throw new IllegalArgumentException(msg);
    }

    /**
     * Uses index -1 and no featurizer, so an image generator here gives an ImageField with one
     * output slot and no featurizer.
     */
    public static Field makeInternalDeepnetField(final JsonNode generator) {
        return makeInternalDeepnetField(generator, null, -1);
    }

    public static Field makeDeepnetNumericField(final String name,
                                                final JsonNode fieldInfo,
                                                final JsonNode generator,
                                                final boolean handleMissing) {
        // Reads the summary's missing count before anything else, so fieldInfo must carry
        // summary.missing_count even when handleMissing is false.
        final int missingCounts = fieldInfo.get("summary")
                                           .get("missing_count")
                                           .asInt();
        // Here "mean" is checked before "zero_value", the reverse of makeInternalDeepnetField. The
        // Missing* classes are chosen only when handleMissing is set and at least one value was
        // missing; a count of 3 with handleMissing true gives a two-slot field. A generator with
        // neither key throws.
        if (generator.has("mean")) {
            final double mean  = generator.get("mean").asDouble();
            final double stdev = generator.get("stdev").asDouble();
            if (handleMissing && missingCounts > 0) {
                return new MissingStandardizedField(name, fieldInfo, mean, stdev);
            } else {
                return new StandardizedField(name, fieldInfo, mean, stdev);
            }
        } else if (generator.has("zero_value")) {
            final double zero = generator.get("zero_value").asDouble();
            final double one  = generator.get("one_value").asDouble();
            if (handleMissing && missingCounts > 0) {
                return new MissingBinaryField(name, fieldInfo, zero, one);
            } else {
                return new BinaryField(name, fieldInfo, zero, one);
            }
        } else {
            throw new RuntimeException();
        }
    }
}
