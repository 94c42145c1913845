/*
 * Holds a user verification outcome as one of the integer codes OK, NOT_FOUND or FAILED, set by
 * the package-private constructor and read through one predicate per code.
 */
package com.pelravex.core;

public final class VerifyUserResult {
    public static final int OK = 0;
    public static final int NOT_FOUND = 1;
    public static final int FAILED = 2;

    private int mResultCode = OK;

    VerifyUserResult(int resultCode) {
        mResultCode = resultCode;
    }

    public boolean isSuccess() {
        return mResultCode == OK;
    }

    public boolean isFailed() {
        return mResultCode == FAILED;
    }

    public boolean isNotFound() {
        return mResultCode == NOT_FOUND;
    }

    public int getResultCode() {
        return mResultCode;
    }
}
