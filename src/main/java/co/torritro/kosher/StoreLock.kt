package co.torritro.kosher

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * קוד פתיחת חנות מקומי.
 *  - נשמר רק **hash** של הקוד (מלח אקראי + סבבי SHA-256 חוזרים), לא טקסט גלוי;
 *  - ניסיונות כושלים → השהייה: מהכישלון החמישי 30 שנ', ומוכפלת בכל כישלון נוסף עד 10 ד' (תקרה);
 *  - [applyServerReset]: כל reset_at חדש מהשרת (שונה מ-reset_applied) מנקה את הקוד וההשהייה פעם אחת.
 *
 * השמירה ב-SharedPreferences פרטיים.
 */
object StoreLock {

    private const val PREFS = "torritro_kosher_store_lock"
    private const val K_SALT = "code_salt"
    private const val K_HASH = "code_hash"
    private const val K_FAILURES = "failures"
    private const val K_BLOCKED_UNTIL = "blocked_until"
    private const val K_RESET_APPLIED = "reset_applied"

    const val MIN_LENGTH = 4
    const val MAX_LENGTH = 8
    /**
     * Changing this count changes every hash, so codes that are already stored would never match
     * again.
     */
    private const val HASH_ROUNDS = 4000

    // ── pure ──

    /** קוד תקין: ספרות בלבד, אורך בטווח. */
    fun isValidCode(code: String): Boolean =
        code.length in MIN_LENGTH..MAX_LENGTH && code.all { it in '0'..'9' }

    /** hash = SHA-256(salt ":" code) כ-HASH_ROUNDS סבבי ריסוק. */
    fun hash(code: String, salt: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        var bytes = "$salt:$code".toByteArray(Charsets.UTF_8)
        repeat(HASH_ROUNDS) { bytes = md.digest(bytes) }
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** השוואת hash בזמן קבוע (לא הקוד עצמו). */
    internal fun sameHash(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

    /** האם להחיל איפוס מהשרת: serverResetAt לא ריק ושונה מזה שכבר הוחל. */
    fun shouldReset(serverResetAt: String, appliedResetAt: String): Boolean =
        serverResetAt.isNotBlank() && serverResetAt != appliedResetAt

    /** השהייה (ms) לפי ניסיונות כושלים מצטברים: עד 4 חינם; ואז 30 שנ' × 2^(n-5), עד 10 ד'. */
    fun waitAfter(failures: Int): Long {
        // Examples: 5 failures gives 30 s, 6 gives 60 s, 9 gives 480 s, and 10 or more gives 600
        // s.
        if (failures < 5) return 0L
        // The shift is capped because 30 s shl 5 = 960 s is already above the cap. This also keeps
        // a huge failure count from overflowing the shift.
        val shift = minOf(failures - 5, 5)
        return minOf(30_000L shl shift, 10 * 60_000L)
    }

    // ── שכבת שמירה ──

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isSet(ctx: Context): Boolean = !prefs(ctx).getString(K_HASH, null).isNullOrEmpty()

    /** קובע קוד חדש (מאפס כישלונות+השהייה). false אם הקוד לא תקין. */
    fun set(ctx: Context, code: String): Boolean {
        if (!isValidCode(code)) return false
        // A fresh random salt on each set means the same code gives a different stored hash.
        val saltBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val salt = saltBytes.joinToString("") { "%02x".format(it) }
        prefs(ctx).edit()
            .putString(K_SALT, salt)
            .putString(K_HASH, hash(code, salt))
            .remove(K_FAILURES).remove(K_BLOCKED_UNTIL)
            .apply()
        return true
    }

    /** מנקה קוד+כישלונות. */
    fun clear(ctx: Context) {
        prefs(ctx).edit()
            .remove(K_HASH).remove(K_SALT).remove(K_FAILURES).remove(K_BLOCKED_UNTIL)
            .apply()
    }

    /** כמה ms נשארו בהשהייה (0 = אפשר לנסות). */
    fun waitLeft(ctx: Context): Long =
        maxOf(0L, prefs(ctx).getLong(K_BLOCKED_UNTIL, 0L) - System.currentTimeMillis())

    sealed class Attempt {
        object Opened : Attempt()
        class Wrong(val triesBeforeWait: Int) : Attempt()   // 5 - failures
        class Wait(val millis: Long) : Attempt()
    }

    /** מנסה קוד. אין קוד מוגדר → תמיד Opened. */
    fun attempt(ctx: Context, code: String): Attempt {
        val p = prefs(ctx)
        val storedHash = p.getString(K_HASH, null)
        if (storedHash.isNullOrEmpty()) return Attempt.Opened
        // While the delay runs, a code is not checked and does not count as a failure.
        waitLeft(ctx).let { if (it > 0) return Attempt.Wait(it) }
        val ok = isValidCode(code) && sameHash(hash(code, p.getString(K_SALT, "") ?: ""), storedHash)
        if (ok) {
            p.edit().remove(K_FAILURES).remove(K_BLOCKED_UNTIL).apply()
            return Attempt.Opened
        }
        // The count is not cleared when the delay ends. Only a correct code, set, clear or a
        // server reset clears it, so every failure from the fifth on extends the delay.
        val failures = p.getInt(K_FAILURES, 0) + 1
        val wait = waitAfter(failures)
        p.edit().putInt(K_FAILURES, failures)
            .putLong(K_BLOCKED_UNTIL, if (wait > 0) System.currentTimeMillis() + wait else 0L)
            .apply()
        // Failures 1 to 4 give 4 down to 1 tries left.
        return if (wait > 0) Attempt.Wait(wait) else Attempt.Wrong(5 - failures)
    }

    /** החלת איפוס-קוד מהשרת — פעם אחת לכל serverResetAt חדש (שומר reset_applied).
     *  מחזיר true אם היה קוד מוגדר לפני האיפוס. */
    fun applyServerReset(ctx: Context, serverResetAt: String): Boolean {
        val p = prefs(ctx)
        if (!shouldReset(serverResetAt, p.getString(K_RESET_APPLIED, "") ?: "")) return false
        val wasSet = isSet(ctx)
        // reset_applied is written in the same edit as the removal, and clear() keeps it. So a
        // reset value that was already applied never clears a newer code.
        p.edit()
            .remove(K_HASH).remove(K_SALT).remove(K_FAILURES).remove(K_BLOCKED_UNTIL)
            .putString(K_RESET_APPLIED, serverResetAt)
            .apply()
        return wasSet
    }
}
