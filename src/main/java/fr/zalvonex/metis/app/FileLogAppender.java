/*
 * Logback appender that passes each event, formatted by the layout when one is set or else reduced
 * to its formatted message, to a static string consumer; ActionPerform points that consumer at its
 * log file writer.
 */
package fr.zalvonex.metis.app;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import java.util.function.Consumer;

public class FileLogAppender extends AppenderBase<ILoggingEvent> {

	private static Consumer<String> target; 
	private Layout<ILoggingEvent> layout;

	
	public static void setTarget(Consumer<String> target) {
		FileLogAppender.target=target;
	}
	public void setLayout(Layout<ILoggingEvent> layout) {
		this.layout=layout;
	}

	@Override
	protected void append(ILoggingEvent event) {
		// Events arriving before any target is set are dropped.
		if(target!=null) {
			String formattedMessage=event.getFormattedMessage();
			if(layout!=null) {
				formattedMessage=layout.doLayout(event);
			}
			target.accept(formattedMessage);
		}
	}

}
