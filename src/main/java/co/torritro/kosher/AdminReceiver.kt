package co.torritro.kosher

import android.app.admin.DeviceAdminReceiver

/**
 * The anti-uninstall device admin: while it is active Android refuses to uninstall the app.
 * It asks for no policy; ComplianceActivity activates it and ConfigStore.protectionBits reads it.
 */
class AdminReceiver : DeviceAdminReceiver()
