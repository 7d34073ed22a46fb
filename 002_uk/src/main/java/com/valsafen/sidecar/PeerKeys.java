/*
 * Turns the pinned publisher keys, kept as base64 text, into Ed25519 public keys keyed by the
 * short id PeerSignature.keyId derives, which PeerSignature and PeerPolicy then trust.
 */
package com.valsafen.sidecar;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The keys this engine trusts as publishers, held as base64 of their X.509 (DER) encoding.
 */
final class PeerKeys {

    /**
     * Each entry must decode as a base64 X.509 Ed25519 public key, or pinned() throws instead of
     * skipping it.
     */
    static final List<String> PINNED = List.of(
        "MCowBQYDK2VwAyEAmnY1pA46pTejsUsEk7Uz+M8X6sfX4Nlv0wJ68TTQpWE="
    );

    private PeerKeys() {}

    /** The pinned keys, by their key id. */
    static Map<String, PublicKey> pinned() {
        // Keeps PINNED order; two entries with the same id keep the first position but the later
        // key.
        final Map<String, PublicKey> keys = new LinkedHashMap<>();
        for (final String encoded : PINNED) {
            final PublicKey key = decode(encoded);
            keys.put(PeerSignature.keyId(key), key);
        }
        return keys;
    }

    static PublicKey decode(final String encoded) {
        try {
            return KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        } catch (final Exception e) {
            throw new IllegalStateException("A pinned peer key cannot be read: " + encoded, e);
        }
    }
}
