// Stand-in for the Vivo Push SDK class com.vivo.push.util.VivoPushException, which no registry
// serves; only the members this app calls.
package com.vivo.push.util;

public class VivoPushException extends Exception {
    public VivoPushException(String message) {
        super(message);
    }
}
