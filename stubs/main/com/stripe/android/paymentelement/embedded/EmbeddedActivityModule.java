/* Stand-in for Stripe's EmbeddedActivityModule (its SDK is not served): only what the factories use. */
package com.stripe.android.paymentelement.embedded;

import com.stripe.android.paymentelement.embedded.manage.ManageLaunchSavedPaymentMethodSelector;
import com.stripe.android.paymentelement.embedded.manage.ManageScreenSavedPaymentMethodSelector;
import javax.inject.Provider;

public interface EmbeddedActivityModule {
  Companion Companion = new Companion();

  final class Companion {
    /**
     * Managing saved methods builds the manage-launch selector; a form keeps the selection it
     * holds.
     */
    public ManageScreenSavedPaymentMethodSelector provideManageScreenSavedPaymentMethodSelector(
        EmbeddedLaunchMode launchMode, EmbeddedSelectionHolder selectionHolder,
        Provider<ManageLaunchSavedPaymentMethodSelector> manageLaunchSelector) {
      if (launchMode == EmbeddedLaunchMode.Manage) return manageLaunchSelector.get();
      return new FormSelector(selectionHolder);
    }
  }

  final class FormSelector implements ManageScreenSavedPaymentMethodSelector {
    public final EmbeddedSelectionHolder selectionHolder;

    FormSelector(EmbeddedSelectionHolder selectionHolder) {
      this.selectionHolder = selectionHolder;
    }
  }
}
