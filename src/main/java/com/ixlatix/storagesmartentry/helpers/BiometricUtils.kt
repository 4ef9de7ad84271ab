/*
 * Wraps fingerprint scanning around an AndroidKeyStore AES key, so the cipher handed back on
 * success is the one the scan unlocked. Both public entry points go through authenticate, which
 * checks the hardware, initialises the cipher with key() and forwards every FingerprintManager
 * callback to the listener. The current scan's CancellationSignal is kept in a field so
 * stopListeningAuthentication can end it.
 */
package com.ixlatix.storagesmartentry.helpers

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.ixlatix.interfaces.AuthenticationListener
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * Fingerprint authentication bound to a keystore AES key: the authenticated cipher encrypts or
 * (with the stored iv) decrypts the saved password.
 */
@Suppress("DEPRECATION")
class BiometricUtils(private val context: Context) {

    private var cancellationSignal: CancellationSignal? = null

    fun authenticateForEncryption(listener: AuthenticationListener) = authenticate(listener, Cipher.ENCRYPT_MODE, null)

    fun authenticateForDecryption(listener: AuthenticationListener, iv: ByteArray) = authenticate(listener, Cipher.DECRYPT_MODE, iv)

    /**
     * Does nothing when no scan is kept, and clearing the field makes a second call a no-op.
     */
    fun stopListeningAuthentication() {
        cancellationSignal?.cancel()
        cancellationSignal = null
    }

    private fun authenticate(listener: AuthenticationListener, mode: Int, iv: ByteArray?) {
        val manager = context.getSystemService(FingerprintManager::class.java)
        try {
            // Missing hardware or no enrolled finger goes to the same error callback as a failed
            // scan, and no cipher is built.
            if (manager == null || !manager.isHardwareDetected || !manager.hasEnrolledFingerprints()) {
                listener.authenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, "Fingerprint not available")
                return
            }
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            // Encryption leaves the iv to the cipher, while decryption needs the iv saved from
            // that encryption; any init failure here lands in the catch below.
            if (iv == null) cipher.init(mode, key()) else cipher.init(mode, key(), IvParameterSpec(iv))
            val signal = CancellationSignal()
            // A newer call replaces the kept signal, so only the latest scan can be cancelled from
            // this class.
            cancellationSignal = signal
            manager.authenticate(FingerprintManager.CryptoObject(cipher), signal, 0, object : FingerprintManager.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = listener.authenticationError(errorCode, errString)
                override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) = listener.authenticationHelp(helpCode, helpString)
                override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) = listener.authenticationSucceeded(result)
                override fun onAuthenticationFailed() = listener.authenticationFailed()
            }, null)
        } catch (e: Exception) {
            // Every exception, including key creation and cipher init, is reported as hardware
            // unavailable with its message.
            listener.authenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, e.message ?: e.toString())
        }
    }

    private fun key(): SecretKey {
        // The keystore must be loaded before lookup; the key is created only on first use and then
        // reused under KEY_NAME.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_NAME, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // Block mode and padding must match the transformation used in authenticate, and the key
        // only works in a cipher unlocked by a scan.
        generator.init(KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .setUserAuthenticationRequired(true)
            .build())
        return generator.generateKey()
    }

    companion object {
        private const val KEY_NAME = "smartEntryBiometricKey"
    }
}
