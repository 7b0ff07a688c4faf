/*
 * Runs the filter service in Robolectric with the tunnel shadows and talks to it as an app on the
 * phone would: raw IPv4 packets go into the device tunnel and replies come back out. DNS queries
 * travel to the dnsmasq upstream, and TCP SYNs are sent to media addresses. Lab policy edits and
 * RESYNC or STOP commands change the service while it runs. Each test resets the lab, starts the
 * upstream and pairs, and the service is destroyed after it.
 */
package co.torritro.kosher

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import co.torritro.kosher.stubs.DeviceTunnel
import co.torritro.kosher.stubs.ShadowTunnelBuilder
import co.torritro.kosher.stubs.ShadowTunnelDescriptor
import co.torritro.kosher.stubs.ShadowTunnelVpnService
import co.torritro.kosher.vpn.IpPacket
import co.torritro.kosher.vpn.KosherVpnService
import co.torritro.kosher.vpn.VpnControl
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The DNS filter, the media blackhole and the guard watchdog, through the service and a device tunnel. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowTunnelDescriptor::class, ShadowTunnelVpnService::class])
class VpnTest {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<KosherVpnService>? = null

    /**
     * DeviceTunnel.current is cleared so start() waits for this test's tunnel, and the suspended
     * test can see that none was made.
     */
    @Before fun setUp() {
        Lab.reset()
        Upstream.start()
        ConfigStore.pair(app, Lab.PHONE, Lab.CODE)
        DeviceTunnel.current = null
    }

    @After fun tearDown() { service?.destroy() }

    /** Starts the service as VpnControl does and waits for its tunnel. */
    private fun start(): DeviceTunnel {
        VpnControl.start(app)
        // The service is built from the exact intent VpnControl sent, and startCommand's id 1
        // stands for that first start.
        service = Robolectric.buildService(KosherVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { DeviceTunnel.current != null }
        return DeviceTunnel.current!!
    }

    /**
     * Later commands reuse the same service instance with a fresh start id.
     */
    private fun command(action: String) =
        service!!.withIntent(Intent(app, KosherVpnService::class.java).setAction(action)).startCommand(0, 2)

    private var nextId = 1

    /** Asks the tunnel's resolver for [name]'s A record: the rcode and the first address. */
    private fun ask(t: DeviceTunnel, name: String): Pair<Int, String?> {
        val id = nextId++
        val q = java.io.ByteArrayOutputStream().apply {
            // Header with recursion desired and one question.
            write(byteArrayOf(0, id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            // Each label is written as its length followed by its bytes, then a zero byte ends the
            // name, followed by type A and class IN.
            name.split('.').forEach { write(it.length); write(it.toByteArray()) }
            write(byteArrayOf(0, 0, 1, 0, 1))
        }.toByteArray()
        t.send(ipv4(17, "10.0.0.2", KosherVpnService.DNS4, 40000, 53, q))
        val reply = t.receive() ?: error("no answer for $name")
        val info = IpPacket.parse(reply, reply.size)!!
        val dns = reply.copyOfRange(info.payloadOffset, reply.size)
        assertEquals(id, dns[1].toInt())
        // The answer count is bytes 6 and 7. When it is non-zero, the last four bytes are taken as
        // the address, which assumes the A record comes last.
        val answers = ((dns[6].toInt() and 0xFF) shl 8) or (dns[7].toInt() and 0xFF)
        val addr = if (answers > 0) IpPacket.ipToString(dns.copyOfRange(dns.size - 4, dns.size)) else null
        // The rcode is the low four bits of byte 3: 0 means an answer and 3 means no such name.
        return (dns[3].toInt() and 0x0F) to addr
    }

    @Test fun dnsAnswersFollowThePolicy() {
        val t = start()
        assertTrue(t.routes.containsAll(listOf("${KosherVpnService.DNS4}/32", "${KosherVpnService.DNS6}/128")))
        // Only this app stays outside the tunnel.
        assertEquals(listOf(app.packageName), t.disallowed)
        // The filter's notification opens the pairing and setup screen.
        val tap = shadowOf(shadowOf(service!!.get()).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(PairingActivity::class.java.name, tap.component?.className)
        assertEquals(0 to "192.0.2.10", ask(t, "allowed.test"))
        assertEquals(3 to null, ask(t, "blocked.test"))
        assertEquals(0 to "192.0.2.20", ask(t, "search.test"))
        // A name under blocked.test still resolves, so the block on blocked.test does not cover
        // this name under the lab policy.
        assertEquals(0 to "192.0.2.31", ask(t, "www.open.blocked.test"))
        ask(t, "allowed.test")
        // The second lookup was answered from the cache: the upstream saw allowed.test once.
        assertEquals(1, Upstream.queries("allowed.test"))

        // The lab blocks it: RESYNC fetches the policy and drops the cached answer.
        Lab.editPolicy { it.getJSONObject("dns").getJSONArray("blocklist").put("allowed.test") }
        command(KosherVpnService.ACTION_RESYNC)
        // The block shows up only after the policy is fetched and the cached answer is dropped, so
        // the test polls for it.
        waitUntil { ask(t, "allowed.test").first == 3 }

        command(KosherVpnService.ACTION_STOP)
        // STOP makes the service stop itself, report that it is not running and close its end of
        // the tunnel.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertFalse(VpnControl.isRunning())
        assertTrue(t.isClosed)
    }

    @Test fun suspendedDeviceTurnsTheFilterOff() {
        Lab.editPolicy { it.put("status", "suspended") }
        ConfigStore.sync(app)
        VpnControl.start(app)
        val s = Robolectric.buildService(KosherVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertTrue(shadowOf(s).isStoppedBySelf)
        // A suspended device stops at once, before any tunnel is established.
        assertNull(DeviceTunnel.current)
    }

    private fun syn(seq: Long, flags: Int = IpPacket.TCP_SYN): ByteArray {
        val tcp = ByteArray(20)
        // Source port 51000 and destination port 443 (0x01BB); the sequence number is written
        // big-endian into bytes 4 to 7.
        tcp[0] = (51000 ushr 8).toByte(); tcp[1] = 51000.toByte(); tcp[2] = 1; tcp[3] = 0xBB.toByte()
        for (i in 0..3) tcp[4 + i] = (seq ushr (24 - 8 * i)).toByte()
        // A data offset of 5 words, meaning a 20-byte header with no options, and then the flags.
        // No checksum is set.
        tcp[12] = 0x50; tcp[13] = flags.toByte()
        return ipv4(6, "10.0.0.2", "198.51.100.5", 51000, 443, ByteArray(0), tcp)
    }

    @Test fun mediaAddressesAreRoutedInAndRefused() {
        val t = start()
        assertTrue(t.routes.contains("198.51.100.5/32"))
        assertFalse(t.routes.contains("198.51.100.6/32"))
        t.send(syn(1000))
        val raw = t.receive()!!
        val rst = IpPacket.parse(raw, raw.size)!!
        assertEquals(IpPacket.TCP_RST or IpPacket.TCP_ACK, rst.tcpFlags)
        assertEquals("198.51.100.5", IpPacket.ipToString(rst.src))
        // The SYN at 1000 is acknowledged as 1001.
        assertArrayEquals(byteArrayOf(0, 0, 0x03, 0xE9.toByte()), raw.copyOfRange(28, 32))
        t.send(syn(1001, IpPacket.TCP_ACK))
        // A segment without SYN gets no reply within 500 ms.
        assertNull(t.receive(500))

        // Nothing resolves any more: the last known media addresses stay refused.
        Lab.editPolicy { it.getJSONObject("dns").put("blackholeHosts", JSONArray().put("gone.test")) }
        command(KosherVpnService.ACTION_RESYNC)
        waitUntil { ConfigStore.cachedPolicy(app)?.dns?.blackholeHosts == listOf("gone.test") }
        // The cached policy changes before the service has applied it, so a short pause follows.
        Thread.sleep(300)
        t.send(syn(5000))
        // 40 bytes covers the 20-byte IPv4 header and the 20-byte TCP header.
        assertEquals(IpPacket.TCP_RST or IpPacket.TCP_ACK, IpPacket.parse(t.receive()!!, 40)!!.tcpFlags)

        // A new media host while the tunnel is up: RESYNC rebuilds it with the new address routed in.
        Lab.editPolicy { it.getJSONObject("dns").put("blackholeHosts", JSONArray().put("media.chat.test").put("video.test")) }
        command(KosherVpnService.ACTION_RESYNC)
        // The rebuilt tunnel replaces the old one, so the wait ends on a new instance.
        waitUntil { DeviceTunnel.current !== t }
        assertTrue(DeviceTunnel.current!!.routes.containsAll(listOf("198.51.100.5/32", "198.51.100.7/32")))
    }

    @Test fun noMediaHostsNoRoutes() {
        Lab.editPolicy { it.getJSONObject("dns").put("blackholeHosts", JSONArray()) }
        ConfigStore.sync(app)
        // With no media hosts, the routes are only the two DNS addresses, in this order.
        assertEquals(listOf("${KosherVpnService.DNS4}/32", "${KosherVpnService.DNS6}/128"), start().routes)
    }

    /** The watch polls every minute on the real clock: two misses alert, the next good poll clears. */
    @Test fun guardWatchAlertsUntilTheGuardWorks() {
        start()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Two missed minute polls plus slack, on the real clock.
        waitUntil(170_000) { nm.getNotification(1002) != null }
        val n = nm.getNotification(1002)
        assertEquals("ההגנה במכשיר אינה פעילה", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("השומר כבוי, ולכן אפליקציות אינן נחסמות. לחצו להפעלה.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(PairingActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra("setup", false))

        // Turning the guard service on in settings and marking it connected lets the next good
        // poll clear the alert within 80 s.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, GuardAccessibilityService::class.java).flattenToString())
        GuardState.markConnected()
        waitUntil(80_000) { nm.getNotification(1002) == null }
    }
}
