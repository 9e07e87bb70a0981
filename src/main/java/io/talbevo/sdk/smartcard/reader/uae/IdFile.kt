/*
 * Each subclass only gives one card file its own type. The constructor reads the stream to its end
 * and closes it, also when reading throws, so a stream handed in cannot be reused.
 */
package io.talbevo.sdk.smartcard.reader.uae

import java.io.InputStream

/**
 * One elementary file of the ID card, read whole: encoded holds its bytes as the card stores them.
 */
abstract class IdFile(input: InputStream) {
    val encoded: ByteArray = input.use { it.readBytes() }
}

class DG1File(input: InputStream) : IdFile(input)

class DG2File(input: InputStream) : IdFile(input)

class DG3File(input: InputStream) : IdFile(input)

class DG5File(input: InputStream) : IdFile(input)

class DG6File(input: InputStream) : IdFile(input)

class DG7File(input: InputStream) : IdFile(input)

class APP2DG2File(input: InputStream) : IdFile(input)

class APP2DG3File(input: InputStream) : IdFile(input)
