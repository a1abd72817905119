/*
 * Runtime error whose message is the given permission string.
 */
package io.powerx.common.api.exception;

public class PermissionException extends RuntimeException {

    public PermissionException(String permission) {
        super(permission);
    }
}
