package com.valsafen.sidecar;

import java.util.Map;

/**
 * The OS's attestation of one end of a connection.
 *
 * @param pid the peer's process id
 * @param executable the peer's process image (may be relative)
 * @param signer the platform keys of a validly-signed peer (e.g. TeamIdentifier); empty if the peer is
 *        not valid-signed
 * @param unsigned why the peer is not valid-signed, or null if it is
 */
public record Peer(
    int pid,
    String executable,
    Map<String, String> signer,
    String unsigned
) {
    public boolean signed() {
        // Both are needed: a null reason with no signer attributes still counts as not signed.
        return unsigned == null && !signer.isEmpty();
    }
}
