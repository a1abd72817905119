/*
 * Runtime error that carries an error code and message-format arguments next to its message text.
 */
package io.powerx.common.api.exception;

import lombok.Getter;

public class ApiException extends RuntimeException {
    @Getter
    private final String code;

    @Getter
    private final Object[] args;

    public ApiException(String code, String message, Object... args) {
        super(message);
        this.code = code;
        this.args = args;
    }
}
