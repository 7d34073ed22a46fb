package com.valsafen.sidecar;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The peers this engine will serve: those signed by one of the accepted publishers, or any peer
 * when unsigned ones are accepted.
 *
 * <p>On macOS the publisher is the Apple team that signed the peer; elsewhere it is a pinned key
 * whose signature is carried beside the peer's executable.</p>
 *
 * @param publishers the signing attributes a peer must match in full, any one of them; each an
 *        unmodifiable map like {@code {"TeamIdentifier":"GUL482KZ82"}}
 * @param acceptUnsigned whether any peer is served, signed or not
 */
public record PeerPolicy(List<Map<String, String>> publishers, boolean acceptUnsigned) {

    /** Apple's team identifier of the publisher. */
    public static final String WELTEVIK_APPLE_TEAM = "GUL482KZ82";

    /** Whether the macOS binary is notarized. */
    public static final boolean MAC_NOTARIZED = false;

    /** The policy for the operating system this is running on. */
    public static PeerPolicy forThisOs(final boolean acceptUnsigned) {
        // Any os.name that does not start with "Mac", the empty default included, gets the
        // pinned-key policy.
        final String os = System.getProperty("os.name", "");

        if (os.startsWith("Mac")) {
            return new PeerPolicy(List.of(Map.of("TeamIdentifier", WELTEVIK_APPLE_TEAM)), acceptUnsigned);
        }

        /* Elsewhere a peer must carry a signature from one of the pinned keys. */
        return keys(PeerKeys.pinned().keySet(), acceptUnsigned);
    }

    /** A policy trusting the named keys. */
    static PeerPolicy keys(final Collection<String> keyIds, final boolean acceptUnsigned) {
        // Sorted so that the same key ids always give the same policy, whatever order they come
        // in.
        return new PeerPolicy(keyIds.stream().sorted()
            .map(id -> Map.of("key", id))
            .toList(), acceptUnsigned);
    }

    /** The reason they are not admitted, or null if they are. */
    public String refusal(final Peer peer) {
        // Admits every peer and checks nothing, not even whether it is signed.
        if (acceptUnsigned) {
            return null;
        }

        if (!peer.signed()) {
            return "not validly signed (" + (peer.unsigned() == null ? "no signer" : peer.unsigned()) + ")";
        }

        for (final var publisher : publishers) {
            // Every attribute of the publisher must match exactly; extra attributes the signer
            // carries are ignored. An empty publisher map matches any signed peer.
            if (publisher.entrySet().stream().allMatch(e -> e.getValue().equals(peer.signer().get(e.getKey())))) {
                return null;
            }
        }

        // Reached as well when publishers is empty, so a signed peer is then always refused.
        return "signed by " + peer.signer() + ", not an accepted publisher";
    }
}
