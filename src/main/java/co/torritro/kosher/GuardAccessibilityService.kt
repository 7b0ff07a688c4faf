package co.torritro.kosher

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import co.torritro.kosher.vpn.VpnControl

/**
 * The guard. On every window or content change of a paired, active device it keeps the policy
 * on screen: blocked apps get the access-denied screen, ad screens and settings bypasses are
 * backed out of, Play passes only inside an armed store launch, and a protection that is off
 * brings up the compliance screen. It beats into [GuardState] so the rest of the app can tell
 * it works.
 */
class GuardAccessibilityService : AccessibilityService() {

    // The class of the last window shown per package: content changes carry only view classes.
    private var windowPkg = ""
    private var windowClass = ""
    // The last WhatsApp activity, for WhatsAppSurface.judgesTabs.
    private var whatsAppActivity: String? = null
    // A hosted guest (HostedSurface) is open in its host.
    private var guestOpen = false
    // The Play target was seen on screen during the current store launch (keyed by its time).
    private var targetSeenFor = -1L

    override fun onCreate() {
        super.onCreate()
        GuardState.processStarted()
    }

    public override fun onServiceConnected() {
        super.onServiceConnected()
        GuardState.markConnected()
        // The consent dialog can't be shown from here: the filter only starts if consent is held.
        if (active() != null && !VpnControl.isRunning()) VpnControl.startIfConsented(this)
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        GuardState.markGone()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        GuardState.markGone()
        super.onDestroy()
    }

    /** The cached policy while the device is paired and active, else null: nothing is guarded. */
    private fun active(): Policy? =
        if (ConfigStore.isPaired(this)) ConfigStore.cachedPolicy(this)?.takeIf { it.status == "active" } else null

    /** Packages and screens never blocked: ours, the system UI, home, phone, keyboard, and the
     *  screens the compliance screen opens (VPN consent, device-admin activation). */
    fun isEssential(name: String): Boolean =
        name == packageName || name in ESSENTIAL || name == homePackage() || name == keyboardPackage()

    private fun homePackage(): String? = runCatching {
        packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            ?.activityInfo?.packageName
    }.getOrNull()

    private fun keyboardPackage(): String? = runCatching {
        Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)?.substringBefore('/')
    }.getOrNull()

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        GuardState.beat()
        val e = event ?: return
        val pkg = e.packageName?.toString() ?: return
        val stateChange = e.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        if (stateChange) { windowPkg = pkg; windowClass = e.className?.toString().orEmpty() }
        val cls = if (pkg == windowPkg) windowClass else ""
        if (pkg == packageName) return
        val policy = active() ?: return

        // A protection that is off: the compliance screen, except over the screens that turn it on.
        if (!isEssential(pkg) && !isEssential(cls)) {
            val mode = when {
                !VpnControl.isRunning() -> ComplianceActivity.MODE_FILTER
                !ComplianceActivity.isAdminActive(this) -> ComplianceActivity.MODE_ADMIN
                else -> null
            }
            if (mode != null) {
                open(Intent(this, ComplianceActivity::class.java).putExtra(ComplianceActivity.EXTRA_MODE, mode))
                return
            }
        }

        val nodes = collect(e)
        val text = nodes.text
        val label = appLabel(pkg)
        val ourNames = listOf(getString(R.string.app_name), packageName)

        if (ProtectedSettings.isSettingsPackage(pkg)) {
            val mentionsUs = ourNames.any { text.contains(it, ignoreCase = true) }
            if (ProtectedSettings.bypassReason(text, mentionsUs) != null ||
                ProtectedSettings.isGuardServicePage(text, getString(R.string.guard_name))
            ) return back()
        }
        if (ProtectedSettings.isUninstallSurface(pkg) && ProtectedSettings.isUninstallPrompt(text, ourNames)) return back()
        if (ProtectedSettings.isSafeModeSurface(pkg) && ProtectedSettings.isSafeModePrompt(text)) return back()

        if (pkg == PLAY_PACKAGE) return guardPlay(text, nodes.buttons)

        if (pkg == WHATSAPP_PACKAGE) {
            if (stateChange && cls.startsWith(WHATSAPP_PACKAGE)) whatsAppActivity = cls
            if (policy.features.blockUpdatesTab &&
                WhatsAppSurface.judgesTabs(nodes.bottomNav, whatsAppActivity) &&
                nodes.selected.any { WhatsAppSurface.isUpdatesLabel(it) }
            ) return back()
        }

        if (!stateChange || cls.isEmpty()) return
        if (policy.blockedScreens.any { it.matches(pkg, label, cls) }) return back()

        if (isEssential(pkg) || isEssential(cls)) return
        val essential = IsEssentialRef(this)
        val hosted = HostedSurface.ruleFor(pkg)
        // The guest's exception holds only while the policy lets the guest itself run.
        if (hosted != null && AppPolicy.isBlocked(this, policy, pkg, essential) &&
            !AppPolicy.isBlocked(this, policy, hosted.guest, essential)
        ) {
            if (HostedSurface.isGuestScreen(hosted, cls)) guestOpen = true
            else if (HostedSurface.isHostScreen(hosted, cls)) guestOpen = false
            if (!HostedSurface.allows(hosted, cls, guestOpen)) open(Intent(this, UnauthorizedActivity::class.java))
            return
        }
        guestOpen = false
        // Only apps are judged: windows of packages with no launcher entry are system surfaces.
        if (packageManager.getLaunchIntentForPackage(pkg) != null &&
            AppPolicy.isBlocked(this, policy, pkg, essential)
        ) open(Intent(this, UnauthorizedActivity::class.java))
    }

    /** Play passes inside an armed store launch; one opened for an app must stay on that app. */
    private fun guardPlay(text: String, buttons: List<String>) {
        if (!ConfigStore.storeLaunchActive(this)) { performGlobalAction(GLOBAL_ACTION_HOME); return }
        // A generic launch (no target) has nothing to check the screen against.
        val target = ConfigStore.storeLaunchTarget(this) ?: return
        val names = PlayPage.targetNames(target.name, target.playTitles)
        val screen = PlayPage.Screen(
            namesTarget = PlayPage.namesTarget(text, names, target.packageName),
            detailSections = PlayPage.hasDetailSections(text),
            installDialog = PlayPage.isInstallDialog(text),
            installButton = buttons.any { PlayPage.isInstallLabel(it) },
            browseText = PlayPage.isBrowseSurface(text),
        )
        if (PlayPage.targetSeenNow(screen)) targetSeenFor = target.launchedAt
        val verdict = PlayPage.judgeSession(screen, targetSeenFor == target.launchedAt,
            System.currentTimeMillis() - target.launchedAt, PLAY_SETTLE_MS)
        if (verdict == PlayPage.SessionVerdict.BROWSE) {
            ConfigStore.clearStoreLaunch(this)
            performGlobalAction(GLOBAL_ACTION_HOME)
        }
    }

    private class Screen(val text: String, val buttons: List<String>, val selected: List<String>, val bottomNav: Boolean)

    /** The event's text and the window's nodes: all text, button labels, selected labels, bottom nav. */
    private fun collect(e: AccessibilityEvent): Screen {
        val text = StringBuilder()
        e.text.forEach { text.append(it).append('\n') }
        e.contentDescription?.let { text.append(it).append('\n') }
        val buttons = mutableListOf<String>(); val selected = mutableListOf<String>()
        var bottomNav = false
        val root = runCatching { rootInActiveWindow }.getOrNull() ?: runCatching { e.source }.getOrNull()
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        root?.let { queue.add(it) }
        var seen = 0
        while (queue.isNotEmpty() && seen++ < MAX_NODES) {
            val n = queue.removeFirst()
            val label = (n.text ?: n.contentDescription)?.toString()
            if (label != null) {
                text.append(label).append('\n')
                if (n.className?.toString()?.endsWith("Button") == true || n.isClickable) buttons.add(label)
                if (n.isSelected) selected.add(label)
            }
            if (WhatsAppSurface.isBottomNavId(n.viewIdResourceName)) bottomNav = true
            for (i in 0 until n.childCount) n.getChild(i)?.let { queue.add(it) }
        }
        return Screen(text.toString(), buttons, selected, bottomNav)
    }

    private fun appLabel(pkg: String): String? = runCatching {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrNull()

    private fun back() { performGlobalAction(GLOBAL_ACTION_BACK) }

    private fun open(i: Intent) = startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))

    companion object {
        const val PLAY_PACKAGE = "com.android.vending"
        const val WHATSAPP_PACKAGE = "com.whatsapp"
        // Play's first screens after a launch are loading ones; they are not judged before this.
        private const val PLAY_SETTLE_MS = 2_500L
        private const val MAX_NODES = 400

        private val ESSENTIAL = setOf(
            "com.android.systemui", "android",
            "com.android.launcher3", "com.google.android.apps.nexuslauncher", "com.sec.android.app.launcher",
            "com.android.dialer", "com.google.android.dialer", "com.samsung.android.dialer",
            "com.android.server.telecom", "com.android.incallui",
            "com.google.android.inputmethod.latin", "com.samsung.android.honeyboard",
            "com.android.vpndialogs",
            "com.android.settings.DeviceAdminAdd",
            "com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd",
        )
    }
}
