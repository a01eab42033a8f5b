/*
 * Wraps the list of cut sets it is given; ScramResultReader fills it in document order.
 */
package fr.zalvonex.metis.mcs;

import java.util.List;

public class CutsetResult {

    private final List<Cutset> cutsets;

    public CutsetResult(List<Cutset> cutsets) {
        this.cutsets = cutsets;
    }

    public List<Cutset> getCutsets() {
        return cutsets;
    }
}
