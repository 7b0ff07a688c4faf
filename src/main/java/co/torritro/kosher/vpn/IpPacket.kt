/*
 * Parses a raw IPv4 or IPv6 packet into an Info record holding its addresses, ports, TCP sequence
 * number and flags. It then builds either a UDP reply or a TCP RST by swapping that Info's
 * endpoints. parse must run first, since both builders read only from the Info it returns. The
 * builders share one scheme: checksum folds 16-bit big-endian words, pseudoSum feeds it the
 * pseudo-header as its starting sum, and ipv4Header checksums its own header. ipToString renders
 * the address arrays for display.
 */
package co.torritro.kosher.vpn

/**
 * Minimal packet building/parsing for IPv4 & IPv6 with UDP and TCP, including
 * the IP header checksum and the UDP/TCP checksums over the pseudo-header.
 *
 * All offsets/addresses are indices into a raw packet byte array.
 */
object IpPacket {

    /**
     * These are compared with the IPv4 protocol byte or the IPv6 fixed next-header byte. An IPv6
     * packet with an extension header therefore matches neither, and no ports are parsed for it.
     */
    const val PROTO_TCP = 6
    const val PROTO_UDP = 17

    // TCP flag bits
    const val TCP_SYN = 0x02
    /**
     * buildTcpRst ORs RST with ACK, giving a flags byte of 0x14.
     */
    const val TCP_RST = 0x04
    const val TCP_ACK = 0x10

    /** Parsed header fields; only set for TCP/UDP where applicable. */
    class Info(
        val version: Int,          // 4 or 6
        val protocol: Int,         // PROTO_TCP / PROTO_UDP / other
        val src: ByteArray,        // raw addr bytes (4 or 16)
        val dst: ByteArray,
        val transportOffset: Int,  // offset of L4 header within the packet
        val srcPort: Int,
        val dstPort: Int,
        val payloadOffset: Int,
        val tcpFlags: Int,
        val tcpSeq: Long,
        val tcpPayloadLen: Int
    )

    /**
     * Reads two bytes as a big-endian value; for example 0x01,0xBB gives 443.
     */
    private fun u16(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)

    /**
     * Returns a Long so sequence numbers above 2^31 stay positive.
     */
    private fun u32(b: ByteArray, o: Int): Long =
        (u16(b, o).toLong() shl 16) or u16(b, o + 2).toLong()

    /**
     * Only the low 16 bits of v survive, since toByte keeps 8 bits of each shifted value.
     */
    private fun put16(b: ByteArray, o: Int, v: Int) {
        b[o] = (v ushr 8).toByte()
        b[o + 1] = v.toByte()
    }

    private fun put32(b: ByteArray, o: Int, v: Long) {
        put16(b, o, ((v ushr 16) and 0xFFFF).toInt())
        put16(b, o + 2, (v and 0xFFFF).toInt())
    }

    /** Returns parsed info, or null if the packet is malformed/unsupported/fragmented. */
    fun parse(buf: ByteArray, len: Int): Info? {
        // 20 bytes is the smallest IPv4 header, and this check also guards the read of buf[0]. A
        // len past the array's end is rejected.
        if (len < 20 || len > buf.size) return null
        val version = (buf[0].toInt() and 0xF0) shr 4
        val protocol: Int
        val src: ByteArray
        val dst: ByteArray
        val transport: Int

        when (version) {
            4 -> {
                // IHL counts 32-bit words; a first byte of 0x45 gives 5 * 4 = 20.
                val ihl = (buf[0].toInt() and 0x0F) * 4
                if (ihl < 20 || len < ihl) return null
                // Masks off the flag bits and keeps the 13-bit offset. A first fragment has offset
                // 0 and still passes.
                val fragOffset = u16(buf, 6) and 0x1FFF
                if (fragOffset != 0) return null // fragment: not a transport header we can use
                protocol = buf[9].toInt() and 0xFF
                src = buf.copyOfRange(12, 16)
                dst = buf.copyOfRange(16, 20)
                transport = ihl
            }
            6 -> {
                if (len < 40) return null
                protocol = buf[6].toInt() and 0xFF
                src = buf.copyOfRange(8, 24)
                dst = buf.copyOfRange(24, 40)
                transport = 40
            }
            else -> return null
        }

        var srcPort = 0
        var dstPort = 0
        var payloadOffset = transport
        var flags = 0
        var seq = 0L
        var tcpPayloadLen = 0

        when (protocol) {
            PROTO_TCP -> {
                // The fixed TCP header is 20 bytes, so ports, seq and the data-offset byte all lie
                // within len.
                if (transport + 20 > len) return null
                srcPort = u16(buf, transport)
                dstPort = u16(buf, transport + 2)
                seq = u32(buf, transport + 4)
                // The high nibble counts words: 0x50 gives 20 and 0x80 gives 32, the latter with
                // options.
                val dataOffset = ((buf[transport + 12].toInt() and 0xF0) shr 4) * 4
                if (dataOffset < 20 || transport + dataOffset > len) return null
                flags = buf[transport + 13].toInt() and 0xFF
                payloadOffset = transport + dataOffset
                // Counts every byte from payloadOffset up to len, not a length taken from the IP
                // header.
                tcpPayloadLen = len - payloadOffset
            }
            PROTO_UDP -> {
                // For UDP only the ports and payloadOffset are set, and tcpPayloadLen stays 0.
                if (transport + 8 > len) return null
                srcPort = u16(buf, transport)
                dstPort = u16(buf, transport + 2)
                payloadOffset = transport + 8
            }
            else -> { /* other protocols: no transport fields parsed */ }
        }

        return Info(version, protocol, src, dst, transport, srcPort, dstPort,
            payloadOffset, flags, seq, tcpPayloadLen)
    }

    /** Standard one's-complement internet checksum. */
    fun checksum(data: ByteArray, off: Int, len: Int, initial: Long = 0): Int {
        // The initial value lets a pseudo-header sum be folded into the same result.
        var sum = initial
        var i = off
        val end = off + len
        while (i + 1 < end) {
            sum += ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            i += 2
        }
        // An odd trailing byte is treated as the high byte of a word whose low byte is zero.
        if (i < end) sum += (data[i].toInt() and 0xFF) shl 8
        // Folds carries back in; for example 0x12345 becomes 0x2345 + 0x1 = 0x2346.
        while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
        return (sum.inv() and 0xFFFF).toInt()
    }

    /**
     * Returns an unfolded, uncomplemented sum that is meant to be passed as checksum's initial
     * value. The address size (4 or 16) picks the IPv4 or IPv6 layout.
     */
    private fun pseudoSum(src: ByteArray, dst: ByteArray, protocol: Int, transportLen: Int): Long {
        var sum = 0L
        var i = 0
        while (i + 1 < src.size) { sum += ((src[i].toInt() and 0xFF) shl 8) or (src[i + 1].toInt() and 0xFF); i += 2 }
        i = 0
        while (i + 1 < dst.size) { sum += ((dst[i].toInt() and 0xFF) shl 8) or (dst[i + 1].toInt() and 0xFF); i += 2 }
        // Addition is commutative, so the order of the protocol and length terms does not change
        // the sum. Only the IPv6 32-bit length needs its upper half added.
        if (src.size == 4) {
            sum += protocol
            sum += (transportLen and 0xFFFF).toLong()
        } else {
            sum += (transportLen ushr 16 and 0xFFFF).toLong()
            sum += (transportLen and 0xFFFF).toLong()
            sum += protocol
        }
        return sum
    }

    /**
     * out must hold at least 20 bytes. The checksum field is zeroed before the sum and then
     * overwritten with the result.
     */
    private fun ipv4Header(out: ByteArray, totalLen: Int, protocol: Int, src: ByteArray, dst: ByteArray) {
        out[0] = 0x45 // version 4, IHL 5
        out[1] = 0
        put16(out, 2, totalLen)
        put16(out, 4, 0) // id
        put16(out, 6, 0x4000) // don't fragment
        out[8] = 64 // TTL
        out[9] = protocol.toByte()
        put16(out, 10, 0) // checksum placeholder
        System.arraycopy(src, 0, out, 12, 4)
        System.arraycopy(dst, 0, out, 16, 4)
        put16(out, 10, checksum(out, 0, 20))
    }

    /**
     * IPv6 has no header checksum; payloadLen excludes these 40 header bytes.
     */
    private fun ipv6Header(out: ByteArray, payloadLen: Int, nextHeader: Int, src: ByteArray, dst: ByteArray) {
        out[0] = 0x60 // version 6
        out[1] = 0
        out[2] = 0
        out[3] = 0
        put16(out, 4, payloadLen)
        out[6] = nextHeader.toByte()
        out[7] = 64 // hop limit
        System.arraycopy(src, 0, out, 8, 16)
        System.arraycopy(dst, 0, out, 24, 16)
    }

    /** Build a UDP(+IP) reply: swapped addresses/ports, given payload. */
    fun buildUdpReply(req: Info, payload: ByteArray): ByteArray {
        // Replies carry no IP options or extension headers, whatever the request carried.
        val ipLen = if (req.version == 4) 20 else 40
        val udpLen = 8 + payload.size
        val out = ByteArray(ipLen + udpLen)
        val src = req.dst  // reply source = original destination
        val dst = req.src

        if (req.version == 4) {
            // For IPv4 the total length includes the header (out.size), while IPv6 gets only the
            // UDP length.
            ipv4Header(out, out.size, PROTO_UDP, src, dst)
        } else {
            ipv6Header(out, udpLen, PROTO_UDP, src, dst)
        }

        val t = ipLen
        put16(out, t, req.dstPort) // src port = original dst port
        put16(out, t + 2, req.srcPort) // dst port = original src port
        put16(out, t + 4, udpLen)
        put16(out, t + 6, 0) // checksum placeholder
        System.arraycopy(payload, 0, out, t + 8, payload.size)

        // The UDP header, with its checksum field still zero, is summed together with the payload
        // and the pseudo-header.
        var c = checksum(out, t, udpLen, pseudoSum(src, dst, PROTO_UDP, udpLen))
        // In UDP a zero checksum field means none was computed, and all-ones is the same value in
        // one's complement.
        if (c == 0) c = 0xFFFF // 0 means "no checksum"; transmit as all-ones
        put16(out, t + 6, c)
        return out
    }

    /** Build a TCP RST to refuse a connection attempt: swapped endpoints, no data. */
    fun buildTcpRst(req: Info): ByteArray {
        val ipLen = if (req.version == 4) 20 else 40
        val tcpLen = 20
        val out = ByteArray(ipLen + tcpLen)
        val src = req.dst
        val dst = req.src

        if (req.version == 4) {
            ipv4Header(out, out.size, PROTO_TCP, src, dst)
        } else {
            ipv6Header(out, tcpLen, PROTO_TCP, src, dst)
        }

        val t = ipLen
        put16(out, t, req.dstPort)
        put16(out, t + 2, req.srcPort)
        // The RST's own sequence number is 0, and the ACK flag makes the ack field valid.
        put32(out, t + 4, 0) // seq
        // SYN and FIN each use one sequence number; a bare SYN with seq 1000 gives ack 1001.
        var ack = req.tcpSeq + req.tcpPayloadLen
        if (req.tcpFlags and TCP_SYN != 0) ack += 1
        if (req.tcpFlags and 0x01 != 0) ack += 1 // FIN
        // The mask wraps the sum at 2^32; seq 0xFFFFFFFF plus a SYN gives ack 0.
        put32(out, t + 8, ack and 0xFFFFFFFFL)
        // A high nibble of 5 means a 20-byte header with no options.
        out[t + 12] = (5 shl 4).toByte() // data offset 5 words
        out[t + 13] = (TCP_RST or TCP_ACK).toByte()
        put16(out, t + 14, 0) // window
        put16(out, t + 16, 0) // checksum placeholder
        put16(out, t + 18, 0) // urgent
        // Unlike UDP, a computed checksum of 0 is stored as is.
        put16(out, t + 16, checksum(out, t, tcpLen, pseudoSum(src, dst, PROTO_TCP, tcpLen)))
        return out
    }

    /**
     * Renders 4 bytes as dotted decimal and 16 bytes as lowercase hex groups without leading
     * zeros.
     */
    fun ipToString(b: ByteArray): String = when (b.size) {
        4 -> "${b[0].toInt() and 0xFF}.${b[1].toInt() and 0xFF}.${b[2].toInt() and 0xFF}.${b[3].toInt() and 0xFF}"
        16 -> {
            // Collapse the longest run of all-zero groups into "::".
            // Single zero groups are left expanded.
            val groups = (0 until 8).map { Integer.toHexString(u16(b, it * 2)) }
            // bestStart and bestLen track the longest zero run; strict > keeps the first of
            // equal-length runs.
            var bestStart = -1
            var bestLen = 0
            var i = 0
            while (i < 8) {
                if (groups[i] == "0") {
                    var j = i
                    while (j < 8 && groups[j] == "0") j++
                    if (j - i > bestLen) { bestStart = i; bestLen = j - i }
                    i = j
                } else i++
            }
            // A run of one group is not collapsed. For example 2001:db8:0:0:0:0:0:1 becomes
            // 2001:db8::1, and a run at either end leaves an empty side, as in ::1.
            if (bestLen < 2) groups.joinToString(":")
            else groups.subList(0, bestStart).joinToString(":") + "::" +
                groups.subList(bestStart + bestLen, 8).joinToString(":")
        }
        else -> b.joinToString(".") { (it.toInt() and 0xFF).toString() }
    }
}
