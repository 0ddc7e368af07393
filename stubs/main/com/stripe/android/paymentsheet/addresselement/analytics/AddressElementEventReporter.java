/* Stand-in for Stripe's AddressElementEventReporter (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentsheet.addresselement.analytics;

public interface AddressElementEventReporter {
}
