// Stands in for the install4j installer runtime's PrimitiveWrapper (boxes a script's answer).
package com.install4j.runtime.util;

public final class PrimitiveWrapper {

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
