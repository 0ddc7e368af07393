/* Stand-in for Stripe's EventReporter (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentsheet.analytics;

public interface EventReporter {
}
