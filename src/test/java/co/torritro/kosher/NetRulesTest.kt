/*
 * Unit checks that need no lab or service. They cover DomainPolicy name matching, DnsEngine's
 * reply to blocked names and its rejection of bad input, and IpPacket parsing, reply building,
 * checksums and address text. A local helper builds raw DNS queries, and ipv4 builds the packets.
 */
package co.torritro.kosher

import co.torritro.kosher.vpn.DnsEngine
import co.torritro.kosher.vpn.DomainPolicy
import co.torritro.kosher.vpn.IpPacket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the DNS filter rests on: name matching, DNS messages, IP packets. */
@RunWith(RobolectricTestRunner::class)
class NetRulesTest {

    @Test fun domainPolicyCoversSubdomainsAndTheAllowListWins() {
        // Case and a trailing dot do not matter. A block entry covers the name and any subdomain
        // on a label boundary, so notbad.test stays open. An allow entry overrides it for itself
        // and its subdomains. A rewrite applies only to the exact name.
        val p = DomainPolicy(listOf("Bad.Test."), listOf("ok.bad.test"), mapOf("Search.Test" to "safe.test"))
        assertTrue(p.isBlocked("bad.test"))
        assertTrue(p.isBlocked("www.BAD.test."))
        assertFalse(p.isBlocked("notbad.test"))
        assertFalse(p.isBlocked("a.ok.bad.test"))
        assertEquals("safe.test", p.rewriteFor("search.test."))
        assertNull(p.rewriteFor("www.search.test"))
    }

    /**
     * Builds a DNS query with ID 0x1234, flags 0x0100 (recursion desired) and one question. Each
     * label is length-prefixed, then come the root byte 0 and type 1, class 1. For example,
     * "a.test" becomes 1 'a' 4 'test' 0.
     */
    private fun query(name: String, flags: Int = 0x0100) = java.io.ByteArrayOutputStream().apply {
        write(byteArrayOf(0x12, 0x34, (flags ushr 8).toByte(), flags.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        name.split('.').forEach { write(it.length); write(it.toByteArray()) }
        write(byteArrayOf(0, 0, 1, 0, 1))
    }.toByteArray()

    @Test fun dnsEngineRefusesBlockedNamesAndIgnoresMalformedQueries() {
        val asked = mutableListOf<String>()
        // The second lambda plays the upstream and records each call. The third always returns
        // true.
        val engine = DnsEngine({ DomainPolicy(listOf("bad.test"), emptyList(), emptyMap()) }, { asked.add("up"); emptyList() }, { true })
        val q = query("www.bad.test")
        val r = engine.resolve(q)!!
        assertEquals(0x12, r[0].toInt()); assertEquals(0x34, r[1].toInt())
        // 0x81 is the response bit 0x80 plus the recursion-desired bit 0x01 copied from the query.
        assertEquals(0x81, r[2].toInt() and 0xFF) // a response, recursion desired echoed
        // Response code 3 in the low nibble is the DNS name-error code.
        assertEquals(3, r[3].toInt() and 0x0F)
        // The question section is echoed unchanged after the 12-byte header.
        assertTrue(r.copyOfRange(12, r.size).contentEquals(q.copyOfRange(12, q.size)))
        assertTrue(asked.isEmpty())
        // Truncated, a response instead of a query, an overlong label, no question type.
        for (bad in listOf(ByteArray(0), q.copyOf(11), query("a.test", 0x8100), q.copyOf(q.size - 2),
            q.copyOf().also { it[12] = 64 })) assertNull(engine.resolve(bad))
        // Nothing upstream answers: no reply.
        assertNull(engine.resolve(query("good.test")))
    }

    @Test fun udpRepliesAndResetsCarryValidChecksums() {
        // 31 bytes is a 20-byte IPv4 header, an 8-byte UDP header and a 3-byte payload.
        val req = IpPacket.parse(ipv4(17, "10.0.0.2", "10.0.0.1", 40000, 53, byteArrayOf(1, 2, 3)), 31)!!
        val reply = IpPacket.buildUdpReply(req, byteArrayOf(9, 8, 7, 6, 5))
        val r = IpPacket.parse(reply, reply.size)!!
        assertEquals(53 to 40000, r.srcPort to r.dstPort)
        assertEquals("10.0.0.1", IpPacket.ipToString(r.src))
        // A checksum taken over a header that includes its own stored checksum folds to 0 when
        // that checksum is valid.
        assertEquals(0, IpPacket.checksum(reply, 0, 20))
        // The UDP pseudo-header is the source and destination addresses (bytes 12 to 19), a zero
        // byte, protocol 17 and length 13, which is 8 header bytes plus 5 payload bytes.
        val pseudo = reply.copyOfRange(12, 20) + byteArrayOf(0, 17, 0, 13)
        assertEquals(0, IpPacket.checksum(pseudo + reply.copyOfRange(20, reply.size), 0, pseudo.size + 13))

        // A SYN at the top of the sequence space is acknowledged at 0.
        val tcp = ByteArray(20).also { it[3] = 80; for (i in 4..7) it[i] = 0xFF.toByte(); it[12] = 0x50; it[13] = IpPacket.TCP_SYN.toByte() }
        val syn = IpPacket.parse(ipv4(6, "10.0.0.2", "203.0.113.9", 0, 80, ByteArray(0), tcp), 40)!!
        val rst = IpPacket.buildTcpRst(syn)
        // Bytes 28 to 31 are the acknowledgement field: 20 IP header bytes plus offset 8 in the
        // TCP header.
        assertEquals(listOf<Byte>(0, 0, 0, 0), rst.copyOfRange(28, 32).toList())
        assertEquals(0, IpPacket.checksum(rst, 0, 20))
        // A later fragment carries no transport header.
        assertNull(IpPacket.parse(ipv4(17, "10.0.0.2", "10.0.0.1", 1, 53, ByteArray(4)).also { it[7] = 8 }, 32))
    }

    @Test fun ipv6RepliesAndAddresses() {
        val v6 = ByteArray(48)
        // Version 6, payload length 8 and next header 17 (UDP). The source ends in 2 and the
        // destination ends in 1, both under fd00::. The UDP source port is 0x9c40 (40000) and the
        // destination port is 53.
        v6[0] = 0x60; v6[5] = 8; v6[6] = 17; v6[7] = 64
        v6[8] = 0xfd.toByte(); v6[23] = 2; v6[24] = 0xfd.toByte(); v6[39] = 1
        v6[40] = 0x9c.toByte(); v6[41] = 0x40; v6[43] = 53
        val req = IpPacket.parse(v6, v6.size)!!
        val reply = IpPacket.buildUdpReply(req, byteArrayOf(1))
        val r = IpPacket.parse(reply, reply.size)!!
        assertEquals(6, r.version)
        assertEquals("fd00::1", IpPacket.ipToString(r.src))
        // The payload length field reads 9: 8 UDP header bytes plus the 1-byte reply.
        assertEquals(9, ((reply[4].toInt() shl 8) or reply[5].toInt()))
        // Only the longer run of zero groups is written as "::". The lone zero group stays as 0.
        assertEquals("2001:db8:0:1::1", IpPacket.ipToString(
            byteArrayOf(0x20, 0x01, 0x0d, 0xb8.toByte(), 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1)))
        // Single zero groups are never shortened to "::".
        assertEquals("1:0:1:0:1:0:1:0", IpPacket.ipToString(ByteArray(16) { if (it % 4 == 1) 1 else 0 }))
    }
}
