/*
 * Logback filter that accepts only events whose marker is Common.APPLICATION_LOG_MARKER, compared
 * by reference, and denies all others.
 */
package fr.zalvonex.metis.app;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import fr.zalvonex.metis.Common;

public class ApplicationLogFilter extends Filter<ILoggingEvent>{
	@Override
	public FilterReply decide(ILoggingEvent event) {
		if(event.getMarker()==Common.APPLICATION_LOG_MARKER) {
			return FilterReply.ACCEPT;
		}
		return FilterReply.DENY;
	}
}
