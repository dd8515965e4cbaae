// Stand-in for RevenueCat's purchases SDK (com.revenuecat.purchases), the app's billing service.
// The real SDK needs an API key and Google Play billing, which are not here. This stand-in holds
// only what SubscriptionHelper calls. Its customer is unpaid: no entitlement at all. Only test code
// may give the customer other info (a trial), through customerInfoSource; app code never sets it.
package com.revenuecat.purchases

import androidx.annotation.VisibleForTesting

class Purchases private constructor() {

    /** Where the customer's info comes from. Default: a customer with no entitlements (unpaid). */
    @set:VisibleForTesting
    var customerInfoSource: () -> CustomerInfo = { CustomerInfo(EntitlementInfos(emptyMap())) }

    companion object {
        @JvmStatic
        val sharedInstance: Purchases = Purchases()
    }
}

suspend fun Purchases.awaitCustomerInfo(): CustomerInfo = customerInfoSource()

class CustomerInfo(val entitlements: EntitlementInfos)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    /** The entitlements the customer has access to now. */
    val active: Map<String, EntitlementInfo> get() = all.filterValues { it.isActive }
}

class EntitlementInfo(val isActive: Boolean, val periodType: PeriodType)

enum class PeriodType { NORMAL, INTRO, TRIAL, PREPAID }
