/*
 * Supplies a new trace id when an incoming request carries none.
 */
package io.powerx.starter.api.trace;

public interface IdGenerator {
    String traceId();
}
