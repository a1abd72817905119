/*
 * ApiException subtype that passes on the same code, message and arguments.
 */
package io.powerx.common.api.exception;

public class ValidateException extends ApiException {

    public ValidateException(String code, String message, Object... args) {
        super(code, message, args);
    }
}
