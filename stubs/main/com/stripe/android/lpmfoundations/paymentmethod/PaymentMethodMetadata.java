/* Stand-in for Stripe's PaymentMethodMetadata (its SDK is not served): only what the factories use. */
package com.stripe.android.lpmfoundations.paymentmethod;

public interface PaymentMethodMetadata {
}
