package io.powerx.common.api.extension;

/**
 * extension point: ExtensionFilter calls it by its bean name
 */
public interface Extension<Q, R> {
    Class<Q> requestType();

    R invoke(Q request);
}
