/*
 * Reads and writes a small ZIP archive whose entries may only use a fixed set of four names. read
 * finds the end record by scanning backwards from the file end, then walks the central directory.
 * For each entry it cross-checks the local header, bounds and sizes, then copies or inflates the
 * data and verifies its length and CRC. write emits stored entries: local headers with data first,
 * recording each offset, then the central directory, then the end record. Both directions pass
 * every name through path and report problems as ArchiveFailure with an ArchiveError code.
 */
package ru.fenvovan.data

/** Безопасное чтение/запись только stored/deflate ZIP с проверкой лимитов и путей. */
object SafeZip {
    /**
     * path rejects any name outside this set, so read returns at most these four keys.
     */
    private val allowed = setOf("manifest.json", "circuit.json", "layouts.json", "preview.png")

    /**
     * The Nothing return type lets fail sit after ?: and inside checks without yielding a value.
     */
    private fun fail(code: ArchiveError, message: String = "Повреждённый ZIP архив"): Nothing =
        throw ArchiveFailure(code, message)

    /**
     * Little-endian read: bytes 0x50, 0x4B at p give 0x4B50. An out-of-range offset becomes
     * INVALID_ZIP instead of an index exception.
     */
    private fun u16(b: ByteArray, p: Int): Int {
        if (p < 0 || p + 2 > b.size) fail(ArchiveError.INVALID_ZIP)
        return (b[p].toInt() and 255) or ((b[p + 1].toInt() and 255) shl 8)
    }

    /**
     * The low half comes first and both halves are unsigned, so the Long result is never negative.
     */
    private fun u32(b: ByteArray, p: Int): Long =
        u16(b, p).toLong() or (u16(b, p + 2).toLong() shl 16)

    private fun slice(b: ByteArray, p: Int, size: Int): ByteArray {
        // The sum p + size is done in Long, so a huge size cannot wrap around and pass the check.
        if (p < 0 || size < 0 || p.toLong() + size > b.size) fail(ArchiveError.INVALID_ZIP)
        return b.copyOfRange(p, p + size)
    }

    /**
     * Returns normally only for an accepted name; every rejection throws UNSAFE_PATH.
     */
    private fun path(name: String) {
        if (name !in allowed || '\\' in name || name.startsWith('/')) {
            fail(ArchiveError.UNSAFE_PATH, "Недопустимый путь в архиве: $name")
        }
        val parts = name.split('/')
        if (parts.any { it == ".." || it == "." }) {
            fail(ArchiveError.UNSAFE_PATH, "Недопустимый путь в архиве: $name")
        }
    }

    /** Читает и проверяет ZIP через EOCD, central directory и CRC. */
    fun read(bytes: ByteArray): Map<String, ByteArray> {
        if (bytes.size > CircuitArchive.MAX_COMPRESSED) fail(ArchiveError.TOO_LARGE, "Размер файла превышает 20 МиБ")
        // 22 bytes is the fixed part of the end record with an empty comment.
        if (bytes.size < 22) fail(ArchiveError.INVALID_ZIP)
        // A comment of up to 0xFFFF bytes may follow the end record, so the scan stops there; for
        // a 100-byte file min is 0.
        val min = maxOf(0, bytes.size - 22 - 0xFFFF)
        // A candidate counts only if its comment length, read at offset 20, ends exactly at the
        // file end, so matching bytes inside data are skipped.
        val eocd = (bytes.size - 22 downTo min).firstOrNull {
            u32(bytes, it) == 0x06054B50L && it + 22 + u16(bytes, it + 20) == bytes.size
        } ?: fail(ArchiveError.INVALID_ZIP)
        // Disk numbers must be zero and the per-disk count must equal the total, which rejects
        // split archives.
        if (u16(bytes, eocd + 4) != 0 || u16(bytes, eocd + 6) != 0 ||
            u16(bytes, eocd + 8) != u16(bytes, eocd + 10)
        ) fail(ArchiveError.INVALID_ZIP)

        val count = u16(bytes, eocd + 10)
        // With four allowed names and the duplicate check, at most one name may be missing.
        if (count !in 3..4) fail(ArchiveError.INVALID_ZIP)
        val centralSize = u32(bytes, eocd + 12)
        val centralOffset = u32(bytes, eocd + 16)
        // The directory must end exactly where the end record starts. Offset is capped so toInt
        // below cannot overflow.
        if (centralSize + centralOffset != eocd.toLong() || centralOffset > Int.MAX_VALUE) {
            fail(ArchiveError.INVALID_ZIP)
        }

        var p = centralOffset.toInt()
        // Running sum of declared sizes, checked before any data is inflated.
        var unpackedTotal = 0L
        val out = LinkedHashMap<String, ByteArray>()
        repeat(count) {
            if (u32(bytes, p) != 0x02014B50L) fail(ArchiveError.INVALID_ZIP)
            val flag = u16(bytes, p + 8)
            val method = u16(bytes, p + 10)
            // Bit 0 marks encryption; only method 0 (stored) or 8 (deflate) is accepted.
            if (flag and 1 != 0 || method !in setOf(0, 8)) fail(ArchiveError.INVALID_ZIP)
            val crc = u32(bytes, p + 16)
            val packedSize = u32(bytes, p + 20)
            val unpackedSize = u32(bytes, p + 24)
            val nameSize = u16(bytes, p + 28)
            val extraSize = u16(bytes, p + 30)
            val commentSize = u16(bytes, p + 32)
            if (u16(bytes, p + 34) != 0) fail(ArchiveError.INVALID_ZIP)
            val local = u32(bytes, p + 42)
            // Limits are checked on declared sizes before any slicing, and local is capped for
            // toInt below.
            if (packedSize > CircuitArchive.MAX_COMPRESSED || unpackedSize > CircuitArchive.MAX_UNCOMPRESSED || local > Int.MAX_VALUE) {
                fail(ArchiveError.TOO_LARGE, "Превышен предел распаковки")
            }
            unpackedTotal += unpackedSize
            if (unpackedTotal > CircuitArchive.MAX_UNCOMPRESSED) {
                fail(ArchiveError.TOO_LARGE, "Архив распаковывается более чем в 50 МиБ")
            }
            // Invalid UTF-8 throws a decoding exception rather than being replaced.
            val name = slice(bytes, p + 46, nameSize).decodeToString(throwOnInvalidSequence = true)
            path(name)
            if (name in out) fail(ArchiveError.DUPLICATE_ENTRY, "Повторяющаяся запись $name")
            var l = local.toInt()
            // The local header must repeat the central record's method and flags.
            if (u32(bytes, l) != 0x04034B50L || u16(bytes, l + 8) != method || u16(bytes, l + 6) != flag) {
                fail(ArchiveError.INVALID_ZIP)
            }
            val lNameSize = u16(bytes, l + 26)
            val lExtraSize = u16(bytes, l + 28)
            l += 30
            // The local name must match the central name byte for byte.
            if (!slice(bytes, l, lNameSize).contentEquals(name.encodeToByteArray())) fail(ArchiveError.INVALID_ZIP)
            val dataStart = l + lNameSize + lExtraSize
            // Entry data must end before the central directory begins.
            if (dataStart + packedSize > centralOffset) fail(ArchiveError.INVALID_ZIP)
            val packed = slice(bytes, dataStart, packedSize.toInt())
            val data = if (method == 0) packed else Deflate.inflate(packed, unpackedSize.toInt())
            // Both length and CRC must match, whether the data was stored or inflated.
            if (data.size != unpackedSize.toInt() || crc32(data) != crc) fail(ArchiveError.INVALID_ZIP)
            out[name] = data
            // Advances past the 46-byte fixed part plus the three variable fields.
            p += 46 + nameSize + extraSize + commentSize
        }
        // After count records the pointer must land exactly on the end record.
        if (p != eocd) fail(ArchiveError.INVALID_ZIP)
        return out
    }

    /** Растущий буфер для записи little-endian значений. */
    private class Bytes {
        private var buffer = ByteArray(1024)
        var size = 0
            private set

        fun add(v: ByteArray) {
            // Doubles until the data fits: at size 1000, adding 100 bytes grows 1024 to 2048.
            while (size + v.size > buffer.size) buffer = buffer.copyOf(buffer.size * 2)
            v.copyInto(buffer, size)
            size += v.size
        }

        fun u16(v: Int) = add(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        fun u32(v: Long) {
            u16(v.toInt())
            u16((v shr 16).toInt())
        }

        /**
         * Trims the spare capacity left by doubling.
         */
        fun array() = buffer.copyOf(size)
    }

    /** Пишет stored ZIP из записей с проверкой путей и итогового размера. */
    fun write(entries: Map<String, ByteArray>): ByteArray {
        data class Central(val name: ByteArray, val crc: Long, val size: Int, val offset: Int)

        val out = Bytes()
        val central = mutableListOf<Central>()
        for ((name, data) in entries) {
            path(name)
            val nameBytes = name.encodeToByteArray()
            val crc = crc32(data)
            /**
             * The offset is taken before the local header is written, so it points at the header's
             * signature.
             */
            central.add(Central(nameBytes, crc, data.size, out.size))
            out.u32(0x04034B50L)
            out.u16(20)
            out.u16(0x0800)
            out.u16(0)
            out.u16(0)
            out.u16(0)
            out.u32(crc)
            /**
             * Compressed and uncompressed sizes are equal because data is stored as is.
             */
            out.u32(data.size.toLong())
            out.u32(data.size.toLong())
            out.u16(nameBytes.size)
            out.u16(0)
            out.add(nameBytes)
            out.add(data)
        }
        // Start of the central directory, later written into the end record.
        val start = out.size
        for (c in central) {
            out.u32(0x02014B50L)
            out.u16(20)
            out.u16(20)
            out.u16(0x0800)
            out.u16(0)
            out.u16(0)
            out.u16(0)
            out.u32(c.crc)
            out.u32(c.size.toLong())
            out.u32(c.size.toLong())
            out.u16(c.name.size)
            // Extra length, comment length, disk start and internal attributes are all zero; read
            // requires disk start 0.
            repeat(4) { out.u16(0) }
            out.u32(0)
            out.u32(c.offset.toLong())
            out.add(c.name)
        }
        val dir = out.size - start
        out.u32(0x06054B50L)
        out.u16(0)
        out.u16(0)
        out.u16(central.size)
        out.u16(central.size)
        out.u32(dir.toLong())
        out.u32(start.toLong())
        out.u16(0)
        val archive = out.array()
        // The whole archive is built before the size limit is checked.
        if (archive.size > CircuitArchive.MAX_COMPRESSED) fail(ArchiveError.TOO_LARGE, "Схема превышает размер экспортного файла")
        return archive
    }
}
