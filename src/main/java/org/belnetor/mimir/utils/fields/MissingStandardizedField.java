/*
 * Standardizes the number slot of a missing-aware field using a fixed mean and standard deviation.
 */
package org.belnetor.mimir.utils.fields;

import com.fasterxml.jackson.databind.JsonNode;

public class MissingStandardizedField extends MissingNumericField {
    private final double _mean, _stdev;
    private static final long serialVersionUID = 1L;

    public MissingStandardizedField(final String fieldName,
                                    final JsonNode fieldInfo,
                                    final double mean, final double stdev) {
        super(fieldName, fieldInfo);
        _mean  = mean;
        _stdev = stdev;
    }

    @Override
    protected double _transform(final double value) {
        // With mean 10 and stdev 2, an input of 14 gives 2, and a missing value enters as 0 and
        // gives -5. A stdev of zero or less only subtracts the mean.
        final double demeaned = value - _mean;
        if (_stdev > 0.0) {
            return demeaned / _stdev;
        } else {
            return demeaned;
        }
    }
}
