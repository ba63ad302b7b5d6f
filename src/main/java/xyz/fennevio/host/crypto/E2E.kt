package xyz.fennevio.host.crypto

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * App-layer end-to-end encryption:
 *  - X25519 ECDH key agreement (raw 32-byte public keys)
 *  - HKDF-SHA256 → two AES-256-GCM directional keys (initiator→responder,
 *    responder→initiator)
 *  - AES-GCM with a deterministic 96-bit nonce (4 zero bytes ‖ 8-byte
 *    big-endian counter) — safe because every (key, counter) pair is unique
 *  - a symmetric Channel with a monotonic anti-replay counter: a replayed,
 *    reordered, or tampered frame is rejected.
 *
 * Wire format of an envelope: 8-byte big-endian counter n, then ct‖tag.
 */
object E2E {
    /**
     * PROTO feeds every HKDF info label, so both ends must use the same string to get matching
     * keys and phrase.
     */
    private const val PROTO = "fennevio/e2e v1"

    /**
     * As with PROTO, changing the salt changes every derived key.
     */
    private val HKDF_SALT = "ltr-fabric-e2e-salt-v1".toByteArray(Charsets.UTF_8)

    // Short-authentication-string words; indexed by the low 6 bits of a byte.
    private val WORDS = arrayOf(
        "apple","amber","anchor","arrow","basil","beacon","birch","bison",
        "blaze","cabin","cactus","canyon","cedar","cobalt","comet","coral",
        "cotton","cricket","crimson","delta","denim","ember","falcon","fable",
        "fjord","flint","garnet","ginger","glacier","harbor","hazel","heron",
        "indigo","ivory","jasmine","jetty","kayak","kestrel","lagoon","lantern",
        "lilac","maple","marble","meadow","nectar","nimbus","oasis","olive",
        "onyx","opal","orchid","pepper","quartz","quill","raven","saffron",
        "sienna","spruce","tundra","umber","violet","walnut","willow","zephyr",
    )

    private const val KEY_BYTES = 32
    private const val NONCE_BYTES = 12
    private const val TAG_BYTES = 16
    private const val DIR_I2R = "dir:initiator->responder"
    private const val DIR_R2I = "dir:responder->initiator"
    private const val INFO_VERIFY = "verify:short-authentication-string"

    private val rng = SecureRandom()

    data class Envelope(val n: Long, val c: ByteArray)

    data class Phrase(val words: List<String>, val digits: String, val short: String)

    /**
     * A symmetric, sequenced encrypted channel derived from one handshake.
     * seal/open are synchronized so the anti-replay counter stays consistent
     * across threads.
     */
    class Channel(
        private val sendKey: ByteArray,
        private val recvKey: ByteArray,
        val phrase: Phrase,
    ) {
        private var sendCtr: Long = 0
        // Starting at -1 lets the first frame, n = 0, pass the n <= lastRecv check.
        private var lastRecv: Long = -1

        /** Encrypt one plaintext frame into a wire envelope. */
        @Synchronized
        fun seal(plaintext: ByteArray): Envelope {
            // Fail closed on counter wrap to avoid nonce reuse.
            if (sendCtr < 0) error("e2e: nonce space exhausted — renegotiate")
            // Post-increment, so the first envelope carries n = 0. After Long.MAX_VALUE the
            // counter wraps negative, which the check above refuses.
            val n = sendCtr++
            val c = aesGcmEncrypt(sendKey, nonceFor(n), plaintext)
            return Envelope(n, c)
        }

        /**
         * Verify + decrypt an envelope. Returns plaintext, or null if the
         * envelope is malformed, replayed (counter not strictly increasing),
         * or fails authentication. Sequence is advanced only on success.
         */
        @Synchronized
        fun open(env: Envelope?): ByteArray? {
            if (env == null) return null
            val n = env.n
            // decodeEnvelope can yield a negative n when the first wire byte has its top bit set.
            if (n < 0) return null
            // Reject anything too short to contain the 16-byte GCM tag rather
            // than attempting a doomed AEADBadTag decrypt.
            if (env.c.size < TAG_BYTES) return null
            // Strictly increasing counter blocks replay AND out-of-order frames.
            if (n <= lastRecv) return null
            val pt = try {
                aesGcmDecrypt(recvKey, nonceFor(n), env.c)
            } catch (e: Exception) { // AEADBadTag / GeneralSecurityException
                return null
            }
            // Advancing only after the tag verifies means a forged frame with a large n cannot
            // push lastRecv forward and lock out genuine frames.
            lastRecv = n
            return pt
        }
    }

    /**
     * One handshake's local half: an ephemeral X25519 keypair plus our role.
     * Complete it once with the peer's raw 32-byte public key to get a Channel.
     */
    class Handshake private constructor(
        val role: Role,
        private val priv: X25519PrivateKeyParameters,
    ) {
        /** Our raw 32-byte public key. */
        val publicKey: ByteArray = priv.generatePublicKey().encoded

        /**
         * Each new Handshake draws a fresh private key from the shared SecureRandom.
         */
        constructor(role: Role) : this(role, X25519PrivateKeyParameters(rng))

        companion object {
            /** Restore a Handshake from its raw private-key bytes. */
            fun fromPrivateKey(role: Role, privRaw: ByteArray): Handshake {
                require(privRaw.size == KEY_BYTES) { "e2e: private key must be $KEY_BYTES bytes" }
                return Handshake(role, X25519PrivateKeyParameters(privRaw, 0))
            }
        }

        fun complete(peerPublicKey: ByteArray): Channel {
            require(peerPublicKey.size == KEY_BYTES) {
                "e2e: peer public key must be $KEY_BYTES bytes (absent/tampered?)"
            }
            val shared = ByteArray(KEY_BYTES)
            X25519Agreement().apply {
                init(priv)
                calculateAgreement(X25519PublicKeyParameters(peerPublicKey, 0), shared, 0)
            }
            // All-zero shared secret = degenerate/low-order peer key. Refuse.
            require(shared.any { it != 0.toByte() }) { "e2e: degenerate (all-zero) shared secret — bad peer key" }

            // Role-ordered directional keys so the two ends pair up.
            val i2r = hkdf(shared, "$PROTO|$DIR_I2R", KEY_BYTES)
            val r2i = hkdf(shared, "$PROTO|$DIR_R2I", KEY_BYTES)
            // The initiator sends with i2r and the responder receives with i2r, so each direction
            // uses one key on both ends.
            val sendKey = if (role == Role.INITIATOR) i2r else r2i
            val recvKey = if (role == Role.INITIATOR) r2i else i2r

            val phrase = derivePhrase(shared)
            return Channel(sendKey, recvKey, phrase)
        }
    }

    enum class Role { INITIATOR, RESPONDER }

    /** Begin a handshake for this side. */
    fun createHandshake(role: Role) = Handshake(role)

    // ── Envelope (de)serialization — 8-byte big-endian n, then c ─

    fun encodeEnvelope(env: Envelope): ByteArray {
        // n as fixed 8-byte (long) big-endian, then c. Keep it dependency-free.
        val out = ByteArray(/*n*/ 8 + env.c.size)
        // This absolute put leaves the buffer position at 0. The copy below fills bytes 8 onward.
        ByteBuffer.wrap(out).putLong(0, env.n)
        System.arraycopy(env.c, 0, out, 8, env.c.size)
        return out
    }

    fun decodeEnvelope(bytes: ByteArray?): Envelope? {
        if (bytes == null || bytes.size < 8) return null
        val n = ByteBuffer.wrap(bytes, 0, 8).long
        // An input of exactly 8 bytes gives an empty c, which open rejects as shorter than the
        // tag.
        val c = bytes.copyOfRange(8, bytes.size)
        return Envelope(n, c)
    }

    // ── crypto primitives ──

    /** 12-byte GCM IV: 4 zero bytes ‖ 8-byte big-endian counter. Unique per counter. */
    private fun nonceFor(counter: Long): ByteArray {
        val iv = ByteArray(NONCE_BYTES) // first 4 bytes stay 0x00
        // This is an absolute put at offset 4, and ByteBuffer defaults to big-endian. For counter
        // 1 the IV is eleven zero bytes followed by 01.
        ByteBuffer.wrap(iv).putLong(4, counter) // writes at offset 4..11
        return iv
    }

    private fun aesGcmEncrypt(key: ByteArray, nonce: ByteArray, pt: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
        // The output is the plaintext length plus 16. A 5-byte frame gives 21 bytes of c and a
        // 29-byte encoded envelope.
        return cipher.doFinal(pt) // includes the 16-byte tag
    }

    private fun aesGcmDecrypt(key: ByteArray, nonce: ByteArray, ctWithTag: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
        return cipher.doFinal(ctWithTag)
    }

    /** HKDF-SHA256 — Extract with salt, Expand with info. */
    private fun hkdf(ikm: ByteArray, info: String, len: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(HKDF_SALT, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        val infoBytes = info.toByteArray(Charsets.UTF_8)
        // Re-initializing with the PRK switches this Mac from Extract to Expand.
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArray(len)
        var t = ByteArray(0)
        var pos = 0
        var counter = 1
        while (pos < len) {
            mac.reset()
            mac.update(t)
            mac.update(infoBytes)
            // The block index is a single byte, so len must stay within 255 blocks of 32 bytes
            // (8160). Here len is 32 or 8, which is one block.
            mac.update(counter.toByte())
            t = mac.doFinal()
            val take = minOf(t.size, len - pos)
            System.arraycopy(t, 0, out, pos, take)
            pos += take
            counter++
        }
        return out
    }

    /** Derive the ephemeral human-verify phrase + six-digit code + short form. */
    private fun derivePhrase(shared: ByteArray): Phrase {
        val fp = hkdf(shared, "$PROTO|$INFO_VERIFY", 8)
        // Masking with 0x3F gives 0..63, which matches the 64 entries in WORDS.
        val words = listOf(fp[0], fp[1], fp[2]).map { WORDS[it.toInt() and 0x3F] }
        // Bytes 4..7 are read as an unsigned 32-bit value, then reduced mod 1,000,000. For
        // example, 00 00 03 E8 gives 1000.
        val n6 = (
            ((fp[4].toLong() and 0xFF) shl 24) or
            ((fp[5].toLong() and 0xFF) shl 16) or
            ((fp[6].toLong() and 0xFF) shl 8) or
            (fp[7].toLong() and 0xFF)
        ) % 1000000L
        // 1000 becomes "001000", so the code is always six characters.
        val digits = n6.toString().padStart(6, '0')
        return Phrase(words, digits, words.joinToString("-") + " / " + digits)
    }
}
