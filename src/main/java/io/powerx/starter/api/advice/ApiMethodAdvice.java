/*
 * Guards ApiMethod handler calls by checking, from the current RequestContext, the caller's scope,
 * function-call flag, login and permission before letting the call proceed. Each failed check
 * throws a dedicated exception, which ExceptionAdvice turns into an HTTP error response.
 * Annotation lookups are cached per method in a map shared across threads.
 */
package io.powerx.starter.api.advice;

import io.powerx.common.api.annotation.ApiMethod;
import io.powerx.common.api.context.RequestContext;
import io.powerx.common.api.context.RequestContextUtil;
import io.powerx.common.api.exception.LoginException;
import io.powerx.common.api.exception.PermissionException;
import io.powerx.common.api.exception.ScopeException;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.core.annotation.AnnotatedElementUtils;

public class ApiMethodAdvice implements MethodInterceptor {
    /**
     * Absence is cached as Optional.empty, since ConcurrentHashMap cannot hold null values, so a
     * method without the annotation is resolved only once.
     */
    private final Map<Method, Optional<ApiMethod>> map = new ConcurrentHashMap<>();
    private final PermissionCheckProvider permissionCheckProvider;

    public ApiMethodAdvice(PermissionCheckProvider permissionCheckProvider) {
        this.permissionCheckProvider = permissionCheckProvider;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // The method's own annotation wins; the declaring class's annotation is used only when the
        // method has none.
        var optional = map.computeIfAbsent(invocation.getMethod(), method -> {
            ApiMethod annotation = AnnotatedElementUtils.findMergedAnnotation(method, ApiMethod.class);
            if (annotation == null) {
                annotation = AnnotatedElementUtils.findMergedAnnotation(method.getDeclaringClass(), ApiMethod.class);
            }
            return Optional.ofNullable(annotation);
        });

        if (optional.isEmpty()) {
            return invocation.proceed();
        }
        var spec = optional.get();
        var context = RequestContextUtil.get();
        // Checks run in this order, so a request failing several of them reports ScopeException
        // before LoginException or PermissionException.
        checkScope(spec, context);

        checkFunction(spec, context);

        checkLogin(spec, context);

        checkPermission(spec, context);

        return invocation.proceed();
    }

    private void checkLogin(ApiMethod spec, RequestContext context) {
        if (spec.login() && context.getUserId() == null) {
            throw new LoginException();
        }
    }

    private void checkPermission(ApiMethod spec, RequestContext context) {
        // A null provider skips the check; the default provider grants every permission.
        if (!spec.permission().isBlank() && permissionCheckProvider != null) {
            var allowed = permissionCheckProvider.checkPermission(context, spec.permission());
            if (!allowed) {
                throw new PermissionException(spec.permission());
            }
        }
    }

    private void checkFunction(ApiMethod spec, RequestContext context) {
        // Only a header value equal to true, ignoring case, marks a function call; a missing
        // header parses as false and skips the check.
        var functionCall = context.getHeader("Inner-Function-Call");
        if (!Boolean.parseBoolean(functionCall)) {
            return;
        }
        if (!spec.function()) {
            throw new ScopeException();
        }
    }

    /**
     * The inner-from header picks which flag must be set: header open with spec.open() false
     * throws ScopeException. A missing header or any value other than inner, frontend or open
     * passes.
     */
    private void checkScope(ApiMethod spec, RequestContext context) {
        var scope = context.getHeader("inner-from");
        if (scope == null) {
            return;
        }
        switch (scope) {
            case "inner" -> throwsScopeException(spec.inner());
            case "frontend" -> throwsScopeException(spec.frontend());
            case "open" -> throwsScopeException(spec.open());
            default -> {
            }
        }
    }

    private void throwsScopeException(boolean allowed) {
        if (!allowed) {
            throw new ScopeException();
        }
    }
}
