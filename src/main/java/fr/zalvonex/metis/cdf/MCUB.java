package fr.zalvonex.metis.cdf;

import fr.zalvonex.metis.mcs.CutsetResult;
import fr.zalvonex.metis.mcs.Event;
import fr.zalvonex.metis.mcs.ImportanceFactors;
import fr.zalvonex.metis.sampling.Assignment;

import java.util.function.Function;

public class MCUB {

    /**
     * Calculates the MCUB based on the mean probabilities of the importance factors.
     * 
     * @param cutsetList Cutset list
     * @return MCUB
     */
    public double calc(CutsetResult cutsetList) {

        TopEventCalculator calc = new TopEventCalculator();
        // Every probability comes from importance factors; where that yields null,
        // TopEventCalculator logs an error and uses 1.
        calc.setQGetter(event -> {
            return getMeanByImpFactor(event);
        });
        return calc.calc(cutsetList).getMcub();
    }

    /**
     * Calculates the MCUB based on the given assignment.
     * 
     * @param cutsetList Cutset list
     * @param assignment Assignment
     * @param eventMapper Function to assign each cutset event to an assignment event
     * @return MCUB
     */
    public double calc(CutsetResult cutsetList, Assignment assignment, Function<Event, Event> eventMapper) {

        TopEventCalculator calc = new TopEventCalculator();
        calc.setQGetter(event -> {
            // The assignment mean takes precedence; events it lacks fall back to the
            // importance-factor probability, which may itself be null.
            Double p = assignment.getMean(eventMapper.apply(event), null);
            if (p == null) {
                p = getMeanByImpFactor(event);
            }
            return p;
        });
        return calc.calc(cutsetList).getMcub();
    }

    /**
     * @param event Cutset event
     * @return Mean probability or NULL if not available
     */
    private Double getMeanByImpFactor(Event event) {
        Double p = null;
        ImportanceFactors ifactors = event.getImportanceFactors();
        if (ifactors != null) { // not all events must have importance factors
            p = ifactors.getP();
        }
        return p;
    }
}
