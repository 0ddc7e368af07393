/*
 * Creates ManageLaunchSavedPaymentMethodSelector instances for Dagger from three providers: a tax
 * region updater, the payment method metadata and the selection holder. get() resolves all three
 * on every call and passes them to newInstance, which holds the only constructor call. The factory
 * itself is built only through create(), because its constructor is private.
 */
package com.stripe.android.paymentelement.embedded.manage;

import com.stripe.android.lpmfoundations.paymentmethod.PaymentMethodMetadata;
import com.stripe.android.paymentelement.embedded.EmbeddedSelectionHolder;
import com.stripe.android.paymentelement.embedded.sheet.SheetTaxRegionUpdater;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ManageLaunchSavedPaymentMethodSelector_Factory implements Factory<ManageLaunchSavedPaymentMethodSelector> {
  private final Provider<SheetTaxRegionUpdater> taxRegionUpdaterProvider;

  private final Provider<PaymentMethodMetadata> paymentMethodMetadataProvider;

  private final Provider<EmbeddedSelectionHolder> selectionHolderProvider;

  private ManageLaunchSavedPaymentMethodSelector_Factory(
      Provider<SheetTaxRegionUpdater> taxRegionUpdaterProvider,
      Provider<PaymentMethodMetadata> paymentMethodMetadataProvider,
      Provider<EmbeddedSelectionHolder> selectionHolderProvider) {
    this.taxRegionUpdaterProvider = taxRegionUpdaterProvider;
    this.paymentMethodMetadataProvider = paymentMethodMetadataProvider;
    this.selectionHolderProvider = selectionHolderProvider;
  }

  @Override
  public ManageLaunchSavedPaymentMethodSelector get() {
    // Each call pulls fresh values from the three providers. Whether two selectors share the same
    // updater, metadata or holder depends on how those providers are scoped, not on this factory.
    return newInstance(taxRegionUpdaterProvider.get(), paymentMethodMetadataProvider.get(), selectionHolderProvider.get());
  }

  public static ManageLaunchSavedPaymentMethodSelector_Factory create(
      Provider<SheetTaxRegionUpdater> taxRegionUpdaterProvider,
      Provider<PaymentMethodMetadata> paymentMethodMetadataProvider,
      Provider<EmbeddedSelectionHolder> selectionHolderProvider) {
    return new ManageLaunchSavedPaymentMethodSelector_Factory(taxRegionUpdaterProvider, paymentMethodMetadataProvider, selectionHolderProvider);
  }

  /**
   * The parameter order here must match the selector's constructor, because the values are
   * forwarded positionally.
   */
  public static ManageLaunchSavedPaymentMethodSelector newInstance(
      SheetTaxRegionUpdater taxRegionUpdater, PaymentMethodMetadata paymentMethodMetadata,
      EmbeddedSelectionHolder selectionHolder) {
    return new ManageLaunchSavedPaymentMethodSelector(taxRegionUpdater, paymentMethodMetadata, selectionHolder);
  }
}
