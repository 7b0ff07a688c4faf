package co.torritro.kosher.vpn

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Answers the tunnel's DNS queries per the current [DomainPolicy]: blocked names get
 * NXDOMAIN, rewritten names the target's addresses under the asked name, and the rest is
 * forwarded to the first upstream that answers. Upstream replies are cached by name and type
 * until their shortest TTL ends. [policy] and [upstreams] are read on every query, so a
 * re-synced policy applies at once; [protect] keeps each upstream socket out of the tunnel.
 */
class DnsEngine(
    private val policy: () -> DomainPolicy,
    private val upstreams: () -> List<String>,
    private val protect: (DatagramSocket) -> Boolean,
) {
    private class Question(val id: Int, val rd: Boolean, val name: String, val type: Int, val end: Int)
    private class Cached(val reply: ByteArray, val until: Long)

    private val cache = ConcurrentHashMap<String, Cached>()

    fun clearCache() = cache.clear()

    /** The reply to the raw query [query], or null for a malformed one or when no upstream answers. */
    fun resolve(query: ByteArray): ByteArray? {
        val q = parseQuestion(query) ?: return null
        val question = query.copyOfRange(12, q.end)
        val p = policy()
        if (p.isBlocked(q.name)) return reply(q, question, RCODE_NXDOMAIN, emptyList())
        p.rewriteFor(q.name)?.let { target ->
            // Only addresses are rewritten; other types of a rewritten name get an empty answer.
            val addrs = if (q.type == TYPE_A || q.type == TYPE_AAAA) lookupAddresses(target, q.type) else emptyList()
            return reply(q, question, 0, addrs)
        }
        val reply = forward(q.name, q.type, query) ?: return null
        // The cached reply carries an earlier query's id; the asker's goes in.
        return reply.copyOf().also { it[0] = query[0]; it[1] = query[1] }
    }

    /** The raw addresses (4 or 16 bytes) of [host] for type A (1) or AAAA (28), from the upstreams. */
    fun lookupAddresses(host: String, type: Int): List<ByteArray> {
        val name = DomainPolicy.norm(host)
        val reply = forward(name, type, buildQuery(name, type)) ?: return emptyList()
        return records(reply).filter { it.type == type }.map { it.data }
    }

    private fun forward(name: String, type: Int, query: ByteArray): ByteArray? {
        val key = "$name/$type"
        cache[key]?.let { if (it.until > SystemClock.elapsedRealtime()) return it.reply else cache.remove(key) }
        val id = ((query[0].toInt() and 0xFF) shl 8) or (query[1].toInt() and 0xFF)
        for (up in upstreams()) {
            val reply = runCatching { ask(up, query, id) }.getOrNull() ?: continue
            val ttl = records(reply).minOfOrNull { it.ttl }
            if (ttl != null && ttl > 0) cache[key] = Cached(reply, SystemClock.elapsedRealtime() + ttl * 1000L)
            return reply
        }
        return null
    }

    private fun ask(upstream: String, query: ByteArray, id: Int): ByteArray? =
        DatagramSocket().use { s ->
            protect(s)
            s.soTimeout = TIMEOUT_MS
            s.send(DatagramPacket(query, query.size, InetAddress.getByName(upstream), 53))
            val buf = ByteArray(4096)
            val pkt = DatagramPacket(buf, buf.size)
            s.receive(pkt)
            // A reply must answer this query: the same id, with the response bit set.
            val r = buf.copyOf(pkt.length)
            if (r.size < 12 || u16(r, 0) != id || (r[2].toInt() and 0x80) == 0) null else r
        }

    private fun reply(q: Question, question: ByteArray, rcode: Int, addrs: List<ByteArray>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        fun w16(v: Int) { out.write(v ushr 8 and 0xFF); out.write(v and 0xFF) }
        w16(q.id)
        // QR, the asker's RD, RA, and the rcode.
        w16(0x8000 or (if (q.rd) 0x0100 else 0) or 0x0080 or rcode)
        w16(1); w16(addrs.size); w16(0); w16(0)
        out.write(question)
        for (a in addrs) {
            w16(0xC00C) // the name of the question
            w16(q.type); w16(1)
            w16(0); w16(REWRITE_TTL)
            w16(a.size); out.write(a)
        }
        return out.toByteArray()
    }

    private class Record(val type: Int, val ttl: Long, val data: ByteArray)

    /** The answer, authority and additional records of [msg]; what can't be read is left off. */
    private fun records(msg: ByteArray): List<Record> {
        val out = mutableListOf<Record>()
        try {
            var o = 12
            repeat(u16(msg, 4)) { o = skipName(msg, o) + 4 }
            val count = u16(msg, 6) + u16(msg, 8) + u16(msg, 10)
            repeat(count) {
                o = skipName(msg, o)
                val type = u16(msg, o)
                val ttl = (u16(msg, o + 4).toLong() shl 16) or u16(msg, o + 6).toLong()
                val len = u16(msg, o + 8)
                if (o + 10 + len > msg.size) return out
                // OPT pseudo-records carry no TTL.
                if (type != TYPE_OPT) out.add(Record(type, ttl, msg.copyOfRange(o + 10, o + 10 + len)))
                o += 10 + len
            }
        } catch (_: IndexOutOfBoundsException) {
        }
        return out
    }

    private fun skipName(msg: ByteArray, start: Int): Int {
        var o = start
        while (true) {
            val len = msg[o].toInt() and 0xFF
            if (len == 0) return o + 1
            if (len and 0xC0 == 0xC0) return o + 2
            o += len + 1
        }
    }

    /** The first question of a query, or null when the message is not a well-formed query. */
    private fun parseQuestion(m: ByteArray): Question? {
        if (m.size < 12 || (m[2].toInt() and 0x80) != 0 || u16(m, 4) < 1) return null
        val labels = mutableListOf<String>()
        var o = 12
        while (true) {
            if (o >= m.size) return null
            val len = m[o].toInt() and 0xFF
            if (len == 0) { o++; break }
            // Questions carry no compression pointers; a longer label is not a label.
            if (len > 63 || o + 1 + len > m.size) return null
            labels.add(String(m, o + 1, len, Charsets.ISO_8859_1))
            o += 1 + len
        }
        if (labels.isEmpty() || o + 4 > m.size) return null
        return Question(u16(m, 0), (m[2].toInt() and 0x01) != 0, labels.joinToString(".").lowercase(), u16(m, o), o + 4)
    }

    private fun buildQuery(name: String, type: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val id = Random.nextInt(0x10000)
        out.write(id ushr 8); out.write(id and 0xFF)
        out.write(0x01); out.write(0x00) // RD
        out.write(byteArrayOf(0, 1, 0, 0, 0, 0, 0, 0))
        for (label in name.split('.').filter { it.isNotEmpty() }) {
            out.write(label.length); out.write(label.toByteArray(Charsets.ISO_8859_1))
        }
        out.write(byteArrayOf(0, (type ushr 8).toByte(), type.toByte(), 0, 1))
        return out.toByteArray()
    }

    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)

    companion object {
        const val TYPE_A = 1
        const val TYPE_AAAA = 28
        private const val TYPE_OPT = 41
        private const val RCODE_NXDOMAIN = 3
        private const val REWRITE_TTL = 300
        private const val TIMEOUT_MS = 2500
    }
}
