/* Stand-in for Stripe's ManageScreenSavedPaymentMethodSelector (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentelement.embedded.manage;

public interface ManageScreenSavedPaymentMethodSelector {
}
