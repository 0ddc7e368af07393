/* Stand-in for Stripe's CheckoutSessionRepository (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentsheet.repositories;

public interface CheckoutSessionRepository {
}
