package co.torritro.kosher

import co.torritro.kosher.stubs.LabServer
import java.io.File
import org.json.JSONObject

/** The lab stand-in for tests: fresh data from the seed, and the lab's side of a change. */
object Lab {
    const val PHONE = "0501234567"
    const val CODE = "482913"

    fun reset() {
        File(LabServer.dataFile.path).parentFile?.mkdirs()
        File("stubs/lab/devices.json").copyTo(LabServer.dataFile, overwrite = true)
        LabServer.start()
    }

    fun device(): JSONObject = LabServer.devices(LabServer.read()).first()

    /** Changes the device's record as the lab (or a test marking it paid) would. */
    fun editDevice(change: (JSONObject) -> Unit) = LabServer.update { change(LabServer.devices(it).first()) }

    fun editPolicy(change: (JSONObject) -> Unit) = editDevice { change(it.getJSONObject("policy")) }
}
