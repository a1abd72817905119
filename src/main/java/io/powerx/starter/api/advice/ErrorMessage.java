/*
 * Error body with code, message and detail, written as those three JSON fields.
 */
package io.powerx.starter.api.advice;

import lombok.Getter;
import lombok.Setter;

public class ErrorMessage {
    @Getter
    @Setter
    private String code;

    @Getter
    @Setter
    private String message;

    @Getter
    @Setter
    private String detail;
}
