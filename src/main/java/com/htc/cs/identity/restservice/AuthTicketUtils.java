package com.htc.cs.identity.restservice;

import android.text.TextUtils;

import com.htc.lib1.cs.Whirlpool;

public class AuthTicketUtils {

    /**
     * Builds an auth ticket of the form {@code ticks.whirlpool(hash + ticks)}.
     *
     * @param hash
     *      Must not be {@code null} or empty
     * @param ticks
     *      Time value used in the ticket
     * @return The auth ticket.
     * @throws IllegalArgumentException Thrown if {@code hash} is {@code null} or empty
     */
    public static String getAuthTicket(final String hash, final long ticks)
            throws NullPointerException {
        if (TextUtils.isEmpty(hash)) {
            throw new IllegalArgumentException("'hash' is null or empty.");
        }
        // For ticks 42 and hash "h", the ticket is "42." followed by the Whirlpool hash of "h42".
        final String authTicketPart1 = String.valueOf(ticks);
        return new StringBuilder(authTicketPart1)
                .append(".")
                .append(Whirlpool.getWhirlpoolHash(hash + authTicketPart1))
                .toString();
    }

    /**
     * Joins the two hashes with a dot, so "a" and "b" give "a.b". Neither value is checked beyond
     * being non-empty.
     */
    public static String getAuthTicketV2(final String whirlpoolhash, final String md5hash)
            throws NullPointerException {
        if (TextUtils.isEmpty(whirlpoolhash)) {
            throw new IllegalArgumentException("'wphash' is null or empty.");
        }
        if (TextUtils.isEmpty(md5hash)) {
            throw new IllegalArgumentException("'md5hash' is null or empty.");
        }

        return new StringBuilder(whirlpoolhash).append(".").append(md5hash).toString();
    }

}
