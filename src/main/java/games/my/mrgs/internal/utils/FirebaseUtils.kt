/*
 * Reaches Firebase Analytics only through reflection. isLibExist reports whether the analytics
 * class can be found, and getAppInstanceId fetches the app instance id. The id and a failure flag
 * are plain fields on this object. After the first success the cached id is returned, and after
 * the first failure every later call returns null for the life of the process.
 */
package games.my.mrgs.internal.utils

import android.content.Context
import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSReflection
import java.util.concurrent.TimeUnit

@RestrictTo
object FirebaseUtils {
    /**
     * The class lookup runs once, on first access, and its answer is reused.
     */
    private val libExists: Boolean by lazy { MRGSReflection.isClassExists("com.google.firebase.analytics.FirebaseAnalytics") }

    private var appInstanceId: String? = null
    private var disableFirebaseInstanceIdCheck = false

    @JvmStatic
    val isLibExist: Boolean
        get() = libExists

    /**
     * Reads the Firebase app instance id through reflection, waiting up to 30 seconds, and caches it.
     * After a failure no further attempts are made.
     */
    @JvmStatic
    @WorkerThread
    fun getAppInstanceId(): String? {
        if (appInstanceId != null) {
            return appInstanceId
        }
        if (disableFirebaseInstanceIdCheck) {
            return null
        }
        try {
            val context = MRGService.getAppContext()
            val firebaseAnalytics = MRGSReflection.invokeStaticMethodWithResult(
                "com.google.firebase.analytics.FirebaseAnalytics",
                "getInstance",
                arrayOf(Context::class.java),
                context
            )
            // Tasks.await is looked up with the returned object's superclass as its first
            // parameter type, then blocks this thread for at most 30000 ms.
            val await = MRGSReflection.invokeDynamicMethod(firebaseAnalytics, "getAppInstanceId")
            val taskResult = MRGSReflection.invokeStaticMethodWithResult(
                "com.google.android.gms.tasks.Tasks",
                "await",
                arrayOf(
                    await.javaClass.superclass,
                    Long::class.javaPrimitiveType!!,
                    TimeUnit::class.java
                ),
                await,
                30000L,
                TimeUnit.MILLISECONDS
            )
            // A null result leaves the cache empty and the flag unset, so the next call tries
            // again.
            appInstanceId = taskResult?.toString()
            return appInstanceId
        } catch (t: Throwable) {
            MRGSLog.error("MRGService#appInstanceId failed, cause: ${t.message}", t)
            // Any throwable, including a timeout from await, disables all later lookups.
            disableFirebaseInstanceIdCheck = true
            return null
        }
    }
}
