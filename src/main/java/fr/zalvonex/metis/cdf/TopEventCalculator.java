/*
 * Computes a top event value from minimal cutsets and updates it incrementally when event
 * probabilities change. calc groups cutsets by their single frequency event, stores for each
 * cutset the product of its other events' means read through the q getter, and derives per group
 * an MCUB value, 1 - product(1 - p), and a rare-event sum. Totals weight each group by its
 * frequency mean and are recomputed lazily when the dirty flag is set. The expected order is
 * setQGetter, calc, optionally createBackup, then updateTopEventResult calls, and restoreBackup to
 * return to the snapshot.
 */
package fr.zalvonex.metis.cdf;

import fr.zalvonex.metis.mcs.Cutset;
import fr.zalvonex.metis.mcs.CutsetResult;
import fr.zalvonex.metis.mcs.Event;
import fr.zalvonex.metis.operation.Operation;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Recalculate the top event result when changing a cutset or cutset event probability.
 */
public class TopEventCalculator extends Operation {

    /**
     * Cutsets sharing one frequency event, each mapped to its probability without that frequency,
     * plus the group's cached MCUB and rare-event values, which the outer class keeps in step with
     * the map.
     */
    public class ProductGroup {

        private double mcub;
        private double rareEvent;
        private Map<Cutset, Double> productValues = new HashMap<>();

        public void clearProducts() {
            productValues.clear();
        }

        public Collection<Cutset> getProducts() {
            return productValues.keySet();
        }

        public Collection<Double> getProductValues() {
            return productValues.values();
        }

        public void setProductValues(Map<Cutset, Double> productValues) {
            this.productValues = productValues;
        }

        public double getProductValue(Cutset cutset) {
            Double v = productValues.get(cutset);
            // A cutset not in the group reads as 0, which lets update treat a new cutset as one
            // that previously added nothing.
            return (v != null) ? v : 0;
        }

        public void setProductValue(Cutset cutset, double value) {
            productValues.put(cutset, value);
        }

        public double getMcub() {
            return mcub;
        }

        public void setMcub(double mcub) {
            this.mcub = mcub;
        }

        public double getRareEvent() {
            return rareEvent;
        }

        public void setRareEvent(double rareEvent) {
            this.rareEvent = rareEvent;
        }

        public boolean contains(Cutset cutset) {
            return productValues.containsKey(cutset);
        }
    }

    /**
     * Total MCUB and rare-event values plus one product group per frequency event; cutsets without
     * a frequency share the group under the null key, which HashMap allows.
     */
    public class TopEventCache {

        private double mcub;
        private double rareEvent;
        private Map<Event, ProductGroup> productGroups = new HashMap<>();

        /**
         * @param frequency Frequency that identifies the product group.
         * @param create True for creating a new product group if no exists
         * @return Product Group (can be null)
         */
        public ProductGroup getProductGroup(Event frequency, boolean create) {
            ProductGroup group = productGroups.get(frequency);
            // With create false a missing group yields null, so callers passing false rely on the
            // group already existing.
            if (group == null && create) {
                group = new ProductGroup();
                productGroups.put(frequency, group);
            }
            return group;
        }

        public Collection<ProductGroup> getGroups() {
            return productGroups.values();
        }

        public Collection<Event> getGroupLiterals() {
            return productGroups.keySet();
        }

        public double getMcub() {
            return mcub;
        }

        public void setMcub(double mcub) {
            this.mcub = mcub;
        }

        public double getRareEvent() {
            return rareEvent;
        }

        public void setRareEvent(double rareEvent) {
            this.rareEvent = rareEvent;
        }

        public void clear() {
            mcub = 0;
            rareEvent = 0;
            productGroups.clear();
        }
    }

    /**
     * Snapshot from createBackup: totals and group values at once, cutset values only as update
     * first touches each cutset.
     */
    private TopEventCache backup;
    private TopEventCache internalResult;
    private double missionTime = 24;
    private Function<Event, Double> qGetter = null;
    /**
     * True when group values changed after the totals were last computed.
     */
    private boolean dirty;
    private CutsetResult cutsetList;

    public TopEventResult calc(CutsetResult cutsetList) {

        // Each call starts from a new cache, dropping values from earlier calls and updates; group
        // building sets dirty, so the returned totals are computed fresh.
        this.cutsetList = cutsetList;
        internalResult = new TopEventCache();
        buildProductGroups();
        return getTopEventResult();
    }

    public Function<Event, Double> getQGetter() {
        return qGetter;
    }

    /**
     * @param customQGetter Function to get the mean probability of an event. Returns null if not available.
     */
    public void setQGetter(Function<Event, Double> customQGetter) {
        this.qGetter = customQGetter;
    }

    public double getMissionTime() {
        return missionTime;
    }

    public void setMissionTime(double missionTime) {
        this.missionTime = missionTime;
    }

    /**
     * Cutset values are not copied here; updateBackup records each cutset's value before its first
     * change.
     */
    public void createBackup() {
        backup = new TopEventCache();
        backup.setMcub(internalResult.getMcub());
        backup.setRareEvent(internalResult.getRareEvent());
        for (Event e : internalResult.getGroupLiterals()) {
            ProductGroup group = internalResult.getProductGroup(e, false);
            ProductGroup backupGroup = backup.getProductGroup(e, true);
            backupGroup.setMcub(group.getMcub());
            backupGroup.setRareEvent(group.getRareEvent());
        }
    }

    public void restoreBackup() {
        if (backup == null) {
            throw new CdfException("No backup created");
        }
        internalResult.setMcub(backup.getMcub());
        internalResult.setRareEvent(backup.getRareEvent());

        for (Event e : backup.getGroupLiterals()) {
            ProductGroup backupGroup = backup.getProductGroup(e, false);
            ProductGroup group = internalResult.getProductGroup(e, true);

            group.setMcub(backupGroup.getMcub());
            group.setRareEvent(backupGroup.getRareEvent());

            for (Cutset cs : backupGroup.getProducts()) {
                double value = backupGroup.getProductValue(cs);
                group.setProductValue(cs, value);
            }
            // Clearing the recorded cutset values lets the next round of updates record fresh
            // originals, while the backup totals stay for further restores.
            backupGroup.clearProducts();
        }
        // The restored totals already match the restored groups, so no recomputation is needed.
        dirty = false;
    }

    public TopEventResult getTopEventResult() {

        // Totals are recomputed only here, so a batch of updates costs one pass over the groups.
        if (dirty) {
            calcTotalMcub();
            calcTotalRareEvent();
            dirty = false;
        }
        TopEventResult topEventResult = new TopEventResult();
        topEventResult.setMcub(internalResult.mcub);
        topEventResult.setRareEventP(internalResult.rareEvent);
        return topEventResult;
    }

    private void buildProductGroups() {

        debug("Build Product Groups");

        createGroups();
        calcGroupMcub();
        calcGroupRareEvent();
    }

    private void createGroups() {

        for (Cutset cs : cutsetList.getCutsets()) {

            // A cutset without a frequency event gets the null key; one with two or more is logged
            // and left out of every group, so it adds nothing to the totals.
            Event frequency = null;
            try {
                frequency = getFrequencyLiteral(cs);
            } catch (CdfException e) {
                log(e);
                continue;
            }

            double pCs = getCutsetProbabilityWithoutFrequency(cs);

            ProductGroup group = internalResult.getProductGroup(frequency, true);
            group.setProductValue(cs, pCs);
        }
    }

    private void calcGroupMcub() {

        debug("post processing: calculate top event probability / frequency");

        for (Event groupLiteral : internalResult.getGroupLiterals()) {

            // BigDecimal keeps small probabilities that doubles would lose: with p = 1e-20, 1 - p
            // rounds to 1 in double and the MCUB would be 0, but here it stays about 1e-20.
            BigDecimal pGroup = BigDecimal.ONE;
            ProductGroup group = internalResult.getProductGroup(groupLiteral, true);
            for (double pCs : group.getProductValues()) {
                BigDecimal pCsLarge = new BigDecimal(pCs);
                BigDecimal inv = BigDecimal.ONE.subtract(pCsLarge);
                pGroup = pGroup.multiply(inv);
            }

            // Example: two cutsets of 0.5 give 1 - 0.5 * 0.5 = 0.75.
            double mCub = BigDecimal.ONE.subtract(pGroup).doubleValue();
            group.setMcub(mCub);
        }

        dirty = true;
    }

    private void calcGroupRareEvent() {

        for (Event groupLiteral : internalResult.getGroupLiterals()) {

            ProductGroup group = internalResult.getProductGroup(groupLiteral, true);

            // Rare-event approximation: the plain sum of cutset values, which can exceed 1, e.g.
            // 0.6 + 0.7 = 1.3.
            double pGroup = 0;
            for (double pCs : group.getProductValues()) {
                pGroup += pCs;
            }
            group.setRareEvent(pGroup);
        }

        dirty = true;
    }

    private void calcTotalMcub() {

        double fTop = 0;
        for (Event groupLiteral : internalResult.getGroupLiterals()) {
            ProductGroup group = internalResult.getProductGroup(groupLiteral, true);

            double pGroup = group.getMcub();
            // The null key of cutsets without a frequency yields weight 1, so that group adds its
            // probability as is; e.g. frequency mean 2 and group MCUB 0.01 add 0.02.
            double fGroupLiteral = getValue(groupLiteral, 1);
            double fGroup = fGroupLiteral * pGroup;
            fTop += fGroup;
        }

        internalResult.setMcub(fTop);
    }

    private void calcTotalRareEvent() {

        double fTop = 0;
        for (Event groupLiteral : internalResult.getGroupLiterals()) {
            ProductGroup group = internalResult.getProductGroup(groupLiteral, true);

            double pGroup = group.getRareEvent();
            // Same weighting as calcTotalMcub, applied to the group rare-event sums.
            double fGroupLiteral = getValue(groupLiteral, 1);
            double fGroup = fGroupLiteral * pGroup;
            fTop += fGroup;
        }

        internalResult.setRareEvent(fTop);
    }

    public TopEventResult updateTopEventResult(Cutset cutset) {
        // Arrays.asList wraps the single cutset so both forms share one path.
        return updateTopEventResult(Arrays.asList(cutset));
    }

    public TopEventResult updateTopEventResult(Collection<Cutset> cutsets) {

        for (Cutset cutset : cutsets) {
            update(cutset);
        }
        return getTopEventResult();
    }

    private void update(Cutset cutset) {

        Event frequency;
        try {
            frequency = getFrequencyLiteral(cutset);
        } catch (CdfException e) {
            log(e);
            // A cutset with several frequencies is logged and left unchanged, as createGroups also
            // left it out.
            return;
        }

        double pNewCutsetValue = getCutsetProbabilityWithoutFrequency(cutset);
        // The group is created here before updateBackup, which reads it with create false, and a
        // cutset new to the group reads its old value as 0.
        ProductGroup group = internalResult.getProductGroup(frequency, true);

        updateBackup(frequency, cutset);
        updateGroupMcub(group, cutset, pNewCutsetValue);
        updateGroupRareEvent(group, cutset, pNewCutsetValue);

        dirty = true;
    }

    private void updateBackup(Event e, Cutset cutset) {

        // Only the first change of a cutset after createBackup is recorded, so the backup keeps
        // its value from the snapshot, not an intermediate one.
        if (backup != null) {
            ProductGroup backupGroup = backup.getProductGroup(e, true);
            if (!backupGroup.contains(cutset)) {
                ProductGroup group = internalResult.getProductGroup(e, false);
                backupGroup.setProductValue(cutset, group.getProductValue(cutset));
            }
        }
    }

    // The stored product value is replaced afterwards by updateGroupRareEvent.
    private void updateGroupMcub(ProductGroup group, Cutset cutset, double value) {

        double oldCutsetValue = group.getProductValue(cutset);

        // MCUB = 1 - product(1 - p): update the product, then take its complement
        double groupNone = 1 - group.getMcub();
        // Divides out the old factor and multiplies in the new one. Example: 0.1 and 0.2 give MCUB
        // 0.28; changing 0.2 to 0.5 gives 0.72 / 0.8 * 0.5 = 0.45, MCUB 0.55. A cutset not yet
        // stored reads 0, so the division leaves the value unchanged. An old value of 1 cannot be
        // divided out, so the product of the other cutsets is taken again.
        if (oldCutsetValue == 1) {
            groupNone = 1;
            for (Cutset cs : group.getProducts()) {
                if (cs != cutset) {
                    groupNone *= 1 - group.getProductValue(cs);
                }
            }
        } else {
            groupNone /= 1 - oldCutsetValue;
        }
        groupNone *= 1 - value;

        group.setMcub(1 - groupNone);
    }

    private void updateGroupRareEvent(ProductGroup group, Cutset cutset, double value) {

        double oldCutsetValue = group.getProductValue(cutset);

        double groupRareEvent = group.getRareEvent();
        // Example: values 0.1 and 0.2 sum to 0.3; changing 0.2 to 0.5 subtracts 0.2 and adds 0.5,
        // giving 0.6.
        groupRareEvent -= oldCutsetValue;
        groupRareEvent += value;

        group.setProductValue(cutset, value);
        group.setRareEvent(groupRareEvent);
    }

    private double getCutsetProbabilityWithoutFrequency(Cutset cutset) {

        // Starts at 1, so a cutset whose only event is its frequency, or that has no events, gets
        // probability 1 and its group takes the frequency's full weight.
        double p = 1;

        for (Event e : cutset.getEvents()) {
            if (!isFrequency(e)) {
                p *= getValue(e, 1);
            }
        }
        return p;
    }

    private Event getFrequencyLiteral(Cutset cutset) throws CdfException {

        // Returns null when no event is a frequency; a second one throws, and both callers catch
        // it, log it and skip the cutset.
        Event frequency = null;
        for (Event e : cutset.getEvents()) {
            if (isFrequency(e)) {
                if (frequency != null) {
                    throw new CdfException("Top Event Frequency: MCS contains two (or more) frequencies -> ignore cutset");
                }
                frequency = e;
            }
        }
        return frequency;
    }

    private boolean isFrequency(Event e) {
        return e.isFrequency();
    }

    private double getValue(Event e, double defValue) {

        // The null frequency key of cutsets without a frequency reaches here and takes the
        // default.
        if (e == null) {
            return defValue;
        }
        // qGetter has no default, so it must be set before calc reads any event.
        Double p = qGetter.apply(e);
        // A missing mean is reported and replaced by the default 1, so that event counts as
        // certain: a cutset of A at 0.1 and B without a mean gets 0.1.
        if (p == null) {
            error(String.format("Cannot retrieve mean probability of event '%s'", e.getName()));
            p = defValue;
        }
        return p;
    }
}
