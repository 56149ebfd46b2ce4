/*
 * Decompresses a raw DEFLATE stream into an array of exactly the expected size, throwing
 * ArchiveFailure(INVALID_ZIP) on malformed data. inflate walks the blocks, builds Huffman decoders
 * for fixed or dynamic blocks and passes them to decodeBlock, which writes literals and
 * back-references into the shared output. Only the nested emit advances the write position;
 * decodeBlock sees it through the emit and sizeProvider lambdas.
 */
package ru.fenvovan.data

import kotlin.collections.copyOfRange

internal object Deflate {
    private fun invalid(): Nothing = throw ArchiveFailure(
        ArchiveError.INVALID_ZIP,
        "Повреждён сжатый поток ZIP",
    )

    fun inflate(input: ByteArray, expected: Int): ByteArray {
        // The size claim is bounded before the array is allocated, and emit then rejects any byte
        // beyond it.
        if (expected !in 0..CircuitArchive.MAX_UNCOMPRESSED) invalid()
        val output = ByteArray(expected)
        var size = 0
        fun emit(value: Int) {
            if (size >= expected) invalid()
            output[size++] = value.toByte()
        }

        val bits = Bits(input)
        do {
            val final = bits.read(1) != 0
            // Block type: 0 = stored, 1 = fixed Huffman codes, 2 = dynamic Huffman codes
            when (bits.read(2)) {
                0 -> {
                    bits.align()
                    val len = bits.read(16)
                    // The length is followed by its ones' complement, so for len 5 the next 16
                    // bits must be 0xFFFA.
                    if (len.inv() and 0xFFFF != bits.read(16)) invalid()
                    repeat(len) { emit(bits.read(8)) }
                }
                1 -> decodeBlock(
                    bits = bits,
                    literal = Huffman(IntArray(288) { if (it < 144) 8 else if (it < 256) 9 else if (it < 280) 7 else 8 }),
                    distance = Huffman(IntArray(32) { 5 }),
                    expected = expected,
                    emit = { emit(it) },
                    output = output,
                    sizeProvider = { size },
                )
                2 -> {
                    val literalCount = bits.read(5) + 257
                    val distanceCount = bits.read(5) + 1
                    val codeLengthCount = bits.read(4) + 4
                    val order = intArrayOf(16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15)
                    val codeLengthLengths = IntArray(19)
                    repeat(codeLengthCount) { codeLengthLengths[order[it]] = bits.read(3) }
                    val codeLength = Huffman(codeLengthLengths)
                    val lengths = IntArray(literalCount + distanceCount)
                    var index = 0
                    while (index < lengths.size) {
                        val symbol = codeLength.decode(bits)
                        when (symbol) {
                            in 0..15 -> lengths[index++] = symbol
                            16 -> {
                                // Symbol 16 repeats the previous length, so there must be one;
                                // because both tables share one array, runs may cross into the
                                // distance lengths.
                                if (index == 0) invalid()
                                val repeat = bits.read(2) + 3
                                if (index + repeat > lengths.size) invalid()
                                repeat(repeat) { lengths[index] = lengths[index - 1]; index++ }
                            }
                            17, 18 -> {
                                val repeat = if (symbol == 17) bits.read(3) + 3 else bits.read(7) + 11
                                if (index + repeat > lengths.size) invalid()
                                repeat(repeat) { lengths[index++] = 0 }
                            }
                            else -> invalid()
                        }
                    }
                    // The end-of-block symbol must have a code
                    if (lengths[256] == 0) invalid()
                    decodeBlock(
                        bits = bits,
                        literal = Huffman(lengths.copyOfRange(0, literalCount)),
                        distance = Huffman(lengths.copyOfRange(literalCount, lengths.size)),
                        expected = expected,
                        emit = { emit(it) },
                        output = output,
                        sizeProvider = { size },
                    )
                }
                else -> invalid()
            }
        } while (!final)
        // The output must be full, and no byte may follow the last one touched: position 81
        // touches 11 bytes, so a 12-byte input fails.
        if (size != expected || (bits.position + 7) / 8 != input.size) invalid()
        return output
    }

    private inline fun decodeBlock(
        bits: Bits,
        literal: Huffman,
        distance: Huffman,
        expected: Int,
        emit: (Int) -> Unit,
        output: ByteArray,
        sizeProvider: () -> Int,
    ) {
        while (true) {
            val symbol = literal.decode(bits)
            when (symbol) {
                in 0..255 -> emit(symbol)
                256 -> break
                in 257..285 -> {
                    val code = symbol - 257
                    // Symbol 265 is code 8: base 11 plus one extra bit, giving a length of 11 or
                    // 12.
                    val length = lengthBase[code] + bits.read(lengthExtra[code])
                    val distCode = distance.decode(bits)
                    // Distance symbols 30 and 31 can be decoded from the fixed table but have no
                    // base value.
                    if (distCode !in distanceBase.indices) invalid()
                    val dist = distanceBase[distCode] + bits.read(distanceExtra[distCode])
                    val size = sizeProvider()
                    if (dist <= 0 || dist > size || size + length > expected) invalid()
                    // size is read once, so overlapping copies work: with dist 1 and length 4,
                    // each step re-reads the byte emit just wrote, repeating it four times.
                    repeat(length) { emit(output[size + it - dist].toInt() and 255) }
                }
                else -> invalid()
            }
        }
    }

    /**
     * Bit reader over input that takes the least significant bit of each byte first.
     */
    private class Bits(private val input: ByteArray) {
        var position = 0
        fun read(count: Int): Int {
            if (count < 0 || position.toLong() + count > input.size.toLong() * 8) invalid()
            var value = 0
            repeat(count) {
                val byte = position / 8
                val bit = position % 8
                // The first bit read becomes bit 0 of the result, so 3 bits read from 0x05 give 5.
                value = value or (((input[byte].toInt() ushr bit) and 1) shl it)
                position++
            }
            return value
        }
        /**
         * Rounds up to a byte boundary, for example 13 to 16.
         */
        fun align() { position = (position + 7) and 7.inv() }
    }

    /**
     * Canonical Huffman decoder built from per-symbol code lengths, where 0 means no code;
     * tables[n] maps a bit-reversed n-bit code to its symbol.
     */
    private class Huffman(lengths: IntArray) {
        private val tables = Array(16) { mutableMapOf<Int, Int>() }
        init {
            if (lengths.any { it !in 0..15 }) invalid()
            val counts = IntArray(16)
            lengths.forEach { if (it > 0) counts[it]++ }
            var available = 1
            for (length in 1..15) {
                // Each level doubles the free code space and spends one slot per code; a negative
                // value means too many codes, for example three 1-bit codes.
                available = (available shl 1) - counts[length]
                if (available < 0) invalid()
            }
            val next = IntArray(16)
            var code = 0
            for (length in 1..15) {
                // For lengths [2,1,3,3]: next[1]=0, next[2]=2 and next[3]=6, so symbol 1 gets 0,
                // symbol 0 gets 10, and symbols 2 and 3 get 110 and 111.
                code = (code + counts[length - 1]) shl 1
                next[length] = code
            }
            // Codes are stored bit-reversed because the stream is read LSB first
            lengths.forEachIndexed { symbol, length ->
                if (length > 0) {
                    var value = next[length]++
                    var reversed = 0
                    // For example, code 110 of length 3 is stored as 011.
                    repeat(length) { reversed = (reversed shl 1) or (value and 1); value = value ushr 1 }
                    tables[length][reversed] = symbol
                }
            }
        }
        /**
         * Each new bit is placed above the earlier ones, and decoding returns at the shortest
         * matching length; no match within 15 bits is invalid.
         */
        fun decode(bits: Bits): Int {
            var code = 0
            repeat(15) { length ->
                code = code or (bits.read(1) shl length)
                tables[length + 1][code]?.let { return it }
            }
            invalid()
        }
    }

    /**
     * These tables are indexed by length code (symbol minus 257) and by distance symbol.
     */
    private val lengthBase = intArrayOf(3,4,5,6,7,8,9,10,11,13,15,17,19,23,27,31,35,43,51,59,67,83,99,115,131,163,195,227,258)
    private val lengthExtra = intArrayOf(0,0,0,0,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4,5,5,5,5,0)
    private val distanceBase = intArrayOf(1,2,3,4,5,7,9,13,17,25,33,49,65,97,129,193,257,385,513,769,1025,1537,2049,3073,4097,6145,8193,12289,16385,24577)
    private val distanceExtra = intArrayOf(0,0,0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13)
}
