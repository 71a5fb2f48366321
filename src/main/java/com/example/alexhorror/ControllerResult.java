package com.example.alexhorror;

/**
 * The outcome of a controller call: success, or a failure with its reason code.
 */
public class ControllerResult {
    public final boolean success;
    public final String reason;

    private ControllerResult(boolean success, String reason) {
        this.success = success;
        this.reason = reason;
    }

    public static ControllerResult success() {
        return new ControllerResult(true, "OK");
    }

    public static ControllerResult failure(String reason) {
        return new ControllerResult(false, reason);
    }
}
