// Stand-in for Windows DPAPI (JNA's Crypt32Util), built into the launcher on every OS but
// Windows. Data is sealed with AES-GCM under a random key kept in ~/.ixsaza-dpapi.key, made on
// first use and readable by this user only; data it cannot open throws, as DPAPI does.
package com.sun.jna.platform.win32

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt32Util {
    private const val IV_BYTES = 12

    fun cryptProtectData(data: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data)
    }

    fun cryptUnprotectData(data: ByteArray): ByteArray {
        // Short or altered data throws IllegalArgumentException or AEADBadTagException here, where
        // JNA throws Win32Exception.
        require(data.size > IV_BYTES) { "not protected data" }
        return cipher(Cipher.DECRYPT_MODE, data.copyOf(IV_BYTES)).doFinal(data, IV_BYTES, data.size - IV_BYTES)
    }

    private fun cipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key(), "AES"), GCMParameterSpec(128, iv))
    }

    @Synchronized
    private fun key(): ByteArray {
        val file = Path.of(System.getProperty("user.home"), ".ixsaza-dpapi.key")
        if (!Files.exists(file)) {
            val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
            Files.createDirectories(file.parent)
            Files.write(file, fresh)
            runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
        }
        return Files.readAllBytes(file)
    }
}
