/* Stand-in for Stripe's ManageLaunchSavedPaymentMethodSelector (its SDK is not served): keeps what it is given. */
package com.stripe.android.paymentelement.embedded.manage;

import com.stripe.android.lpmfoundations.paymentmethod.PaymentMethodMetadata;
import com.stripe.android.paymentelement.embedded.EmbeddedSelectionHolder;
import com.stripe.android.paymentelement.embedded.sheet.SheetTaxRegionUpdater;

public final class ManageLaunchSavedPaymentMethodSelector implements ManageScreenSavedPaymentMethodSelector {
  public final SheetTaxRegionUpdater taxRegionUpdater;
  public final PaymentMethodMetadata paymentMethodMetadata;
  public final EmbeddedSelectionHolder selectionHolder;

  public ManageLaunchSavedPaymentMethodSelector(SheetTaxRegionUpdater taxRegionUpdater,
      PaymentMethodMetadata paymentMethodMetadata, EmbeddedSelectionHolder selectionHolder) {
    this.taxRegionUpdater = taxRegionUpdater;
    this.paymentMethodMetadata = paymentMethodMetadata;
    this.selectionHolder = selectionHolder;
  }
}
