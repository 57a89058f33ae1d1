/*
 * Candidate starting points, held as lists of addresses and metro stations that print as their
 * text or name. toString joins both lists into one string and skips any list that is null.
 */
package com.evrevo.yell.model;

import java.util.ArrayList;

public class FromPoint {
    public ArrayList<Address> addresses;
    public ArrayList<Metro> metros;

    public static class Address {
        public long id;
        public String text;
        public long streetId;

        @Override
        public String toString() {
            return text;
        }
    }

    public static class Metro {
        public long id;
        public String name;
        public float distance;

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public String toString() {
        // Returns an empty string only when both lists are null; an empty but present list still
        // prints its bracket pair, as A [] followed by a newline.
        if (addresses == null && metros == null) return "";

        final StringBuilder sb = new StringBuilder();
        // Each entry is followed by " @ ", so addresses x and y give "A [x @ y @ ]" and a newline.
        if (addresses != null) {
            sb.append("A [");
            for (final Address a : addresses) {
                sb.append(a).append(" @ ");
            }
            sb.append("]\n");
        }
        if (metros != null) {
            sb.append("M [");
            for (final Metro m : metros) {
                sb.append(m).append(" @ ");
            }
            sb.append("]\n");
        }
        return sb.toString();
    }
}
