/*
 * Reads a SCRAM minimal cutset file and a sampling file, matches each cutset event to a sampling
 * event by name, then computes an MCUB value for every sampled assignment and writes one table row
 * per sample. execute drives the run in a fixed order: open the log file, count samples to size
 * the progress total, load cutsets, open the sampling reader, build and log the event mapping,
 * open the result file, write the header, then loop over assignments. Both readers share one
 * EventPool, and the log and result writers are fields that execute's finally block closes.
 */
package fr.zalvonex.metis.app;

import fr.zalvonex.metis.Common;
import fr.zalvonex.metis.cdf.MCUB;
import fr.zalvonex.metis.exception.MetisCancelException;
import fr.zalvonex.metis.mcs.Cutset;
import fr.zalvonex.metis.mcs.CutsetResult;
import fr.zalvonex.metis.mcs.Event;
import fr.zalvonex.metis.mcs.EventPool;
import fr.zalvonex.metis.mcs.ImportanceFactors;
import fr.zalvonex.metis.mcs.McsResult;
import fr.zalvonex.metis.operation.Operation;
import fr.zalvonex.metis.sampling.Assignment;
import fr.zalvonex.metis.sampling.SamplingAnalyser;
import fr.zalvonex.metis.sampling.SamplingReader;
import fr.zalvonex.metis.scram.ScramResultReader;
import fr.zalvonex.metis.util.FileUtil;
import fr.zalvonex.metis.util.NumberUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ActionPerform extends Operation {

	/**
	 * The three inputs are set through the setters before execute; the sampling file's name also
	 * fixes the names of the result and log files.
	 */
	private File samplingFile;
	private File mcsFile;
	private File outputDir;

	/**
	 * Written by the FileLogAppender target set in initFileLogAppender; set to null after a write
	 * failure or on close, so the target then skips it.
	 */
	private FileWriter fileLogWriter;
	/**
	 * Number of digits used by NumberUtil.toString for every value logged or written to the result
	 * file.
	 */
	private static int NR_DIGITS=5;
	/**
	 * Stays null until initResultWriter runs, which happens only after the cutsets and sampling
	 * file are loaded; closeResultWriter allows for the null.
	 */
	private FileWriter samplingOutWriter;

	public File getSamplingFile() {
		return samplingFile;
	}

	public void setSamplingFile(File samplingFile) {
		this.samplingFile = samplingFile;
	}

	public File getMcsFile() {
		return mcsFile;
	}

	public void setMcsFile(File mcsFile) {
		this.mcsFile = mcsFile;
	}

	public File getOutputDir() {
		return outputDir;
	}

	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	public void execute() throws IOException {
		// Opened before any log call so the log file receives the whole run, including the start
		// lines below.
		initFileLogAppender();
		SamplingReader samplingReader=new SamplingReader();

		// The finally block closes the sampling reader and both writers whether the run completes,
		// fails or is cancelled.
		try {
		log(String.format("Start CDF MCUB Value Generation."),true);
		log(String.format("Sampling File: %s", samplingFile.getAbsolutePath()),true);
		log(String.format("MCS File: %s", mcsFile.getAbsolutePath()),true);
		log(String.format("Result Folder: %s", outputDir.getAbsolutePath()),true);
		log(String.format("Result File: %s", getResultFile().getAbsolutePath()),true);
		log(String.format("Log File: %s", getLogFile().getAbsolutePath()),true);

		setProgress(0);

        log(String.format("Analyse Sampling File ..."));
        // The sampling file is read once here, separately from the reader below, only to learn how
        // many samples will be processed.
        int nrSamplings=getNumberOfSamplings();

		log(String.format("Number of Samplings: %d", nrSamplings));

		final double samplingWeight=2.0;

        // Example: 100 samples give 100 * 2.0 + 15 = 215; 5 is added after opening the sampling
        // file, 10 after the mapping, and 2.0 per assignment.
        setTotalWeight(nrSamplings * samplingWeight + 15); // 15.0 reserved for the initialization steps (5.0 + 10.0)


		// loading MCS Cutsets
    	EventPool eventPool=new EventPool();
        log(String.format("Loading Scram MCS File '%s' ...", mcsFile.getAbsolutePath()));
    	ScramResultReader scramResultReader=new ScramResultReader();
    	scramResultReader.setMaxCutsets(-1); // load all Cutsets
    	scramResultReader.setEventPool(eventPool);
    	McsResult mcsResult=scramResultReader.read(mcsFile);

        log(String.format("Number of Cutsets: %d",mcsResult.getCutsetResult().getCutsets().size() ));

        // open sampling file
        log(String.format("Loading Sampling File '%s' ...", samplingFile.getAbsolutePath()));
    	samplingReader.setEventPool(eventPool);
    	samplingReader.open(samplingFile);
      	incProgress(5);


        	List<Event> sampEvents = samplingReader.getBasicEvents();
        	// Distinct events of all cutsets, sorted by name ignoring case.
        	List<Event> psaEvents = getPsaEvents(mcsResult.getCutsetResult());    	

        	// The mapper returns null for a PSA event that has no matching sampling event.
        	Function<Event, Event> eventMapper = createEventMapper(psaEvents, sampEvents);

        	logEventMapping(psaEvents, sampEvents, eventMapper);
        	logMeanValues(psaEvents);
        	incProgress(10);
        	
        	// The result file is created only at this point, so a failure while loading the inputs
        	// leaves no result file behind.
        	initResultWriter();
     	
        	// write event names to output file
    		for (Event event : sampEvents) {
        		samplingOutWriter.append(event.getName());
        		samplingOutWriter.append(Common.SAMPLING_SEPARATOR);
        	}
    		samplingOutWriter.append("MCUB");
    		samplingOutWriter.append(Common.NL);	
    		
        	MCUB mcubCalc = new MCUB();
        	// Baseline MCUB over the cutsets without any assignment; it is only logged and never
        	// written to the result file.
        	double mcub = mcubCalc.calc(mcsResult.getCutsetResult());
        	
            log(String.format("PSA Default MCUB (without assignment): %s", NumberUtil.toString(mcub, NR_DIGITS)));
        	
        	// loop the samples
            int nr=1;
        	Assignment assignment=null;
        	while((assignment=samplingReader.next())!=null) {
        		// Progress advances before the cancel check; cancellation is checked once per
        		// assignment, and the exception thrown still runs the finally block.
        		incProgress(samplingWeight);
            	if(isCancelled()) {
            		throw new MetisCancelException();
            	}

        		// calculate MCUB
        		mcub=mcubCalc.calc(mcsResult.getCutsetResult(), assignment, eventMapper);
        		log(String.format("Assignment %d: MCUB: %s",nr++,NumberUtil.toString(mcub,NR_DIGITS)));
        		
        		// append result
        		appendResultLine(sampEvents, assignment, mcub);
        	}
            log(String.format("Calculated MCUB CDF for %s Samples.", nr-1),true);
	
			log("Done",true);
			
		} finally {
			// Reader and result writer are closed before the log writer so that messages they log
			// can still reach the log file.
			samplingReader.close();
			closeResultWriter();
			closeFileLogWriter();
		}
	}
	
	private void initResultWriter() throws IOException {
		samplingOutWriter=new FileWriter(getResultFile());
	}
	
	/**
	 * Shares its stem with getLogFile: the sampling file name passed through
	 * FileUtil.removeFileExtension, here with the suffix -out.txt, placed in outputDir.
	 */
	private File getResultFile() {
		String outfileName=String.format("%s-out.txt",FileUtil.removeFileExtension(samplingFile.getName()));
		return new File(outputDir,outfileName);
	}
	
	/**
	 * The target is static on FileLogAppender, so this replaces any earlier target; a write
	 * failure is logged once and the writer is dropped so later messages are skipped instead of
	 * failing again.
	 */
	private void initFileLogAppender() throws IOException {
		// init File Appender
		fileLogWriter=new FileWriter(getLogFile());
		FileLogAppender.setTarget((msg) -> 
		{
			if(fileLogWriter!=null) {
				try {
					fileLogWriter.write(msg);
				} catch (IOException e) {
					super.log(e);
					fileLogWriter=null;
				}
			}
		});
	}
	
	private File getLogFile() {		
		String outfileName=String.format("%s-out.log",FileUtil.removeFileExtension(samplingFile.getName()));
		return new File(outputDir,outfileName);
	}
	
	private void closeResultWriter() {
		if(samplingOutWriter!=null) {
			try {
				samplingOutWriter.close();
			} catch (IOException e) {
				log(e);
			}
		}
	}
	private void closeFileLogWriter() {
		if(fileLogWriter!=null) {
			try {
				fileLogWriter.close();
			} catch (IOException e) {
				log(e);
			}
			// the target stays set: later messages must skip the closed writer
			fileLogWriter=null;
		}
	}


	/**
	 * Lists each PSA event with its mapped sampling event or UNMATCHED, then each sampling event
	 * that no PSA event was mapped to, tracked in coveredSampEvents.
	 */
	private void logEventMapping(List<Event> psaEvents, List<Event> sampEvents, Function<Event, Event> eventMapper) {
		Set<Event> coveredSampEvents=new HashSet<>();
		
		log("Event Mappings:");
		for(Event psaEvent: psaEvents) {
			Event sampEvent=eventMapper.apply(psaEvent);
			
			if(sampEvent!=null) {
				// PSA Event mapped to Sampling Event
				coveredSampEvents.add(sampEvent);
				log(String.format("- PSA Event '%s' => Sampling Event '%s'",psaEvent.getName(), sampEvent.getName()));				
			} else {
				// PSA Event not mapped to Sampling Event
				log(String.format("- PSA Event '%s' => UNMATCHED",psaEvent.getName()));				
			}
		}
	
		// Check for Sampling events, that were not mapped to any PSA Event
		for(Event sampEvent: sampEvents) {
			if(! coveredSampEvents.contains(sampEvent)) {
				log(String.format("- Unused Sampling Event '%s'",sampEvent.getName()));				
			}
		}
	}
	

	
	/**
	 * Logs each PSA event's probability, or a warning when getMean yields null.
	 */
	private void logMeanValues(List<Event> psaEvents) {
		log("PSA Basic Events:");
		for(Event psaEvent: psaEvents) {
			Double mean=getMean(psaEvent);
			if(mean!=null) {
				log(String.format("- PSA Event '%s' MEAN: %s",psaEvent.getName(), NumberUtil.toString(mean, NR_DIGITS)));
			} else {
				warn(String.format("- PSA Event '%s' MEAN: ???",psaEvent.getName()));				
			}
		}
	}
	
	/**
	 * Returns null when the event has no ImportanceFactors, or when getP itself returns null.
	 */
	private Double getMean(Event event) {
		Double p=null;
		ImportanceFactors ifactors = event.getImportanceFactors();
		if(ifactors!=null) {
			p=ifactors.getP();
		}
		return p;
	}

	/**
	 * The HashSet drops events that appear in several cutsets; sorting then gives a stable order
	 * for the logs.
	 */
	private List<Event> getPsaEvents(CutsetResult cutsetResult) {
		Set<Event> events=new HashSet<>();
		for(Cutset cs: cutsetResult.getCutsets()) {
			for(Event event: cs.getEvents()) {
				events.add(event);
			}
		}
		return events.stream()
			.sorted((e1,e2) -> e1.getName().compareToIgnoreCase(e2.getName()))
			.collect(Collectors.toList());
	}

	/*
	 * Create Event Mapper between PSA Event and Sampling Event.
	 * Sampling Event names may contain some wildcards (#), which resolve to 'regex: \w*' when compared with PSA Event name.
	 */
	private Function<Event,Event> createEventMapper(List<Event> psaEvents, List<Event> sampEvents) {
        // For each PSA event the first matching sampling event, in sampling file order, is kept;
        // each later match is logged as an error and ignored.
        Map<Event, Event> map=new HashMap<>();
        
        for(Event psaEvent: psaEvents) {
        	for (Event sampEvent: sampEvents) {
        		if(matches(psaEvent.getName(), sampEvent.getName())){
        			if(map.containsKey(psaEvent)) {
        				// PSA Event matches Sampling Event multiple times
        				error(String.format("PSA Event '%s' matches equally to Sampling Event '%s' and '%s'. Apply first match",
        						psaEvent.getName(),map.get(psaEvent).getName(),sampEvent.getName()));
        				continue;
        			}
        			map.put(psaEvent, sampEvent);
        		}
        	}
		}    
        
        // Lookup only; events absent from the map yield null.
        return (psaEvent) -> map.get(psaEvent);
        
	}
	
	/**
	 * Example: pattern PUMP#A becomes PUMP\w*A, which matches PUMPA and PUMP_1A; String.matches
	 * needs the whole name to match, and characters other than # are used as regex syntax as
	 * given.
	 */
	private boolean matches(String name, String pattern) {
		// Convert Sampling Event File wildcard to regular expression
		pattern=pattern.replaceAll("#", "\\\\w*");
		return name.matches(pattern);
	}


	
	/**
	 * SamplingAnalyser reads the whole file once to report nrSamplings.
	 */
	private int getNumberOfSamplings() throws IOException {
		SamplingAnalyser analyser=new SamplingAnalyser();
		return analyser.analyse(samplingFile).nrSamplings;
	}


	/**
	 * Writes one row: each event's value from the assignment, -1.0 being passed to getMean as the
	 * fallback, in the header's column order, then the MCUB value.
	 */
	private void appendResultLine(List<Event> events, Assignment assignment, double topEvent) throws IOException {
    	for (Event event : events) {
    		double mean = assignment.getMean(event,-1.0);
    		samplingOutWriter.append(NumberUtil.toString(mean, NR_DIGITS));
    		samplingOutWriter.append(Common.SAMPLING_SEPARATOR);
    	}
    	samplingOutWriter.append(NumberUtil.toString(topEvent, NR_DIGITS));
    	samplingOutWriter.append(Common.NL);		
	}

	/**
	 * Plain log calls carry no marker, so ApplicationLogFilter denies them.
	 */
	@Override
	public void log(String s) {
		this.log(s, false);
	}

	/*
	 * Special Logging method to duplicate Output in Application Log File.
	 */
	public void log(String s, boolean writeAppLog) {
		// Marked messages carry APPLICATION_LOG_MARKER, which ApplicationLogFilter accepts.
		if(writeAppLog) {
			super.log(s,Common.APPLICATION_LOG_MARKER);
		} else {
			super.log(s);			
		}
	}



}
