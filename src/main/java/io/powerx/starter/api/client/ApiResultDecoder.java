/*
 * Feign Decoder and ErrorDecoder in one: successful bodies are passed to the wrapped Decoder,
 * while status 401 becomes LoginException and 403 becomes PermissionException. Any other error
 * status is left to Feign's default error decoder.
 */
package io.powerx.starter.api.client;

import feign.FeignException;
import feign.Response;
import feign.codec.DecodeException;
import feign.codec.Decoder;
import feign.codec.ErrorDecoder;

import io.powerx.common.api.exception.LoginException;
import io.powerx.common.api.exception.PermissionException;

import java.io.IOException;
import java.lang.reflect.Type;

public class ApiResultDecoder implements Decoder, ErrorDecoder {
    private final Decoder decoder;

    /**
     * Builds the usual Feign exceptions for statuses not mapped here.
     */
    private final ErrorDecoder errorDecoder = new ErrorDecoder.Default();

    public ApiResultDecoder(Decoder decoder) {
        this.decoder = decoder;
    }

    @Override
    public Object decode(Response response, Type type) throws IOException, DecodeException, FeignException {
        return switch (response.status()) {
            case 200 -> decoder.decode(response, type);
            case 401 -> throw new LoginException();
            case 403 -> throw new PermissionException("");
            // Other 2xx answers are decoded normally, e.g. 204 goes to the wrapped decoder, while
            // a non-2xx status that reaches here returns null.
            default -> response.status() >= 200 && response.status() < 300 ? decoder.decode(response, type) : null;
        };
    }

    // Feign hands only 2xx answers to a Decoder: 401 and 403 come here
    @Override
    public Exception decode(String methodKey, Response response) {
        // The exception is returned rather than thrown; Feign raises it to the code that made the
        // call.
        return switch (response.status()) {
            case 401 -> new LoginException();
            case 403 -> new PermissionException("");
            default -> errorDecoder.decode(methodKey, response);
        };
    }
}
