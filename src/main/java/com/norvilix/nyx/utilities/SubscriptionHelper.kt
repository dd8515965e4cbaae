package com.norvilix.nyx.utilities

import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.awaitCustomerInfo
import javax.inject.Inject

/** Subscription state from RevenueCat. */
class SubscriptionHelper @Inject constructor() {

    /** True when the customer has an active entitlement that is in its trial period. */
    suspend fun isActiveTrialInRevenueCat(): Boolean =
        Purchases.sharedInstance.awaitCustomerInfo().entitlements.active.values
            .any { it.periodType == PeriodType.TRIAL }
}
