/* Stand-in for Stripe's EmbeddedSelectionHolder (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentelement.embedded;

public interface EmbeddedSelectionHolder {
}
