package com.norlelio.core.v1.logging;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j filter on the MDC value "Component" (set through LoggingUtils.setContext). Built with a
 * component name it passes only the events of that component; built without one it passes only
 * the events that belong to no component, which is what the application log receives.
 */
public class ComponentFilter extends Filter {
    public static final String COMPONENT_KEY = "Component";

    private final String component;

    public ComponentFilter() {
        this(null);
    }

    public ComponentFilter(String component) {
        this.component = component;
    }

    @Override
    public int decide(LoggingEvent event) {
        Object eventComponent = event.getMDC(COMPONENT_KEY);
        if (component == null) {
            // NEUTRAL rather than ACCEPT lets later filters in the chain still decide. DENY drops
            // the event.
            return (eventComponent == null) ? Filter.NEUTRAL : Filter.DENY;
        }
        // equals on the configured name, so an MDC value that is not an equal String never
        // matches.
        return component.equals(eventComponent) ? Filter.NEUTRAL : Filter.DENY;
    }
}
