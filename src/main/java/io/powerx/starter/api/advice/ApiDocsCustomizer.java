/*
 * Adjusts springdoc's generated operation for each handler method annotated with ApiMethod; other
 * operations pass through unchanged. It sets the summary, publishes the annotation's flags as x-
 * extensions, and rewrites the 200 response to advertise JSON.
 */
package io.powerx.starter.api.advice;

import io.powerx.common.api.annotation.ApiMethod;
import io.swagger.v3.oas.models.Operation;

import org.springdoc.core.customizers.OperationCustomizer;
import org.springframework.context.annotation.Description;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.method.HandlerMethod;

public class ApiDocsCustomizer implements OperationCustomizer {
    @Override
    public Operation customize(Operation operation, HandlerMethod handlerMethod) {

        var method = handlerMethod.getMethod();

        var apiMethod = AnnotatedElementUtils.findMergedAnnotation(method, ApiMethod.class);
        if (apiMethod == null) {
            return operation;
        }

        setMethodExtension(operation, handlerMethod, apiMethod);
        setMethodResponse(operation);
        return operation;
    }

    /**
     * The description becomes a fixed placeholder text, and the wildcard media type's schema is
     * moved under application/json, so the docs show the body as JSON.
     */
    private void setMethodResponse(Operation operation) {
        var response = operation.getResponses().get("200");
        if (response != null) {
            response.description("{\"data\": DATA }");
            if (response.getContent() != null) {
                var mediaType = response.getContent().remove("*/*");
                response.getContent().addMediaType("application/json", mediaType);
            }
        }
    }

    /**
     * The summary comes from ApiMethod.description, falling back to a Description annotation; if
     * both are blank the generated summary stays. x-permission only tells whether a permission is
     * required, not which one.
     */
    private void setMethodExtension(Operation operation, HandlerMethod handlerMethod, ApiMethod apiMethod) {
        var description = apiMethod.description();
        if (description.isBlank()) {
            var descriptionAnnotation = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getMethod(),
                    Description.class);
            if (descriptionAnnotation != null) {
                description = descriptionAnnotation.value();
            }
        }

        if (!description.isBlank()) {
            operation.setSummary(description);
        }

        operation.addExtension("x-login", apiMethod.login());
        operation.addExtension("x-function", apiMethod.function());
        operation.addExtension("x-open", apiMethod.open());
        operation.addExtension("x-inner", apiMethod.inner());
        operation.addExtension("x-permission", !apiMethod.permission().isBlank());
    }
}
