/* Stand-in for Stripe's LinkAccountHolder (its SDK is not served): only what the factories use. */
package com.stripe.android.link.account;

public interface LinkAccountHolder {
}
