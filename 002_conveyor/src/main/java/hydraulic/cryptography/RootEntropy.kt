package hydraulic.cryptography

import java.time.OffsetDateTime
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CryptographicFiles {
    class PasswordRequiredException(message: String) : Exception(message)
}

/** The secret that all of an app's signing keys are derived from, with the time it was made. */
class RootEntropy(val bytes: ByteArray, val timestamp: OffsetDateTime) {
    companion object {
        const val ENCRYPTED_PREFIX = "encrypted:"

        /**
         * Parses `<64 hex digits>/<ISO timestamp>`, or that text encrypted with a passphrase:
         * `encrypted:` then the Base64 of a 16 byte PBKDF2 salt, a 12 byte AES-GCM nonce and the ciphertext.
         */
        fun parse(text: String, passphrase: String?): RootEntropy {
            if (text.startsWith(ENCRYPTED_PREFIX)) {
                if (passphrase == null) throw CryptographicFiles.PasswordRequiredException("The signing key is encrypted. Please provide its passphrase with --passphrase.")
                val data = Base64.getDecoder().decode(text.removePrefix(ENCRYPTED_PREFIX))
                val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(passphrase.toCharArray(), data.copyOf(16), 65536, 256))
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.encoded, "AES"), GCMParameterSpec(128, data, 16, 12))
                val plain = try {
                    cipher.doFinal(data, 28, data.size - 28)
                } catch (e: AEADBadTagException) {
                    throw CryptographicFiles.PasswordRequiredException("The passphrase for the signing key is wrong.")
                }
                return parse(String(plain), null)
            }
            val (hex, time) = text.trim().split("/", limit = 2).also { require(it.size == 2) { "A signing key looks like <64 hex digits>/<timestamp>." } }
            require(hex.length == 64 && hex.all { it in "0123456789abcdefABCDEF" }) { "A signing key starts with 64 hex digits." }
            return RootEntropy(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), OffsetDateTime.parse(time))
        }
    }
}
