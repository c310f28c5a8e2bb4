/*
 * Shared names for context values; the converter uses the trace, span, baggage and workflow
 * metadata ones as request header names.
 */
package sx.microservices.management.context;

/**
 * Pre defined names
 */
public interface ContextProperties {
    String USER_ID = "userId";
    String SESSION_ID = "sessionId";
    String DOMAIN_ID = "domainId";
    String TRACE_ID = "traceId";
    String TRACE_STATE = "tracestate";
    String TRACE_PARENT = "traceparent";
    String SPAN_ID = "spanId";
    String BAGGAGE = "baggage";
    String WF_META = "wfMetaData";
}
