/* Stand-in for Stripe's EmbeddedActivityArgs (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentelement.embedded;

public interface EmbeddedActivityArgs {
}
