/*
 * Converts between a Long and its eight-byte form in ByteBuffer's default big-endian order;
 * byteArrayToLong reads only the first eight bytes and throws BufferUnderflowException on shorter
 * input.
 */
package quarivia.core.jvm.encryption

import java.nio.ByteBuffer

import quarivia.core.encryption.ByteArrayConverter

class JvmByteArrayConverter : ByteArrayConverter {

    override fun byteArrayToLong(data: ByteArray): Long {
        val byteBuffer = ByteBuffer.wrap(data)
        return byteBuffer.long
    }

    override fun longToByteArray(data: Long): ByteArray {
        val buffer = ByteBuffer.allocate(Long.SIZE_BYTES)
        buffer.putLong(data)
        return buffer.array()
    }

}
