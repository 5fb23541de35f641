package quarivia.core.util.converter

public object DefaultHexConverter : HexConverter {
  /**
   * Used to build output as HEX
   */
  private val hexCode = "0123456789abcdef"

  /**
   * Converts a string of hex-encoded characters to raw bytes.
   */
  public override fun decodeHexString(input: String): ByteArray {
    val len = input.length
    require(len % 2 == 0) { "HexBinary string must be even length" }
    val bytes = ByteArray(len / 2)
    var i = 0
    while (i < len) {
      val h = hexToInt(input[i])
      val l = hexToInt(input[i + 1])
      require(
        !(h == -1 || l == -1)
      ) { "Invalid hex chars: " + input[i] + input[i + 1] }
      bytes[i / 2] = ((h shl 4) + l).toByte()
      i += 2
    }
    return bytes
  }

  /**
   * Converts an array of bytes into a string of characters representing the hexadecimal values of each byte in order.
   */
  public override fun encodeToHexString(input: ByteArray): String {
    val r = StringBuilder(input.size * 2)
    for (b in input) {
      r.append(hexCode[(b.toInt() shr 4) and 0xF])
      r.append(hexCode[(b.toInt() and 0x0F)])
    }
    return r.toString()
  }

  /**
   * Converts a hexadecimal character to an integer, or -1 if it is not one.
   */
  private fun hexToInt(ch: Char): Int {
    return when (ch) {
      in '0'..'9' -> ch - '0'
      in 'A'..'F' -> ch - 'A' + 10
      in 'a'..'f' -> ch - 'a' + 10
      else -> -1
    }
  }
}
