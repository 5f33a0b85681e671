/*
 * A list of input instances that records the offset of its first element in the caller's full
 * list, so that its predictions can later be written back at the right rows.
 */
package org.belnetor.mimir.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PredictionJob extends ArrayList<Object> {
    private int _startIndex;

    private static final long serialVersionUID = 1L;

    /**
     * A job built from a whole collection starts at offset 0.
     */
    public PredictionJob(Collection<Object> items) {
        super();
        this.addAll(items);
        _startIndex = 0;
    }

    /**
     * Copies items from startIndex up to startIndex + groupSize, clipped at the end of the list.
     * For example, 10 items with start 8 and size 4 yield items 8 and 9, with start 8.
     */
    public PredictionJob(List<?> items, int startIndex, int groupSize) {
        super();
        _startIndex = startIndex;
        int i = startIndex;
        while (i < startIndex + groupSize) {
            if (i < items.size()) {
                this.add(items.get(i));
            }
            i++;
        }
    }

    public int getStart() {
        return _startIndex;
    }
}
