/*
 * Holds a response payload as a single data property, settable after construction.
 */
package io.powerx.starter.api.advice;

import lombok.Getter;
import lombok.Setter;

public class ApiResult<T> {
    @Getter
    @Setter
    private T data;

    public ApiResult() {
    }

    public ApiResult(T data) {
        this.data = data;
    }
}
