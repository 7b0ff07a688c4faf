/*
 * Pairs with the lab and syncs the policy through ConfigStore, then reads both the device's local
 * state and what the lab recorded. One test follows a paired device through its first report, a
 * name edit, a store code and a new app. The others check that a pin reset clears the code only
 * once, that a server error keeps the cached policy while a wrong token drops it, and that a wrong
 * pair code stores nothing.
 */
package co.torritro.kosher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Policy sync against the lab stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun lab() = Lab.reset()

    @Test fun pairedDeviceSyncsItsPolicyAndReportsToTheLab() {
        installApp("com.waze", "Waze")
        // Pairing returns the first policy and also caches it, stores the device id and reports to
        // the lab.
        val first = ConfigStore.pair(app, Lab.PHONE, Lab.CODE)
        assertEquals("active", first?.status)
        assertEquals("dev-1001", ConfigStore.deviceId(app))
        assertEquals("ישראל ישראלי", ConfigStore.cachedPolicy(app)?.name)
        // No store code is set yet, so the lab sees "0". It also sees the same protection bits the
        // device computes.
        assertEquals("0", Lab.device().getJSONObject("seen").getString("pin"))
        assertEquals(ConfigStore.protectionBits(app), Lab.device().getJSONObject("seen").getInt("prot"))
        assertEquals(41, ConfigStore.latestKnown(app)?.code)
        // The app list was reported once at pairing.
        assertEquals(1, Lab.device().getInt("inventoryReports"))

        // A store code, a lab-side edit, an unchanged app list.
        StoreLock.set(app, "2468")
        Lab.editPolicy { it.put("name", "משפחת כהן") }
        assertEquals("משפחת כהן", ConfigStore.sync(app)?.name)
        assertEquals("1", Lab.device().getJSONObject("seen").getString("pin"))
        // The app list has not changed since pairing, so this sync sends no new inventory report.
        assertEquals(1, Lab.device().getInt("inventoryReports"))
        installApp("tfilon.tfilon", "תפילון")
        ConfigStore.sync(app)
        // Installing an app changes the list, so the next sync reports it again, and the report
        // includes the new package.
        assertEquals(2, Lab.device().getInt("inventoryReports"))
        assertTrue(Lab.device().getJSONArray("inventory").toString().contains("tfilon.tfilon"))
    }

    @Test fun serverPinResetClearsTheStoreCodeOnce() {
        ConfigStore.pair(app, Lab.PHONE, Lab.CODE)
        StoreLock.set(app, "2468")
        // The lab asks for a store-code reset by setting a reset marker.
        Lab.editPolicy { it.put("storePinResetAt", "2026-12-01T10:00:00Z") }
        ConfigStore.sync(app)
        assertFalse(StoreLock.isSet(app))
        // A code set after the reset survives the next sync, even though that sync sees the same
        // marker again.
        StoreLock.set(app, "1357")
        ConfigStore.sync(app)
        assertTrue(StoreLock.isSet(app))
    }

    @Test fun serverErrorKeepsThePolicyAndAWrongTokenDropsIt() {
        ConfigStore.pair(app, Lab.PHONE, Lab.CODE)
        Lab.editDevice { it.remove("policy") }
        // A lab reply with no policy makes sync return null, while the cached policy stays.
        assertNull(ConfigStore.sync(app))
        assertNotNull(ConfigStore.cachedPolicy(app))
        Lab.editDevice { it.put("token", "revoked") }
        // A revoked token drops the cached policy but leaves the device paired.
        assertNull(ConfigStore.sync(app))
        assertNull(ConfigStore.cachedPolicy(app))
        assertTrue(ConfigStore.isPaired(app))
    }

    @Test fun wrongPairCodeStoresNothing() {
        // A wrong code makes pair return null and leaves the device unpaired.
        assertNull(ConfigStore.pair(app, Lab.PHONE, "000000"))
        assertFalse(ConfigStore.isPaired(app))
    }
}
