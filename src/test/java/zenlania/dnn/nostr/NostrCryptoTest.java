/*
 * Checks NostrCrypto against fixed expected values. These cover public keys of three small private
 * keys, NIP-44 conversation keys, decryption of given NIP-44 and NIP-04 payloads, NIP-44 padded
 * lengths, Schnorr verification, and the id of an event with escapes and non-ASCII text. Several
 * tests also round-trip through encrypt or sign to show that both directions agree. Robolectric
 * supplies Android classes such as android.util.Base64 that the tests use.
 */
package zenlania.dnn.nostr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Figures from an independent Nostr implementation (shared/vectors.json). */
@RunWith(RobolectricTestRunner.class)
public class NostrCryptoTest {

    private static final String SK1 = "0000000000000000000000000000000000000000000000000000000000000001";
    private static final String SK2 = "0000000000000000000000000000000000000000000000000000000000000002";
    private static final String SK3 = "0000000000000000000000000000000000000000000000000000000000000003";
    private static final String PUB1 = "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798";
    private static final String PUB2 = "c6047f9441ed7d6d3045406e95c07cd85c778e4b8cef3ca7abac09b95c709ee5";
    private static final String PUB3 = "f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9";

    @Test
    public void publicKeys() {
        assertEquals(PUB1, NostrCrypto.getPublicKey(SK1));
        assertEquals(PUB2, NostrCrypto.getPublicKey(SK2));
        assertEquals(PUB3, NostrCrypto.getPublicKey(SK3));
        // Input that is not hex gives null rather than throwing.
        assertNull(NostrCrypto.getPublicKey("not hex"));
    }

    @Test
    public void nip44ConversationKeys() {
        String key13 = "68ace26dd21fd98a8781d65588d0a7bfb3746974cafdfbf8ea797fb42d251b9d";
        // The conversation key must be the same from either side: SK1 with PUB3 equals SK3 with
        // PUB1.
        assertEquals(key13, Hex.toHexString(NostrCrypto.getNip44ConversationKey(SK1, PUB3)));
        assertEquals(key13, Hex.toHexString(NostrCrypto.getNip44ConversationKey(SK3, PUB1)));
        String key23 = "dd8a0fe7f326cfcdd3c2cdce6da9a142a5655ad68bfa46a3a8aa1ddaa958d2c1";
        assertEquals(key23, Hex.toHexString(NostrCrypto.getNip44ConversationKey(SK2, PUB3)));
        assertEquals(key23, Hex.toHexString(NostrCrypto.getNip44ConversationKey(SK3, PUB2)));
        // A third pair gives a different key, so the key depends on both parties.
        assertEquals("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d",
                Hex.toHexString(NostrCrypto.getNip44ConversationKey(SK1, PUB2)));
    }

    @Test
    public void nip44DecryptsGivenPayloadsAndRefusesChangedMac() {
        String payload = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABnqHg6bFZAQDH8G/RoXqIOTf5hd+KZHc4JfJb54lTd2OuewpOz5Zv3cyjA36ujNK/Dw/jh2/wcUz63oysVIeDqM6jaBz1o+4m9fvEahxEvDUNvv4H97SEfqI/3Q6lmHAKYeo=";
        String text = "{\"id\":\"1\",\"method\":\"get_public_key\",\"params\":[]}";
        // Fixed payloads decrypt to known text, including a one-character message that shows the
        // shortest case.
        assertEquals(text, NostrCrypto.decryptNip44(SK3, PUB1, payload));
        assertEquals("a", NostrCrypto.decryptNip44(SK3, PUB1,
                "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABnpD6y9g9IzrlwU39gxftTV+W4f2wRhBdUa0rkus/HgDxEAJWA8WpvvDnlHhMSZWnClLbL7Qfj+3re9OKUEih2Ypk"));
        // The second check decrypts text this class encrypted, with the roles of the two keys
        // swapped.
        assertEquals(text, NostrCrypto.decryptNip44(SK1, PUB3, NostrCrypto.encryptNip44(SK3, PUB1, text)));

        byte[] bytes = Base64.decode(payload, Base64.DEFAULT);
        // Flipping one bit of the last byte, which lies in the trailing 32-byte MAC, must make
        // decryption return null.
        bytes[bytes.length - 1] ^= 1;
        assertNull(NostrCrypto.decryptNip44(SK3, PUB1, Base64.encodeToString(bytes, Base64.NO_WRAP)));
    }

    @Test
    public void nip44PadsToSpecLengths() {
        // Each row is a plaintext length and its expected padded length. Up to 256 bytes, text
        // pads to a multiple of 32, with 32 as the minimum (33→64, 100→128). Beyond 256 the step
        // grows: 257→320 and 400→448 move in 64-byte steps, and 1000→1024.
        int[][] table = {{1, 32}, {32, 32}, {33, 64}, {64, 64}, {65, 96}, {100, 128}, {255, 256}, {256, 256},
            {257, 320}, {383, 384}, {384, 384}, {400, 448}, {1000, 1024}, {65535, 65536}};
        for (int[] row : table) {
            // For row {33, 64}, the payload decodes to 1 + 32 + 2 + 64 + 32 = 131 bytes.
            String payload = NostrCrypto.encryptNip44(SK1, PUB2, "x".repeat(row[0]));
            // version 1 + nonce 32 + length 2 + padded text + MAC 32
            assertEquals("length " + row[0], 1 + 32 + 2 + row[1] + 32, Base64.decode(payload, Base64.DEFAULT).length);
        }
    }

    @Test
    public void nip04DecryptsGivenPayload() {
        // A NIP-04 payload is base64 ciphertext followed by ?iv= and a base64 IV. Without the iv
        // part, decryption returns null.
        assertEquals("hello nip04", NostrCrypto.decryptNip04(SK3, PUB1, "Y9ZGB2NgwAQBhJaOVXscSQ==?iv=AAAAAAAAAAAAAAAAAAAAAA=="));
        assertNull(NostrCrypto.decryptNip04(SK3, PUB1, "Y9ZGB2NgwAQBhJaOVXscSQ=="));
    }

    @Test
    public void verifySchnorrChecksMessageAndKey() {
        byte[] sig = Hex.decode("6067a723f59d09cbf109d1343ca7478b1cc732acf60bc7c34e2bb25876aad06306ea9918b5b1feba07938ae1284b3b6cb6be3f7cfd8736d0ebd4808cdfa3f9af");
        byte[] hash = Hex.decode(NostrCrypto.sha256("a".repeat(64)));
        // sha256 returns hex, so its result is decoded back to 32 bytes before verifying.
        assertEquals("ffe054fe7ae0cb6dc65c3af9b61d5209f439851db43d0ba5997337df154668eb", Hex.toHexString(hash));
        // The fixed signature verifies only with its own message and key; changing either one must
        // fail.
        assertTrue(NostrCrypto.verifySchnorr(sig, hash, Hex.decode(PUB3)));
        assertFalse(NostrCrypto.verifySchnorr(sig, Hex.decode(NostrCrypto.sha256("b")), Hex.decode(PUB3)));
        assertFalse(NostrCrypto.verifySchnorr(sig, hash, Hex.decode(PUB1)));
        // A fresh signature by SK2 over the same hash must verify with PUB2.
        assertTrue(NostrCrypto.verifySchnorr(Hex.decode(NostrCrypto.signSchnorr(Hex.toHexString(hash), SK2)), hash, Hex.decode(PUB2)));
    }

    @Test
    public void eventIdWithEscapesAndEmoji() {
        NostrEvent event = new NostrEvent();
        event.pubkey = PUB3;
        event.createdAt = 1700000000;
        event.kind = 24133;
        event.tags = List.of(List.of("p", PUB1), List.of("e", "f".repeat(64)));
        // The content mixes quotes, a backslash, a newline, a tab, an accented letter and an
        // emoji. The expected id holds only if serialization escapes and encodes each of them the
        // expected way.
        event.content = "héllo \"quoted\"\n\ttab\\ 😀";
        assertEquals("c9f28d1486e901dfa81003296cb7159a1a8bade0605643739ff0c82a7b16cce4", event.computeId());
    }
}
