/*
 * Wraps the bodies of @ApiMethod handlers in an ApiResult before Spring writes them. supports
 * selects handlers by that annotation. beforeBodyWrite wraps a body once and leaves a body that is
 * already an ApiResult unchanged. When Spring picked the String converter, it serializes the
 * result to JSON text itself and sets the JSON content type.
 */
package io.powerx.starter.api.advice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.powerx.common.api.annotation.ApiMethod;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class ApiResultAdvice implements ResponseBodyAdvice<Object> {
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Handlers without @ApiMethod, such as /plain, keep their raw body.
        return returnType.hasMethodAnnotation(ApiMethod.class);
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request, ServerHttpResponse response) {
        // A body that is already an ApiResult is kept as is, so /wrapped gives {"data":"once"} and
        // not nested data.
        var result = body instanceof ApiResult<?> ? body : new ApiResult<>(body);
        // Every other converter serializes the ApiResult object directly.
        if (!StringHttpMessageConverter.class.isAssignableFrom(selectedConverterType)) {
            return result;
        }
        // a String result is written by the String converter: write the result as JSON text
        try {
            // Marks the written text as JSON. The /token test expects application/json for a
            // String result.
            response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
            return objectMapper.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            // A serialization failure becomes an unchecked error, because beforeBodyWrite declares
            // no checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
