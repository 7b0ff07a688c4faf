// Stand-in for the phone's VPN tunnel, as Robolectric shadows on the test and run class path.
// On this JVM VpnService.Builder can't build a tunnel (its address parsing is Android-only) and
// VpnService.protect(DatagramSocket) needs the device, so: the Builder records the session,
// addresses, DNS servers and routes; establish() hands the service one end of a real socket pair
// whose other end the caller holds, so IP packets go in and out as on a phone; protect() passes.
package co.torritro.kosher.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService

/** One established tunnel: what the service configured, and the device's end of the wire. */
class DeviceTunnel(
    val session: String?, val mtu: Int, val addresses: List<String>, val dnsServers: List<String>,
    val routes: List<String>, val disallowed: List<String>,
    private val device: SocketChannel, internal val serviceEnd: SocketChannel,
) {
    /** Sends one IP packet into the tunnel, as an app on the phone would. */
    fun send(packet: ByteArray) { device.write(ByteBuffer.wrap(packet)) }

    /** The next IP packet out of the tunnel, or null when none comes within [timeoutMs]. */
    fun receive(timeoutMs: Long = 5000): ByteArray? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            pending()?.let { return it }
            val buf = ByteBuffer.allocate(65536)
            device.configureBlocking(false)
            val n = device.read(buf)
            if (n < 0) return null
            if (n > 0) inbox.write(buf.array(), 0, n) else Thread.sleep(10)
        }
        return pending()
    }

    private val inbox = java.io.ByteArrayOutputStream()

    /** Splits one whole packet off the received bytes, by its IP header's length. */
    private fun pending(): ByteArray? {
        val b = inbox.toByteArray()
        if (b.size < 20) return null
        val len = if ((b[0].toInt() shr 4) == 4) ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
        else 40 + (((b[4].toInt() and 0xFF) shl 8) or (b[5].toInt() and 0xFF))
        if (b.size < len) return null
        inbox.reset(); inbox.write(b, len, b.size - len)
        return b.copyOf(len)
    }

    val isClosed: Boolean get() = !serviceEnd.isOpen

    companion object {
        /** The last tunnel established. */
        @Volatile var current: DeviceTunnel? = null
        internal val byPfd = java.util.concurrent.ConcurrentHashMap<ParcelFileDescriptor, DeviceTunnel>()
    }
}

@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject private lateinit var real: VpnService.Builder
    private var session: String? = null
    private var mtu = 0
    private val addresses = mutableListOf<String>()
    private val dns = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()

    @Implementation fun setSession(s: String): VpnService.Builder { session = s; return real }
    @Implementation fun setMtu(m: Int): VpnService.Builder { mtu = m; return real }
    @Implementation fun setBlocking(b: Boolean): VpnService.Builder = real
    @Implementation fun addAddress(a: String, prefix: Int): VpnService.Builder { addresses.add("$a/$prefix"); return real }
    @Implementation fun addDnsServer(a: String): VpnService.Builder { dns.add(a); return real }
    @Implementation fun addRoute(a: String, prefix: Int): VpnService.Builder { routes.add("$a/$prefix"); return real }
    @Implementation fun addDisallowedApplication(p: String): VpnService.Builder { disallowed.add(p); return real }

    /** A connected pair of Unix sockets: the service gets one end's descriptor, the caller the other. */
    @Implementation fun establish(): ParcelFileDescriptor {
        val path = Files.createTempDirectory("tun").resolve("tun.sock")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
        val device = SocketChannel.open(UnixDomainSocketAddress.of(path))
        val serviceEnd = server.accept()
        server.close(); Files.deleteIfExists(path)
        // A plain descriptor to carry the socket; ShadowTunnelDescriptor hands out the socket's.
        val pfd = ParcelFileDescriptor.open(Files.createTempFile(path.parent, "tun", "").toFile(), ParcelFileDescriptor.MODE_READ_ONLY)
        val t = DeviceTunnel(session, mtu, addresses.toList(), dns.toList(), routes.toList(), disallowed.toList(), device, serviceEnd)
        DeviceTunnel.byPfd[pfd] = t
        DeviceTunnel.current = t
        return pfd
    }
}

/** The tunnel's descriptor is its socket's; closing it closes the socket. */
@Implements(ParcelFileDescriptor::class)
class ShadowTunnelDescriptor : ShadowParcelFileDescriptor() {
    @RealObject private lateinit var pfd: ParcelFileDescriptor

    @Implementation override fun getFileDescriptor(): FileDescriptor =
        DeviceTunnel.byPfd[pfd]?.let { socketFd(it.serviceEnd) } ?: super.getFileDescriptor()

    @Implementation override fun close() {
        DeviceTunnel.byPfd.remove(pfd)?.serviceEnd?.close() ?: super.close()
    }

    // The JDK keeps a channel's descriptor to itself.
    private fun socketFd(ch: SocketChannel): FileDescriptor =
        ch.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(ch) as FileDescriptor
}

/** protect() keeps a socket out of the tunnel; here there is no tunnel to keep it out of. */
@Implements(VpnService::class)
class ShadowTunnelVpnService : ShadowVpnService() {
    @Implementation fun protect(socket: DatagramSocket): Boolean = true
    @Implementation fun protect(fd: Int): Boolean = true
}
