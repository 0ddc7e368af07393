/* Stand-in for Stripe's AddressLauncherEventReporter (its SDK is not served): a launcher's reporter also reports for the element. */
package com.stripe.android.paymentsheet.addresselement.analytics;

public interface AddressLauncherEventReporter extends AddressElementEventReporter {
}
