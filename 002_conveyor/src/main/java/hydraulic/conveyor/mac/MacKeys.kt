/*
 * Provides the private key, and any certificate, for signing mac apps, built lazily on first use.
 * When the certificate setting is "self signed", an EC key on the P-256 curve is derived from the
 * app's root signing key. The same root key then always yields the same mac key, with no
 * certificate. Otherwise the key and certificate are read from the files that app.mac names. A
 * helper below streams a file through a message digest.
 */
package hydraulic.conveyor.mac

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.utils.error.UserError
import java.io.OutputStream
import java.math.BigInteger
import java.nio.file.Path
import java.security.AlgorithmParameters
import java.security.DigestInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlin.io.path.inputStream
import kotlin.io.path.readLines

/** The keys for signing mac apps: derived from the root key when self-signing, else the PEM files that app.mac names. */
class MacKeys(private val appConfig: AppConfig) {
    val codeSigningKey: CodeSigningKey? by lazy {
        // With no mac section there is no key.
        val mac = appConfig.mac ?: return@lazy null
        if (mac.isSelfSigned()) {
            val curve = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)
            // The secret scalar is SHA-256 of the label bytes followed by the root key bytes, read
            // as a positive number (signum 1), so it is fixed by the root key alone.
            val secret = BigInteger(1, MessageDigest.getInstance("SHA-256").digest("mac-code-signing".toByteArray() + appConfig.signingKey.bytes))
            CodeSigningKey(KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(secret, curve)), null,
                "Self-signed EC key derived from the root key of ${appConfig.signingKey.timestamp}")
        } else {
            // Drops the PEM BEGIN/END lines and Base64-decodes the rest as DER. The MIME decoder
            // ignores any stray non-Base64 characters.
            val der = Base64.getMimeDecoder().decode(mac.signingKeyAsPath.readLines().filterNot { it.startsWith("-----") }.joinToString(""))
            // Tries RSA and then EC, and the first that parses the PKCS#8 bytes wins. Parse
            // failures are swallowed, so only failure of both reaches the UserError.
            val key = listOf("RSA", "EC").firstNotNullOfOrNull { runCatching { KeyFactory.getInstance(it).generatePrivate(PKCS8EncodedKeySpec(der)) }.getOrNull() }
                ?: throw UserError("${mac.signingKeyAsPath} isn't an RSA or EC private key in PKCS#8 PEM form.")
            val certificate = mac.certificateAsPath.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
            // For the log, e.g. "RSA key of CN=...".
            CodeSigningKey(key, certificate, "${key.algorithm} key of ${certificate.subjectX500Principal.name}")
        }
    }

    /** Notarization settings are given. */
    val canNotarizeQuick: Boolean get() = appConfig.mac?.notarization != null
}

/**
 * The certificate is null for a self-signed key.
 */
class CodeSigningKey(val privateKey: PrivateKey, val certificate: X509Certificate?, private val description: String) : Summarizable {
    override fun summarize() = description
}

/**
 * Reads the file through a DigestInputStream into a null stream, so the whole file is hashed
 * without being held in memory.
 */
fun Path.digestToByteArray(algorithm: String): ByteArray = MessageDigest.getInstance(algorithm).also { digest ->
    inputStream().use { DigestInputStream(it, digest).transferTo(OutputStream.nullOutputStream()) }
}.digest()
