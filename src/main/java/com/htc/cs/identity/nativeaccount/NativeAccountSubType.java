/*
 * Two kinds of native account: identified by email or by phone.
 */
package com.htc.cs.identity.nativeaccount;

public enum NativeAccountSubType {
    SUB_TYPE_EMAIL,
    SUB_TYPE_PHONE
}
