/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.fenvabex.statistics.exception;

public class FenvabexTrackException extends RuntimeException {

    public FenvabexTrackException(String message) {
        super(message);
    }
}
