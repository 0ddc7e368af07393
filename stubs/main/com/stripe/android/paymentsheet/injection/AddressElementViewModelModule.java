/* Stand-in for Stripe's AddressElementViewModelModule (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentsheet.injection;

import com.stripe.android.paymentsheet.addresselement.analytics.AddressElementEventReporter;
import com.stripe.android.paymentsheet.addresselement.analytics.AddressLauncherEventReporter;

public class AddressElementViewModelModule {
  /** The launcher's reporter is handed on as the element's reporter. */
  public AddressElementEventReporter provideAddressElementEventReporter$paymentsheet_release(
      AddressLauncherEventReporter addressLauncherEventReporter) {
    return addressLauncherEventReporter;
  }
}
