/*
 * Lazily builds one BillingManager on the application context and returns it; if construction
 * throws, null is returned and the next call tries again.
 */
package com.sylaria.aitunes

import android.content.Context

object BillingHolder {
    @Volatile private var instance: BillingManager? = null

    fun get(context: Context): BillingManager? {
        if (instance == null) {
            instance = try {
                BillingManager(context.applicationContext)
            } catch (t: Throwable) {
                null
            }
        }
        return instance
    }
}
