package com.valsafen.sidecar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a peer's executable against a signature carried beside it.
 *
 * <p>The signature file {@code <executable>.sig} is a JSON object naming the format, the SHA-256
 * and size the executable must match, the id of the signing key and an Ed25519 signature over
 * {@link #statement(String, long)}.</p>
 */
public final class PeerSignature {

    /** The format, named in the statement so it cannot be confused with one that shares the bytes. */
    public static final String FORMAT = "weltevik-peer-signature/1";

    /** The largest signature file that is read. */
    static final int MAX_SIZE = 16384;

    private final Map<String, PublicKey> keys;

    public PeerSignature(final Map<String, PublicKey> keys) {
        // An immutable copy, so later changes to the caller's map cannot change which keys are
        // trusted.
        this.keys = Map.copyOf(keys);
    }

    /** A checker trusting the keys pinned in {@link PeerKeys}. */
    public static PeerSignature pinned() {
        return new PeerSignature(PeerKeys.pinned());
    }

    /** The ids of the trusted keys. */
    public Set<String> keyIds() {
        return keys.keySet();
    }

    /** The signature carried beside an executable. */
    public static Path signatureOf(final String executable) {
        // For example, /opt/app/client gives /opt/app/client.sig.
        return Path.of(executable + ".sig");
    }

    /**
     * What was found out about a peer.
     *
     * @param key the trusted key that signed it, or null
     * @param unsigned why it definitively is not signed, or null if a trusted key signed it
     */
    public record Verdict(String key, String unsigned) {
        static Verdict no(final String why) {
            return new Verdict(null, why);
        }

        /** How the peer is described to the log and to being refused. */
        public Map<String, String> signer() {
            return key == null ? Map.of() : Map.of("key", key);
        }
    }

    /**
     * Whether the executable running at {@code executable} is the one that was signed.
     *
     * <p>The executable is hashed as it stands now, and the signature is verified against the
     * trusted key it names.</p>
     */
    public Verdict verify(final Path executable, final Path signature) {
        final JSONObject s;
        try {
            // A missing file, a directory and an unreadable path all end up here as "not signed"
            // rather than as an error.
            if (!Files.isRegularFile(signature)) {
                return Verdict.no("no signature beside it (" + signature.getFileName() + ")");
            }
            // Checked before reading, so an oversized file is never loaded into memory.
            if (Files.size(signature) > MAX_SIZE) {
                return Verdict.no("its signature file is too large");
            }
            s = new JSONObject(Files.readString(signature, StandardCharsets.UTF_8));
        } catch (final IOException | JSONException e) {
            return Verdict.no("unreadable signature (" + e.getMessage() + ")");
        }

        final String sha256 = s.optString("sha256");
        final long size = s.optLong("size", -1);
        // Only lowercase hex is accepted, because the check below compares it with HexFormat's
        // lowercase output.
        if (!FORMAT.equals(s.optString("format")) || !sha256.matches("[0-9a-f]{64}") || size < 0) {
            return Verdict.no("not a signature of the form " + FORMAT);
        }

        final String keyId = s.optString("key");
        // An absent "key" gives the empty string, which matches no key id because key ids are
        // always 16 hex digits.
        final PublicKey key = keys.get(keyId);
        if (key == null) {
            return Verdict.no("signed with a key this engine does not trust (" + keyId + ")");
        }

        try {
            final Signature ed25519 = Signature.getInstance("Ed25519");
            ed25519.initVerify(key);
            // The signature is checked over the statement before the executable is read, so a
            // forged file never costs a full hash.
            ed25519.update(statement(sha256, size));
            // An absent "signature" decodes to empty bytes and fails to verify; malformed base64
            // throws IllegalArgumentException, caught below.
            if (!ed25519.verify(Base64.getDecoder().decode(s.optString("signature")))) {
                return Verdict.no("the signature does not hold");
            }
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            return Verdict.no("the signature does not hold (" + e.getMessage() + ")");
        }

        try (final InputStream in = Files.newInputStream(executable)) {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[65536];
            long read = 0;
            int n;
            // A read of 0 bytes can only mean the end here, because the buffer is never empty.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
                read += n;
            }
            // The size is compared as well as the hash, because it is part of the signed
            // statement.
            if (read != size || !HexFormat.of().formatHex(digest.digest()).equals(sha256)) {
                return Verdict.no("the executable is not the one signed");
            }
        } catch (final IOException | NoSuchAlgorithmException e) {
            return Verdict.no("its executable cannot be read (" + e.getMessage() + ")");
        }

        return new Verdict(keyId, null);
    }

    /** The bytes a signature covers: the format, the SHA-256 and the size, one per line. */
    public static byte[] statement(final String sha256, final long size) {
        // For example, sha256 "ab…" and size 42 give "weltevik-peer-signature/1\nab…\n42".
        return (FORMAT + "\n" + sha256 + "\n" + size).getBytes(StandardCharsets.UTF_8);
    }

    /** A key's identity, shortened: the first 16 hex digits of the SHA-256 of its encoding. */
    public static String keyId(final PublicKey key) {
        try {
            // 16 hex digits are the first 8 bytes of the digest.
            return HexFormat.of()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()))
                .substring(0, 16);
        } catch (final NoSuchAlgorithmException e) { // SHA-256 is present
            throw new IllegalStateException(e);
        }
    }
}
