/*
 * A numeric field that rescales values to (value - mean) / stdev through the transform hook, with
 * mean and stdev fixed at construction.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

public class StandardizedField extends NumericField {
    private final double _mean, _stdev;
    private static final long serialVersionUID = 1L;

    public StandardizedField(final String fieldName,
                             final JsonNode fieldInfo,
                             final double mean, final double stdev,
                             final int index) {
        super(fieldName, fieldInfo, index);
        _mean  = mean;
        _stdev = stdev;
    }

    public StandardizedField(final String fieldName,
                             final JsonNode fieldInfo,
                             final double mean, final double stdev) {
        this(fieldName, fieldInfo, mean, stdev, -1);
    }

    /**
     * Used for deepnet generators: it takes no name or field info, only the position index.
     */
    public StandardizedField(final double mean, final double stdev, final int index) {
        this(null, null, mean, stdev, index);
    }

    @Override
    public double transform(final double value) {
        final double demeaned = value - _mean;
        // With mean 10 and stdev 2, an input of 14 gives 2. A stdev of zero or less only subtracts
        // the mean, so 14 gives 4 when stdev is 0. A null value still becomes 0 without scaling in
        // NumericField.intoDoubles.
        if (_stdev > 0.0) {
            return demeaned / _stdev;
        } else {
            return demeaned;
        }
    }

    public double getMean() {
        return _mean;
    }

    public double getStdev() {
        return _stdev;
    }
}
