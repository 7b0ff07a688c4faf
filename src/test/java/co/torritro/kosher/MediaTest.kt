/*
 * Runs the media guard inside KosherVpnService under Robolectric and checks which image files
 * survive in the messenger's images folder. setUp resets the lab data, starts Upstream, and turns
 * media on with modesty model m1 and an empty blackhole list. It then pairs the device and grants
 * all-files access. The first test starts the service from the intent VpnControl queues. It then
 * drives it with resync commands while it changes the served model file and the policy. The second
 * test calls ModelStore directly. Shared state is the lab data, the served model file and the
 * model id the app stores.
 */
package co.torritro.kosher

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import co.torritro.kosher.media.ModelStore
import co.torritro.kosher.stubs.DeviceTunnel
import co.torritro.kosher.stubs.LabServer
import co.torritro.kosher.stubs.ShadowTunnelBuilder
import co.torritro.kosher.stubs.ShadowTunnelDescriptor
import co.torritro.kosher.stubs.ShadowTunnelVpnService
import co.torritro.kosher.vpn.KosherVpnService
import co.torritro.kosher.vpn.VpnControl
import java.io.File
import org.json.JSONArray
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The media guard, run by the VPN service, with the lab's models and the TFLite stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowTunnelBuilder::class, ShadowTunnelDescriptor::class, ShadowTunnelVpnService::class])
class MediaTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null unless a test builds the service, so tearDown destroys only a service that
     * exists.
     */
    private var service: ServiceController<KosherVpnService>? = null
    /**
     * A getter, so the path is worked out from the external storage directory each time it is
     * read.
     */
    private val images get() = File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images")

    @Before fun setUp() {
        Lab.reset()
        Upstream.start()
        // The policy is edited before pairing, so the policy fetched while pairing already has
        // media on and names m1.
        Lab.editPolicy {
            it.getJSONObject("features").put("mediaAllowed", true).put("modestyModelId", "m1")
            it.getJSONObject("dns").put("blackholeHosts", JSONArray())
        }
        ConfigStore.pair(app, Lab.PHONE, Lab.CODE)
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    @After fun tearDown() { service?.destroy() }

    /** Drops an image into the messenger's folder, written whole before it appears there. */
    private fun receive(name: String, color: Int): File {
        // A 64 by 64 bitmap of one color. The assertions below rely on the skin tone being removed
        // and the blue being kept.
        val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val tmp = File(app.cacheDir, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        return File(images, name).also { tmp.renameTo(it) }
    }

    /**
     * A resync goes to the same service instance as a new start command with startId 2. The first
     * start used startId 1.
     */
    private fun resync() = service!!.withIntent(android.content.Intent(app, KosherVpnService::class.java)
        .setAction(KosherVpnService.ACTION_RESYNC)).startCommand(0, 2)

    /**
     * Counts the guard's start log lines. A rise after a resync shows that the sync has run and
     * the guard came back up.
     */
    private fun guardStarts() = ShadowLog.getLogsForTag("MediaGuard").count { it.msg.startsWith("media guard on") }

    @Test fun immodestImagesAreRemovedAndThePolicyTurnsTheGuardOff() {
        VpnControl.start(app)
        // VpnControl.start only queues a start intent, so the test takes that intent from the
        // shadow app and builds the service with it.
        service = Robolectric.buildService(KosherVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { DeviceTunnel.current != null && ModelStore.localModestyModelId(app) == "m1" && images.isDirectory }
        // Pauses so that the files land after the guard has had time to start.
        Thread.sleep(500)
        val skin = receive("skin.png", Color.rgb(224, 172, 140))
        val sky = receive("sky.png", Color.rgb(90, 150, 230))
        waitUntil { !skin.exists() }
        // Waits a little longer after the skin-toned file goes, so the blue file has had the same
        // chance to be removed before the check.
        Thread.sleep(300)
        assertTrue(sky.exists())

        // A failed download keeps m1 loaded, and the next sync fetches m2 once it is served.
        val served = File(LabServer.modelDir, "modesty.tflite")
        // The real model bytes are restored in the finally block, so later steps and tests get the
        // good model back even if a wait fails.
        val good = served.readBytes()
        val starts = guardStarts()
        try {
            served.writeText("<html>not a model</html>")
            Lab.editPolicy { it.getJSONObject("features").put("modestyModelId", "m2") }
            resync()
            // Waiting for a new guard start, not for a model id, because a failed download leaves
            // the id at m1.
            waitUntil { guardStarts() > starts }
        } finally {
            served.writeBytes(good)
        }
        assertEquals("m1", ModelStore.localModestyModelId(app))
        // The good bytes are served again, so this sync can fetch m2.
        resync()
        waitUntil { ModelStore.localModestyModelId(app) == "m2" }

        Lab.editPolicy { it.getJSONObject("features").put("imageScan", false) }
        resync()
        waitUntil { ConfigStore.cachedPolicy(app)?.features?.imageScan == false }
        // Lets the policy change reach the guard before the next file arrives. The skin-toned file
        // must then survive.
        Thread.sleep(800)
        val later = receive("later.png", Color.rgb(224, 172, 140))
        Thread.sleep(800)
        assertTrue(later.exists())
    }

    @Test fun modelProvisioningKeepsTheOldModelOnABadDownloadAndDropsItWithoutAnId() {
        val nsfw = ModelStore.ensureModel(app)!!
        assertEquals(File(LabServer.modelDir, "nsfw.tflite").length(), nsfw.length())
        assertEquals("m1", ModelStore.ensureModestyModel(app, "m1")?.let { ModelStore.localModestyModelId(app) })
        val served = File(LabServer.modelDir, "modesty.tflite")
        val good = served.readBytes()
        try {
            served.writeText("<html>not a model</html>")
            // On a bad download the call still returns the old file, not null, and the stored id
            // stays m1.
            val kept = ModelStore.ensureModestyModel(app, "m2")!!
            assertTrue(kept.readBytes().contentEquals(good))
            assertEquals("m1", ModelStore.localModestyModelId(app))
        } finally {
            served.writeBytes(good)
        }
        // A null id removes both the stored file and the stored id.
        assertNull(ModelStore.ensureModestyModel(app, null))
        assertFalse(File(app.filesDir, "modesty.tflite").exists())
        assertNull(ModelStore.localModestyModelId(app))
    }
}
