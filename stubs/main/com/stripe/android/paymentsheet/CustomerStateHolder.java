/* Stand-in for Stripe's CustomerStateHolder (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentsheet;

public interface CustomerStateHolder {
}
