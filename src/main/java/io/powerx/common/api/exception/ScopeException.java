/*
 * Bare runtime error with no message, code or arguments.
 */
package io.powerx.common.api.exception;

public class ScopeException extends RuntimeException {
}
