/* Stand-in for Stripe's CustomerRepository (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentsheet.repositories;

public interface CustomerRepository {
}
