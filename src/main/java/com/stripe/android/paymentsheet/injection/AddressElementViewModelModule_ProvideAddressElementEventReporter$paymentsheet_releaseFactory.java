/*
 * Dagger factory that yields an AddressElementEventReporter by handing an
 * AddressLauncherEventReporter from its provider to the module's provides method. Nothing is
 * cached, so each get() call resolves the provider and calls the module again, and any reuse
 * depends on how the provider is bound.
 */
package com.stripe.android.paymentsheet.injection;

import com.stripe.android.paymentsheet.addresselement.analytics.AddressElementEventReporter;
import com.stripe.android.paymentsheet.addresselement.analytics.AddressLauncherEventReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AddressElementViewModelModule_ProvideAddressElementEventReporter$paymentsheet_releaseFactory implements Factory<AddressElementEventReporter> {
  private final AddressElementViewModelModule module;

  /**
   * Resolved freshly inside every get() call, never at construction, so a binding cycle or costly
   * dependency is only touched when a reporter is requested.
   */
  private final Provider<AddressLauncherEventReporter> addressLauncherEventReporterProvider;

  private AddressElementViewModelModule_ProvideAddressElementEventReporter$paymentsheet_releaseFactory(
      AddressElementViewModelModule module,
      Provider<AddressLauncherEventReporter> addressLauncherEventReporterProvider) {
    this.module = module;
    this.addressLauncherEventReporterProvider = addressLauncherEventReporterProvider;
  }

  @Override
  public AddressElementEventReporter get() {
    return provideAddressElementEventReporter$paymentsheet_release(module, addressLauncherEventReporterProvider.get());
  }

  public static AddressElementViewModelModule_ProvideAddressElementEventReporter$paymentsheet_releaseFactory create(
      AddressElementViewModelModule module,
      Provider<AddressLauncherEventReporter> addressLauncherEventReporterProvider) {
    return new AddressElementViewModelModule_ProvideAddressElementEventReporter$paymentsheet_releaseFactory(module, addressLauncherEventReporterProvider);
  }

  /**
   * Static path shared by get() and generated components, letting a caller that already holds a
   * launcher reporter skip the provider.
   */
  public static AddressElementEventReporter provideAddressElementEventReporter$paymentsheet_release(
      AddressElementViewModelModule instance,
      AddressLauncherEventReporter addressLauncherEventReporter) {
    // checkNotNullFromProvides throws if the module method returns null, so no consumer ever
    // receives a null reporter.
    return Preconditions.checkNotNullFromProvides(instance.provideAddressElementEventReporter$paymentsheet_release(addressLauncherEventReporter));
  }
}
