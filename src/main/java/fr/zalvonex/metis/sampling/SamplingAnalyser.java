package fr.zalvonex.metis.sampling;

import fr.zalvonex.metis.mcs.EventPool;

import java.io.File;
import java.io.IOException;

/**
 * Counts the samples of a sampling file with the reader that the run uses, so both agree.
 */
public class SamplingAnalyser {

    public static class Analysis {
        public int nrSamplings;
    }

    public Analysis analyse(File file) throws IOException {
        Analysis analysis = new Analysis();
        SamplingReader reader = new SamplingReader();
        reader.setEventPool(new EventPool());
        reader.open(file);
        try {
            while (reader.next() != null) {
                analysis.nrSamplings++;
            }
        } finally {
            reader.close();
        }
        return analysis;
    }
}
