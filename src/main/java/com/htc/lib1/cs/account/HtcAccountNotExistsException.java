package com.htc.lib1.cs.account;

import android.accounts.AccountsException;

/**
 * Thrown when an operation needs the HTC account but none is stored on the device.
 */
public class HtcAccountNotExistsException extends AccountsException {
    private static final long serialVersionUID = 1L;

    public HtcAccountNotExistsException() {
        super("No HTC account exists on this device.");
    }
}
