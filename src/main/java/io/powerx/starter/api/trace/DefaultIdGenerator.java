/*
 * Builds trace ids as "pwt", the version digit 1, the current millisecond time as 12 hex digits, a
 * random 12-hex-digit value below 10^12, and a 4-digit decimal sample, giving 32 characters.
 */
package io.powerx.starter.api.trace;

import java.security.SecureRandom;

public class DefaultIdGenerator implements IdGenerator {

    private final SecureRandom random = new SecureRandom();

    @Override
    public String traceId() {
        String version = String.format("%01x", 1);
        String time = String.format("%012x", System.currentTimeMillis());
        String rand = String.format("%012x", random.nextLong(0, 1000000000000L));
        String sample = String.format("%04d", random.nextInt(0, 10000));
        return "pwt" + version + time + rand + sample;
    }
}
