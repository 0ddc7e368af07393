/* Stand-in for Stripe's ElementsSessionClientParams (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentsheet.repositories;

public interface ElementsSessionClientParams {
}
