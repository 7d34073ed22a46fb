package com.valsafen.sidecar;

/**
 * The version of the protocol the service speaks, as {@code major.minor}.
 */
final class Protocol {

    /** The version this service speaks. */
    static final Version CURRENT = new Version(1, 0);

    private Protocol() {}

    record Version(int major, int minor) implements Comparable<Version> {

        /** Reads {@code major.minor}, such as "2.1"; anything else is an IllegalArgumentException. */
        static Version parse(final String text) {
            // The -1 limit keeps empty parts, so "2.1." has three parts. A part that is not a
            // number throws NumberFormatException, itself an IllegalArgumentException.
            final String[] parts = text.trim().split("\\.", -1);
            if (parts.length != 2) throw new IllegalArgumentException("Not a protocol version: " + text);
            return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }

        @Override
        public int compareTo(final Version o) {
            // Major first, then minor, as numbers: 1.10 is newer than 1.9.
            return major != o.major ? Integer.compare(major, o.major) : Integer.compare(minor, o.minor);
        }

        @Override
        public String toString() {
            return major + "." + minor;
        }
    }
}
