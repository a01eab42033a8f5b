/*
 * Parses a report with the DOM parser and takes its first results element. The first
 * sum-of-products under it becomes a list of Cutsets, capped by maxCutsets. Then every basic-event
 * under an importance element gets its probability stored on its Event. All events come from the
 * shared EventPool, so setEventPool must be called before read, or the first lookup throws
 * NullPointerException. Sharing the pool lets other readers of the same run see the same Event
 * instances and their importance factors.
 */
package fr.zalvonex.metis.scram;

import fr.zalvonex.metis.exception.MetisException;
import fr.zalvonex.metis.mcs.Cutset;
import fr.zalvonex.metis.mcs.CutsetResult;
import fr.zalvonex.metis.mcs.Event;
import fr.zalvonex.metis.mcs.EventPool;
import fr.zalvonex.metis.mcs.ImportanceFactors;
import fr.zalvonex.metis.mcs.McsResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the minimal cut sets and importance probabilities of a SCRAM XML report
 * (scram --probability true --importance true).
 */
public class ScramResultReader {

    /**
     * Any negative value means all products, not only -1.
     */
    private int maxCutsets = -1;
    private EventPool eventPool;

    /**
     * @param maxCutsets Number of products to read, -1 for all
     */
    public void setMaxCutsets(int maxCutsets) {
        this.maxCutsets = maxCutsets;
    }

    public void setEventPool(EventPool eventPool) {
        this.eventPool = eventPool;
    }

    public McsResult read(File file) throws IOException {
        Element results;
        try {
            // If the document has no results element, item(0) is null and the next lookup throws
            // NullPointerException.
            results = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("results").item(0);
        } catch (ParserConfigurationException | SAXException e) {
            // Only parser and SAX errors are wrapped; an IOException from parse, such as a missing
            // file, reaches the caller as is.
            throw new MetisException(e);
        }

        // the first sum-of-products holds the top event's cut sets
        Element sumOfProducts = (Element) results.getElementsByTagName("sum-of-products").item(0);
        NodeList products = sumOfProducts.getElementsByTagName("product");
        // For example, maxCutsets 2 with 5 products reads 2, maxCutsets 10 reads all 5, and 0
        // reads none.
        int nrProducts = maxCutsets < 0 ? products.getLength() : Math.min(maxCutsets, products.getLength());
        List<Cutset> cutsets = new ArrayList<>();
        for (int i = 0; i < nrProducts; i++) {
            // getElementsByTagName searches all descendants, so nested basic-event elements count
            // too.
            NodeList basicEvents = ((Element) products.item(i)).getElementsByTagName("basic-event");
            List<Event> events = new ArrayList<>();
            for (int j = 0; j < basicEvents.getLength(); j++) {
                // An event named in several products is one shared Event, so its importance
                // factors reach every cut set that holds it.
                events.add(eventPool.getEvent(((Element) basicEvents.item(j)).getAttribute("name")));
            }
            cutsets.add(new Cutset(events));
        }

        // Importance is read from all importance elements, not only the first; a later entry for
        // the same event replaces the earlier factors.
        NodeList importance = results.getElementsByTagName("importance");
        for (int i = 0; i < importance.getLength(); i++) {
            NodeList basicEvents = ((Element) importance.item(i)).getElementsByTagName("basic-event");
            for (int j = 0; j < basicEvents.getLength(); j++) {
                Element basicEvent = (Element) basicEvents.item(j);
                // A missing or non-numeric probability attribute throws NumberFormatException and
                // ends the read.
                double p = Double.parseDouble(basicEvent.getAttribute("probability"));
                // Events that appear only here, in no product, are still created in the pool.
                eventPool.getEvent(basicEvent.getAttribute("name")).setImportanceFactors(new ImportanceFactors(p));
            }
        }
        return new McsResult(new CutsetResult(cutsets));
    }
}
