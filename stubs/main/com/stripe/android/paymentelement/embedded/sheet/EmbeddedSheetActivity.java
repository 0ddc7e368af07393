/* Stand-in for Stripe's EmbeddedSheetActivity (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentelement.embedded.sheet;

public interface EmbeddedSheetActivity {
}
