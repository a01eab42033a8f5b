/*
 * Wraps the cut set result of one report read, as ScramResultReader returns it from read.
 */
package fr.zalvonex.metis.mcs;

public class McsResult {

    private final CutsetResult cutsetResult;

    public McsResult(CutsetResult cutsetResult) {
        this.cutsetResult = cutsetResult;
    }

    public CutsetResult getCutsetResult() {
        return cutsetResult;
    }
}
