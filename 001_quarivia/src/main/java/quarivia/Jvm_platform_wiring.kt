/*
 * Binds the platform-neutral encryption, hashing and logging interfaces to their JVM
 * implementations as top-level values. The converter, hash generator and logging integration are
 * single shared instances.
 */
package quarivia

import quarivia.core.encryption.ByteArrayConverter
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.hash.HashGenerator
import quarivia.core.jvm.encryption.JvmByteArrayConverter
import quarivia.core.jvm.encryption.aes.JvmAesEncryptor
import quarivia.core.jvm.hash.JvmHashGenerator
import quarivia.core.jvm.logging.JvmPicologIntegration
import quarivia.core.logging.PicologIntegration

/**
 * A factory rather than an instance, so each invocation builds a new JvmAesEncryptor.
 */
val createAesEncryptor: () -> AesEncryptor = { JvmAesEncryptor() }

val byteArrayConverter: ByteArrayConverter = JvmByteArrayConverter()

val hashGenerator: HashGenerator = JvmHashGenerator()

private val picologIntegration: PicologIntegration = JvmPicologIntegration()

fun getPicologIntegration(): PicologIntegration = picologIntegration
