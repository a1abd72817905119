/*
 * Decides whether the request context holds a named permission; false rejects the call.
 */
package io.powerx.starter.api.advice;

import io.powerx.common.api.context.RequestContext;

public interface PermissionCheckProvider {
    boolean checkPermission(RequestContext context, String permission);
}
