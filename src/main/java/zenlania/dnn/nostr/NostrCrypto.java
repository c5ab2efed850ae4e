/*
 * Implements Nostr cryptography on secp256k1 with BouncyCastle: x-only public key derivation,
 * BIP-340 Schnorr signing and verification, SHA-256 hashing, and NIP-04 and NIP-44 v2 message
 * encryption. Every method is static and works over the shared CURVE parameters. Keys and event
 * ids come in as hex strings, and results go back as hex or Base64 strings. Both encryption
 * schemes start from the same ECDH step, computeSharedPoint: NIP-04 uses its output directly as an
 * AES key, while NIP-44 passes it through HKDF. The public methods catch exceptions, log them and
 * return null or false instead of throwing.
 */
package zenlania.dnn.nostr;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

public class NostrCrypto {

    private static final String TAG = "NostrCrypto";

    /**
     * These are the named secp256k1 parameters. CURVE repackages them as the generator G, used for
     * every point multiplication, and the order n, used to reduce every scalar.
     */
    private static final X9ECParameters CURVE_PARAMS = SECNamedCurves.getByName("secp256k1");
    private static final ECDomainParameters CURVE = new ECDomainParameters(
            CURVE_PARAMS.getCurve(), CURVE_PARAMS.getG(), CURVE_PARAMS.getN(), CURVE_PARAMS.getH()
    );

    // Replace any already registered "BC" provider with the bundled BouncyCastle.
    static {
        Security.removeProvider("BC");
        Security.addProvider(new BouncyCastleProvider());
    }

    // =========================================================================
    // Schnorr / secp256k1
    // =========================================================================

    public static String getPublicKey(String sk32HexString) {
        try {
            // The hex secret is read as an unsigned big-endian scalar. A bad hex string or an
            // invalid scalar ends in the catch block with a null result.
            BigInteger k = new BigInteger(1, Hex.decode(sk32HexString));
            ECPoint pub = CURVE.getG().multiply(k);
            byte[] compressed = pub.getEncoded(true);
            // Nostr (NIP-01/NIP-19) uses the x-only public key; strip the 1-byte SEC1
            // parity prefix from the 33-byte compressed encoding.
            return Hex.toHexString(Arrays.copyOfRange(compressed, 1, compressed.length));
        } catch (Exception e) {
            Log.e(TAG, "Failed to derive public key", e);
            return null;
        }
    }

    /**
     * Signs a 32-byte Nostr event id with BIP-340 Schnorr, using 32 random
     * bytes as aux_rand. Returns the 64-byte lowercase-hex signature.
     * {@code privateKeyBytesHex} is the raw 32-byte secret key.
     */
    public static String signSchnorr(String eventIdHex, String privateKeyBytesHex) {
        try {
            byte[] m = Hex.decode(eventIdHex); // 32 bytes
            BigInteger d = new BigInteger(1, Hex.decode(privateKeyBytesHex));

            // P = d*G; negate d if P.y is odd so the signer's even-Y public key
            // matches the x-only pubkey Nostr distributes.
            ECPoint pPoint = CURVE.getG().multiply(d).normalize();
            // Only the scalar is negated here. px below is the same either way, because negating a
            // point leaves its x-coordinate unchanged.
            if (pPoint.getAffineYCoord().testBitZero()) {
                d = CURVE.getN().subtract(d);
            }
            byte[] px = bigIntTo32Bytes(pPoint.getAffineXCoord().toBigInteger());

            // A fresh 32-byte aux value is drawn on every call, so signing the same id twice gives
            // different signatures. Verification still accepts both.
            SecureRandom rng = new SecureRandom();
            byte[] aux = new byte[32];
            rng.nextBytes(aux);
            // t is the secret key XORed with the tagged hash of aux. This masks d before it enters
            // the nonce derivation.
            byte[] t = xorBytes(bigIntTo32Bytes(d), taggedHash("BIP0340/aux", aux));

            byte[] rand0 = new byte[32 + 32 + 32];
            System.arraycopy(t, 0, rand0, 0, 32);
            System.arraycopy(px, 0, rand0, 32, 32);
            System.arraycopy(m, 0, rand0, 64, 32);
            // The nonce hash covers t || px || m, 96 bytes in total. It ties k to the key, the
            // public key and the message together.
            byte[] rand = taggedHash("BIP0340/nonce", rand0);

            BigInteger k0 = new BigInteger(1, rand).mod(CURVE.getN());
            // A zero nonce after reduction mod n would make s equal e*d and expose the key, so
            // signing is aborted instead.
            if (k0.equals(BigInteger.ZERO)) {
                Log.e(TAG, "Schnorr signing failed: k is zero");
                return null;
            }

            ECPoint rPoint = CURVE.getG().multiply(k0).normalize();

            // R_y must be even per BIP-340.
            BigInteger k = rPoint.getAffineYCoord().testBitZero()
                    ? CURVE.getN().subtract(k0) : k0;
            // rx comes from the un-negated point. Negating k0 flips only the Y coordinate, so rx
            // is still the x of k*G.
            byte[] rx = bigIntTo32Bytes(rPoint.getAffineXCoord().toBigInteger());

            byte[] e0 = new byte[32 + 32 + 32];
            System.arraycopy(rx, 0, e0, 0, 32);
            System.arraycopy(px, 0, e0, 32, 32);
            System.arraycopy(m, 0, e0, 64, 32);
            // The challenge hashes rx || px || m, the same 96-byte layout that verifySchnorr
            // rebuilds from r, the public key and the message.
            byte[] eHash = taggedHash("BIP0340/challenge", e0);
            BigInteger e = new BigInteger(1, eHash).mod(CURVE.getN());

            // s = k + e*d mod n. The signature is rx || s, 64 bytes, returned as 128 lowercase hex
            // characters.
            BigInteger s = k.add(e.multiply(d)).mod(CURVE.getN());

            byte[] sig = new byte[64];
            System.arraycopy(rx, 0, sig, 0, 32);
            System.arraycopy(bigIntTo32Bytes(s), 0, sig, 32, 32);
            Log.d(TAG, "Schnorr signature created successfully");
            return Hex.toHexString(sig);
        } catch (Exception e) {
            Log.e(TAG, "Schnorr signing failed", e);
            return null;
        }
    }

    /**
     * BIP-340 Schnorr verification. {@code sig} is the 64-byte r||s value,
     * {@code m} is the 32-byte message hash and {@code pk} is the 32-byte
     * x-only public key.
     */
    public static boolean verifySchnorr(byte[] sig, byte[] m, byte[] pk) {
        try {
            // Inputs of the wrong length are rejected with false before any indexing, so short
            // arrays never throw.
            if (sig.length != 64 || m.length != 32 || pk.length != 32) {
                Log.e(TAG, "Invalid input lengths for Schnorr verification");
                return false;
            }
            byte[] rBytes = Arrays.copyOfRange(sig, 0, 32);
            byte[] sBytes = Arrays.copyOfRange(sig, 32, 64);
            BigInteger r = new BigInteger(1, rBytes);
            BigInteger s = new BigInteger(1, sBytes);

            // r is an x-coordinate, so it must be below the field prime p. s is a scalar, so it
            // must be below the group order n.
            if (r.compareTo(CURVE.getCurve().getField().getCharacteristic()) >= 0
                    || s.compareTo(CURVE.getN()) >= 0) {
                Log.d(TAG, "Schnorr verification failed: r or s out of range");
                return false;
            }

            // Lift the x-only pubkey to a curve point with even Y.
            byte[] compressed = new byte[33];
            // The 0x02 prefix selects the even-Y point in SEC1 compressed form. decodePoint throws
            // when the x value is not on the curve, and that is reported as an invalid key.
            compressed[0] = 0x02;
            System.arraycopy(pk, 0, compressed, 1, 32);
            ECPoint pPoint;
            try {
                pPoint = CURVE.getCurve().decodePoint(compressed);
            } catch (Exception e) {
                Log.d(TAG, "Schnorr verification failed: invalid public key");
                return false;
            }

            byte[] px = bigIntTo32Bytes(pPoint.getAffineXCoord().toBigInteger());

            byte[] e0 = new byte[32 + 32 + 32];
            System.arraycopy(rBytes, 0, e0, 0, 32);
            System.arraycopy(px, 0, e0, 32, 32);
            System.arraycopy(m, 0, e0, 64, 32);
            byte[] eHash = taggedHash("BIP0340/challenge", e0);
            BigInteger e = new BigInteger(1, eHash).mod(CURVE.getN());

            // R = s*G - e*P. For a genuine signature this is the k*G from signing, so it must be
            // finite, have even Y and have an x equal to r. The three checks below test exactly
            // these conditions.
            ECPoint rCheck = CURVE.getG().multiply(s)
                    .subtract(pPoint.multiply(e)).normalize();

            if (rCheck.isInfinity()) {
                Log.d(TAG, "Schnorr verification failed: R is infinity");
                return false;
            }
            if (rCheck.getAffineYCoord().testBitZero()) {
                Log.d(TAG, "Schnorr verification failed: R.y is odd");
                return false;
            }
            if (!rCheck.getAffineXCoord().toBigInteger().equals(r)) {
                Log.d(TAG, "Schnorr verification failed: R.x != r");
                return false;
            }

            Log.d(TAG, "Schnorr signature verified successfully");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Schnorr verification error", e);
            return false;
        }
    }

    /** BIP-340 tagged hash: SHA256(SHA256(tag) || SHA256(tag) || msg). */
    private static byte[] taggedHash(String tag, byte[] msg) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] tagHash = sha256.digest(tag.getBytes(StandardCharsets.UTF_8));
        // After hashing the tag, the reused digest is reset and then fed the tag hash twice and
        // the message. Every tag therefore gets its own fixed 64-byte prefix.
        sha256.reset();
        sha256.update(tagHash);
        sha256.update(tagHash);
        sha256.update(msg);
        return sha256.digest();
    }

    /**
     * The output length follows a, and b must be at least as long. Both callers pass 32-byte
     * arrays.
     */
    private static byte[] xorBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    /**
     * Signs a Nostr event id; delegates to {@link #signSchnorr}.
     */
    public static String signEvent(String eventIdHex, String privateKeyBytesHex) {
        return signSchnorr(eventIdHex, privateKeyBytesHex);
    }

    // =========================================================================
    // Hashing
    // =========================================================================
    public static String sha256(String value) {
        try {
            // Hashes the UTF-8 bytes and returns 64 lowercase hex characters. NostrEvent.computeId
            // takes event ids from this result.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Hex.toHexString(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.e(TAG, "SHA-256 failed", e);
            return null;
        }
    }

    // =========================================================================
    // NIP-04 (legacy AES-256-CBC)
    // =========================================================================
    public static String decryptNip04(String myPrivateKeyHex, String theirPublicKeyHex, String payload) {
        try {
            // The payload is base64(ciphertext) + "?iv=" + base64(iv), the form encryptNip04
            // produces. Any other number of parts is rejected.
            String[] parts = payload.split("\\?iv=");
            if (parts.length != 2) {
                Log.e(TAG, "Invalid NIP-04 format");
                return null;
            }
            byte[] cipherText = Base64.decode(parts[0], Base64.DEFAULT);
            byte[] iv = Base64.decode(parts[1], Base64.DEFAULT);

            // The raw 32-byte ECDH x-coordinate is used as the AES-256 key with no hashing.
            byte[] secret = computeSharedSecret(myPrivateKeyHex, theirPublicKeyHex);

            PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(
                    new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
            aes.init(false, new ParametersWithIV(new KeyParameter(secret), iv));

            // getOutputSize is only an upper bound. len counts the bytes actually written once
            // doFinal strips the PKCS7 padding, and the result is trimmed to len. A wrong key or
            // corrupt data usually fails the padding check in doFinal and ends in null.
            byte[] out = new byte[aes.getOutputSize(cipherText.length)];
            int len = aes.processBytes(cipherText, 0, cipherText.length, out, 0);
            len += aes.doFinal(out, len);

            return new String(Arrays.copyOf(out, len), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "NIP-04 decryption failed", e);
            return null;
        }
    }

    public static String encryptNip04(String myPrivateKeyHex, String theirPublicKeyHex, String plaintext) {
        try {
            byte[] plainBytes = plaintext.getBytes(StandardCharsets.UTF_8);
            byte[] secret = computeSharedSecret(myPrivateKeyHex, theirPublicKeyHex);

            SecureRandom random = new SecureRandom();
            // A new random 16-byte IV is drawn per message and sent in the clear after "?iv=".
            byte[] iv = new byte[16];
            random.nextBytes(iv);

            PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(
                    new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
            aes.init(true, new ParametersWithIV(new KeyParameter(secret), iv));

            byte[] out = new byte[aes.getOutputSize(plainBytes.length)];
            int len = aes.processBytes(plainBytes, 0, plainBytes.length, out, 0);
            len += aes.doFinal(out, len);
            byte[] cipherText = Arrays.copyOf(out, len);

            // NO_WRAP keeps both Base64 parts on one line, so the result has no line breaks. A
            // 5-byte plaintext pads to one 16-byte block, which encodes to 24 Base64 characters
            // before "?iv=".
            return Base64.encodeToString(cipherText, Base64.NO_WRAP)
                    + "?iv=" + Base64.encodeToString(iv, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "NIP-04 encryption failed", e);
            return null;
        }
    }

    /**
     * Derives the NIP-44 v2 conversation key: HKDF-extract of the ECDH shared
     * x-coordinate with the salt "nip44-v2".
     */
    public static byte[] getNip44ConversationKey(String myPrivateKeyHex, String theirPublicKeyHex) {
        try {
            // The result is the 32-byte HMAC-SHA256 of the shared x-coordinate keyed with the
            // salt. ECDH is symmetric, so both parties derive the same key from their own secret
            // and the other party's public key.
            byte[] shared = computeSharedPoint(myPrivateKeyHex, theirPublicKeyHex);
            return hkdfExtract(shared, "nip44-v2".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "Failed to get NIP-44 conversation key", e);
            return null;
        }
    }

    // =========================================================================
    // NIP-44 v2 (ChaCha20 with HMAC-SHA256)
    // =========================================================================

    public static String decryptNip44(String myPrivateKeyHex, String theirPublicKeyHex, String payload) {
        try {
            byte[] conversationKey = getNip44ConversationKey(myPrivateKeyHex, theirPublicKeyHex);
            if (conversationKey == null) {
                Log.e(TAG, "Failed to derive conversation key");
                return null;
            }

            byte[] payloadBytes = Base64.decode(payload, Base64.DEFAULT);
            // The minimum is version (1) + nonce (32) + length prefix (2) + MAC (32) = 67 bytes.
            // This guarantees the ciphertext has at least the two length bytes read below.
            if (payloadBytes.length < 1 + 32 + 2 + 32) {
                Log.e(TAG, "NIP-44 payload too short: " + payloadBytes.length);
                return null;
            }

            int version = payloadBytes[0] & 0xFF;
            if (version != 2) {
                Log.e(TAG, "Unsupported NIP-44 version: " + version);
                return null;
            }

            // Layout is version byte, then a 32-byte nonce, then the ciphertext, then a 32-byte
            // MAC at the end.
            byte[] nonce = Arrays.copyOfRange(payloadBytes, 1, 33);
            byte[] ciphertext = Arrays.copyOfRange(payloadBytes, 33, payloadBytes.length - 32);
            byte[] mac = Arrays.copyOfRange(payloadBytes, payloadBytes.length - 32, payloadBytes.length);

            // HKDF-expand with the message nonce as info gives 76 bytes. These split into a
            // 32-byte ChaCha20 key, a 12-byte ChaCha20 nonce and a 32-byte HMAC key.
            byte[] hkdfOutput = hkdfExpand(conversationKey, nonce, 76);
            byte[] chachaKey = Arrays.copyOfRange(hkdfOutput, 0, 32);
            byte[] chachaNonce = Arrays.copyOfRange(hkdfOutput, 32, 44);
            byte[] hmacKey = Arrays.copyOfRange(hkdfOutput, 44, 76);

            // The MAC covers nonce || ciphertext and is checked before any decryption, so altered
            // data never reaches ChaCha20.
            byte[] macInput = new byte[32 + ciphertext.length];
            System.arraycopy(nonce, 0, macInput, 0, 32);
            System.arraycopy(ciphertext, 0, macInput, 32, ciphertext.length);

            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
            byte[] computedMac = hmac.doFinal(macInput);
            if (!MessageDigest.isEqual(computedMac, mac)) {
                Log.e(TAG, "NIP-44 HMAC verification failed");
                return null;
            }

            ChaCha7539Engine chaCha = new ChaCha7539Engine();
            chaCha.init(false, new ParametersWithIV(new KeyParameter(chachaKey), chachaNonce));
            byte[] paddedPlaintext = new byte[ciphertext.length];
            chaCha.processBytes(ciphertext, 0, ciphertext.length, paddedPlaintext, 0);

            // The first two bytes give the big-endian plaintext length, and the bytes after the
            // text are padding. For example, a 34-byte block starting 0x00 0x05 yields the 5 bytes
            // at index 2 to 6.
            int unpaddedLen = ((paddedPlaintext[0] & 0xFF) << 8) | (paddedPlaintext[1] & 0xFF);
            if (unpaddedLen > paddedPlaintext.length - 2) {
                Log.e(TAG, "Invalid content length in NIP-44 plaintext");
                return null;
            }
            byte[] unpadded = Arrays.copyOfRange(paddedPlaintext, 2, 2 + unpaddedLen);
            return new String(unpadded, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "NIP-44 decryption failed: " + e.getMessage(), e);
            return null;
        }
    }

    public static String encryptNip44(String myPrivateKeyHex, String theirPublicKeyHex, String plaintext) {
        try {
            byte[] conversationKey = getNip44ConversationKey(myPrivateKeyHex, theirPublicKeyHex);

            // A new random 32-byte nonce is drawn per message. It drives the per-message keys
            // through HKDF and is carried in the payload.
            SecureRandom random = new SecureRandom();
            byte[] nonce = new byte[32];
            random.nextBytes(nonce);

            byte[] plainBytes = plaintext.getBytes(StandardCharsets.UTF_8);
            // Padding hides the exact length. The two-byte prefix limits plaintext to 65535 bytes.
            if (plainBytes.length > 65535) {
                throw new IllegalArgumentException("NIP-44 plaintext longer than 65535 bytes");
            }
            // The buffer holds two length bytes and then the text, with zeros up to the padded
            // size. "hello" gives 34 bytes: 0x00 0x05, five text bytes, then 27 zero bytes.
            int paddedLen = calcPaddedLen(plainBytes.length);
            byte[] padded = new byte[2 + paddedLen];
            padded[0] = (byte) ((plainBytes.length >> 8) & 0xFF);
            padded[1] = (byte) (plainBytes.length & 0xFF);
            System.arraycopy(plainBytes, 0, padded, 2, plainBytes.length);

            byte[] hkdfOutput = hkdfExpand(conversationKey, nonce, 76);
            byte[] chachaKey = Arrays.copyOfRange(hkdfOutput, 0, 32);
            byte[] chachaNonce = Arrays.copyOfRange(hkdfOutput, 32, 44);
            byte[] hmacKey = Arrays.copyOfRange(hkdfOutput, 44, 76);

            ChaCha7539Engine chaCha = new ChaCha7539Engine();
            chaCha.init(true, new ParametersWithIV(new KeyParameter(chachaKey), chachaNonce));
            byte[] ciphertext = new byte[padded.length];
            chaCha.processBytes(padded, 0, padded.length, ciphertext, 0);

            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
            // The MAC input is the nonce followed by the ciphertext, the same order decryptNip44
            // uses in macInput.
            hmac.update(nonce);
            hmac.update(ciphertext);
            byte[] mac = hmac.doFinal();

            // The payload is 0x02 version || nonce || ciphertext || mac. For "hello" this is 1 +
            // 32 + 34 + 32 = 99 bytes before Base64.
            byte[] payload = new byte[1 + 32 + ciphertext.length + 32];
            payload[0] = 0x02;
            System.arraycopy(nonce, 0, payload, 1, 32);
            System.arraycopy(ciphertext, 0, payload, 33, ciphertext.length);
            System.arraycopy(mac, 0, payload, 1 + 32 + ciphertext.length, 32);

            return Base64.encodeToString(payload, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "NIP-44 encryption failed", e);
            return null;
        }
    }

    /**
     * Lengths up to 32 pad to 32. Above that, nextPower is the smallest power of two at or above
     * unpaddedLen, and the length is rounded up to a multiple of a chunk size. The chunk is 32
     * while nextPower is at most 256, and nextPower/8 beyond that. For example, 33 gives nextPower
     * 64, chunk 32, result 64, and 300 gives nextPower 512, chunk 64, result 320.
     */
    private static int calcPaddedLen(int unpaddedLen) {
        if (unpaddedLen <= 32) {
            return 32;
        }
        int nextPower = 1 << (int) (Math.floor(Math.log(unpaddedLen - 1) / Math.log(2.0)) + 1.0);
        int chunk = nextPower <= 256 ? 32 : nextPower / 8;
        return chunk * ((unpaddedLen - 1) / chunk + 1);
    }

    private static int nextPowerOf2(int n) {
        n--;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        return n + 1;
    }

    // =========================================================================
    // Shared secret helpers
    // =========================================================================

    /**
     * Raw 32-byte x-coordinate of {@code myPriv * theirPub} on secp256k1. This
     * is the NIP-04 AES key material (used directly).
     */
    private static byte[] computeSharedSecret(String myPrivateKeyHex, String theirPublicKeyHex) throws Exception {
        return computeSharedPoint(myPrivateKeyHex, theirPublicKeyHex);
    }

    private static byte[] computeSharedPoint(String myPrivateKeyHex, String theirPublicKeyHex) throws Exception {
        BigInteger myPrivateScalar = new BigInteger(1, Hex.decode(myPrivateKeyHex));
        // theirPublicKeyHex is the 32-byte x-only Nostr pubkey, lifted with even Y
        // (BIP-340 convention).
        byte[] compressed = Hex.decode("02" + theirPublicKeyHex);
        // The existing comment's "02" prefix forces the even-Y point. decodePoint throws for an x
        // that is not on the curve, and the public callers turn that into null.
        ECPoint theirPoint = CURVE.getCurve().decodePoint(compressed);
        // normalize() puts the point in affine form so that getAffineXCoord is valid. Only x is
        // returned, and y is discarded.
        ECPoint calculatedPoint = theirPoint.multiply(myPrivateScalar).normalize();
        return bigIntTo32Bytes(calculatedPoint.getAffineXCoord().toBigInteger());
    }

    private static byte[] hkdfExtract(byte[] ikm, byte[] salt) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        // An empty salt is replaced by a 32-byte array, because SecretKeySpec rejects an empty
        // key. The only caller passes a non-empty salt.
        byte[] key = salt.length > 0 ? salt : new byte[32];
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        return hmac.doFinal(ikm);
    }

    private static byte[] hkdfExpand(byte[] prk, byte[] info, int length) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(prk, "HmacSHA256"));

        byte[] output = new byte[length];
        byte[] t = new byte[0];
        int offset = 0;
        int counter = 1;
        // Each round computes T(i) = HMAC(prk, T(i-1) || info || i), starting from an empty T(0),
        // and copies up to 32 bytes. For length 76 there are three rounds, copying 32, 32 and 12
        // bytes. The counter is written as a single byte.
        while (offset < length) {
            ByteBuffer buf = ByteBuffer.allocate(t.length + info.length + 1);
            buf.put(t);
            buf.put(info);
            buf.put((byte) counter);
            t = hmac.doFinal(buf.array());
            int copyLen = Math.min(t.length, length - offset);
            System.arraycopy(t, 0, output, offset, copyLen);
            offset += copyLen;
            counter++;
        }
        return output;
    }

    /**
     * toByteArray uses signed two's complement, so a value with its top bit set gains a leading
     * 0x00 and becomes 33 bytes. Keeping the last 32 bytes drops that sign byte. Shorter values
     * are left-padded with zeros, so a 31-byte value becomes 0x00 followed by those 31 bytes.
     */
    private static byte[] bigIntTo32Bytes(BigInteger n) {
        byte[] raw = n.toByteArray();
        if (raw.length == 32) return raw;
        if (raw.length > 32) return Arrays.copyOfRange(raw, raw.length - 32, raw.length);
        byte[] padded = new byte[32];
        System.arraycopy(raw, 0, padded, 32 - raw.length, raw.length);
        return padded;
    }
}
