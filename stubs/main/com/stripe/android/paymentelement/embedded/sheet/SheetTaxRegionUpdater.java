/* Stand-in for Stripe's SheetTaxRegionUpdater (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentelement.embedded.sheet;

public interface SheetTaxRegionUpdater {
}
