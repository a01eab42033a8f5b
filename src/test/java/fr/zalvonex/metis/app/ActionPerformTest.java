/*
 * Runs ActionPerform end to end on the test resources mcs.xml and sampling.txt, writing into a
 * temporary directory. The tests check the output table, the log text and the final progress, and
 * that cancellation or a failed report read still leaves the output files closed and readable.
 */
package fr.zalvonex.metis.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalvonex.metis.exception.MetisCancelException;
import fr.zalvonex.metis.operation.ProgressHandler;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionPerformTest {

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path outputDir;

    /**
     * Holds the last fraction the action reported through the handler.
     */
    double progress;

    /**
     * The flag fixes what isCancelled answers for the whole run.
     */
    private ActionPerform action(boolean cancelled) throws URISyntaxException {
        ActionPerform action = new ActionPerform();
        action.setMcsFile(new File(getClass().getResource("/mcs.xml").toURI()));
        action.setSamplingFile(new File(getClass().getResource("/sampling.txt").toURI()));
        action.setOutputDir(outputDir.toFile());
        action.setProgressHandler(new ProgressHandler() {
            public void setProgress(double p) {
                progress = p;
            }

            public boolean isCancelled() {
                return cancelled;
            }
        });
        return action;
    }

    /** MCUB of the report's model, DIESEL_C (unmatched) keeping its importance probability 0.01. */
    private static double mcub(double pump, double valve) {
        // Each factor is one minus a cut set probability; the two equal pump·valve terms match
        // PUMP_1A and PUMP_1B, which the log maps to PUMP_1#. For pump 0.1 and valve 0.05 this
        // gives 1 - 0.995·0.995·0.99 = 0.01987525.
        return 1 - (1 - pump * valve) * (1 - pump * valve) * (1 - 0.01);
    }

    @Test
    void runWritesMcubOfEachSampleAndLog() throws Exception {
        action(false).execute();

        List<String> rows = Files.readAllLines(outputDir.resolve("sampling-out.txt"));
        // The header repeats the sampling names in file order, including the unused SPARE_X, and
        // appends MCUB.
        assertEquals("PUMP_1# VALVE_B SPARE_X MCUB", rows.get(0).trim());
        double[][] samples = { { 0.1, 0.05 }, { 0.2, 0.1 }, { 0.5, 0.5 } };
        // One header row plus one row per sample.
        assertEquals(samples.length + 1, rows.size());
        for (int i = 0; i < samples.length; i++) {
            String[] values = rows.get(i + 1).trim().split(" ");
            // Exact equality: the echoed input value must parse back to the same double.
            assertEquals(samples[i][0], Double.parseDouble(values[0]));
            double expected = mcub(samples[i][0], samples[i][1]);
            // The relative tolerance allows for rounding in the printed value, about 2e-6 for the
            // first sample.
            assertEquals(expected, Double.parseDouble(values[3]), expected * 1e-4);
        }
        // After the last sample, progress reaches the full fraction 1.
        assertEquals(1.0, progress, 1e-9);

        String log = Files.readString(outputDir.resolve("sampling-out.log"));
        assertTrue(log.contains("PSA Event 'PUMP_1A' => Sampling Event 'PUMP_1#'"), log);
        assertTrue(log.contains("PSA Event 'PUMP_1B' => Sampling Event 'PUMP_1#'"), log);
        assertTrue(log.contains("PSA Event 'DIESEL_C' => UNMATCHED"), log);
        assertTrue(log.contains("Unused Sampling Event 'SPARE_X'"), log);
        // The mean is printed with six decimals, so 0.05 appears as 0.050000.
        assertTrue(log.contains("PSA Event 'VALVE_B' MEAN: 0.050000"), log);
        // scram --mcub reports 0.0248005 for the same model
        assertTrue(log.contains("PSA Default MCUB (without assignment): 0.02480"), log);
        assertTrue(log.contains("Calculated MCUB CDF for 3 Samples."), log);
    }

    @Test
    void cancelStopsBetweenSamplesAndClosesFiles() throws Exception {
        // The handler reports cancelled from the start, so no sample row is written before the
        // exception.
        assertThrows(MetisCancelException.class, () -> action(true).execute());

        // the writers buffer, so what they wrote is on disk only once they are closed
        List<String> rows = Files.readAllLines(outputDir.resolve("sampling-out.txt"));
        // Only the header reached disk; rows are trimmed before comparison.
        assertEquals(List.of("PUMP_1# VALVE_B SPARE_X MCUB"), rows.stream().map(String::trim).toList());
        // The sample count is logged before the cancel, and the file could be read back after the
        // exception.
        assertTrue(Files.readString(outputDir.resolve("sampling-out.log")).contains("Number of Samplings: 3"));
    }

    @Test
    void failedReadClosesLogFile() throws Exception {
        ActionPerform action = action(false);
        action.setMcsFile(outputDir.resolve("missing.xml").toFile());
        // The missing report makes execute throw IOException.
        assertThrows(IOException.class, () -> action.execute());

        // The log already holds the sample count, so it was written before the report read and
        // closed despite the failure.
        assertTrue(Files.readString(outputDir.resolve("sampling-out.log")).contains("Number of Samplings: 3"));
    }
}
