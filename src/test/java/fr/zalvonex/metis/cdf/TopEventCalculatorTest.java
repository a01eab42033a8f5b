/*
 * Checks TopEventCalculator's MCUB and rare-event sums when frequency events are present, its
 * update of one cut set with backup and restore, and restore without a backup. Probabilities come
 * from the map q through the getter passed to setQGetter.
 */
package fr.zalvonex.metis.cdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.zalvonex.metis.mcs.Cutset;
import fr.zalvonex.metis.mcs.CutsetResult;
import fr.zalvonex.metis.mcs.Event;
import fr.zalvonex.metis.mcs.EventPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TopEventCalculatorTest {

    /**
     * JUnit builds a new instance per test, so each test starts with an empty pool and map.
     */
    EventPool pool = new EventPool();
    Map<Event, Double> q = new HashMap<>();
    TopEventCalculator calc = new TopEventCalculator();

    /**
     * Registers the probability in q and sets the frequency flag on the pooled event.
     */
    private Event event(String name, double p, boolean frequency) {
        Event e = pool.getEvent(name);
        e.setFrequency(frequency);
        q.put(e, p);
        return e;
    }

    @Test
    void groupsAreWeightedByFrequencyAndDoubleFrequencyCutsetsLeftOut() {
        Event f = event("F", 1e-3, true);
        Event g = event("G", 2e-3, true);
        Event a = event("A", 0.1, false);
        Event b = event("B", 0.2, false);
        Event c = event("C", 0.5, false);
        calc.setQGetter(q::get);

        TopEventResult result = calc.calc(new CutsetResult(List.of(new Cutset(List.of(f, a)),
                new Cutset(List.of(f, b)), new Cutset(List.of(c)), new Cutset(List.of(f, g, a)))));

        // Cut sets {F,A} and {F,B} form F's group: 1e-3·(1 - 0.9·0.8) = 2.8e-4. {C} adds 0.5, and
        // {F,G,A}, holding two frequency events, adds nothing, giving 0.50028.
        assertEquals(1e-3 * (1 - 0.9 * 0.8) + 0.5, result.getMcub(), 1e-12);
        // The rare-event sum is 1e-3·(0.1 + 0.2) + 0.5 = 0.5003.
        assertEquals(1e-3 * 0.3 + 0.5, result.getRareEventP(), 1e-12);
    }

    @Test
    void updateAfterBackupIsUndoneByRestore() {
        Event f = event("F", 1e-3, true);
        Event a = event("A", 0.1, false);
        Event b = event("B", 0.2, false);
        Cutset fa = new Cutset(List.of(f, a));
        calc.setQGetter(q::get);
        double before = calc.calc(new CutsetResult(List.of(fa, new Cutset(List.of(f, b))))).getMcub();
        calc.createBackup();

        q.put(a, 0.5);
        // With A raised to 0.5, the update gives F's group 1e-3·(1 - 0.5·0.8) = 6e-4.
        assertEquals(1e-3 * (1 - 0.5 * 0.8), calc.updateTopEventResult(fa).getMcub(), 1e-12);

        calc.restoreBackup();
        // Restore returns both the MCUB and the rare-event value to the state saved by
        // createBackup.
        assertEquals(before, calc.getTopEventResult().getMcub(), 1e-12);
        assertEquals(1e-3 * 0.3, calc.getTopEventResult().getRareEventP(), 1e-12);
    }

    @Test
    void updateOfCutsetWithProbabilityOne() {
        // With q = 1 the old factor 1 - q is 0, so the new value can't come from dividing it out.
        // The expected result is 1 - 0.5·0.8 = 0.6.
        Event a = event("A", 1, false);
        Event b = event("B", 0.2, false);
        Cutset ca = new Cutset(List.of(a));
        calc.setQGetter(q::get);
        calc.calc(new CutsetResult(List.of(ca, new Cutset(List.of(b)))));

        q.put(a, 0.5);
        assertEquals(1 - 0.5 * 0.8, calc.updateTopEventResult(ca).getMcub(), 1e-12);
    }

    @Test
    void restoreWithoutBackupFails() {
        // Calling restoreBackup before any createBackup throws CdfException.
        assertThrows(CdfException.class, () -> calc.restoreBackup());
    }
}
