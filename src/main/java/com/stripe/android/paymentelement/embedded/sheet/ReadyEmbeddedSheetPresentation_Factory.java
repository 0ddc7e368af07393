/*
 * Assembles a ReadyEmbeddedSheetPresentation from two sources. Three values come from the caller
 * at runtime: the sheet activity, its launch args and an ActivityResultCaller. Eight dependencies
 * come from Dagger providers. The class does not implement Factory because get() needs those
 * runtime arguments. A caller first obtains the factory through create() and calls get() only once
 * it has an activity and result caller. newInstance holds the single constructor call, so its
 * argument order is what ties both paths to the presentation's constructor.
 */
package com.stripe.android.paymentelement.embedded.sheet;

import androidx.activity.result.ActivityResultCaller;

import com.stripe.android.link.account.LinkAccountHolder;
import com.stripe.android.paymentelement.embedded.EmbeddedActivityArgs;
import com.stripe.android.paymentelement.embedded.EmbeddedSelectionHolder;
import com.stripe.android.paymentelement.embedded.manage.ManageScreenSavedPaymentMethodSelector;
import com.stripe.android.paymentsheet.CustomerStateHolder;
import com.stripe.android.paymentsheet.analytics.EventReporter;

import dagger.internal.Provider;

public final class ReadyEmbeddedSheetPresentation_Factory {
  private final Provider<EventReporter> eventReporterProvider;

  private final Provider<CustomerStateHolder> customerStateHolderProvider;

  private final Provider<LinkAccountHolder> linkAccountHolderProvider;

  private final Provider<EmbeddedNavigator> embeddedNavigatorProvider;

  private final Provider<EmbeddedSelectionHolder> selectionHolderProvider;

  private final Provider<SheetActivityRegistrar> sheetActivityRegistrarProvider;

  private final Provider<SheetActivityStateHolder> sheetActivityStateHolderProvider;

  private final Provider<ManageScreenSavedPaymentMethodSelector> savedPaymentMethodSelectorProvider;

  private ReadyEmbeddedSheetPresentation_Factory(Provider<EventReporter> eventReporterProvider,
      Provider<CustomerStateHolder> customerStateHolderProvider,
      Provider<LinkAccountHolder> linkAccountHolderProvider,
      Provider<EmbeddedNavigator> embeddedNavigatorProvider,
      Provider<EmbeddedSelectionHolder> selectionHolderProvider,
      Provider<SheetActivityRegistrar> sheetActivityRegistrarProvider,
      Provider<SheetActivityStateHolder> sheetActivityStateHolderProvider,
      Provider<ManageScreenSavedPaymentMethodSelector> savedPaymentMethodSelectorProvider) {
    this.eventReporterProvider = eventReporterProvider;
    this.customerStateHolderProvider = customerStateHolderProvider;
    this.linkAccountHolderProvider = linkAccountHolderProvider;
    this.embeddedNavigatorProvider = embeddedNavigatorProvider;
    this.selectionHolderProvider = selectionHolderProvider;
    this.sheetActivityRegistrarProvider = sheetActivityRegistrarProvider;
    this.sheetActivityStateHolderProvider = sheetActivityStateHolderProvider;
    this.savedPaymentMethodSelectorProvider = savedPaymentMethodSelectorProvider;
  }

  /**
   * The activity, the args and the result caller pass through unchanged as the first three
   * constructor arguments. The eight provider values are resolved only when get() runs, in field
   * order. Each call therefore builds a presentation from whatever the providers supply at that
   * moment.
   */
  public ReadyEmbeddedSheetPresentation get(EmbeddedSheetActivity activity,
      EmbeddedActivityArgs args, ActivityResultCaller activityResultCaller) {
    return newInstance(activity, args, activityResultCaller, eventReporterProvider.get(), customerStateHolderProvider.get(), linkAccountHolderProvider.get(), embeddedNavigatorProvider.get(), selectionHolderProvider.get(), sheetActivityRegistrarProvider.get(), sheetActivityStateHolderProvider.get(), savedPaymentMethodSelectorProvider.get());
  }

  /**
   * This is the only way to build the factory, since the constructor is private. It stores the
   * eight providers without resolving any of them, so creating the factory triggers no dependency
   * construction.
   */
  public static ReadyEmbeddedSheetPresentation_Factory create(
      Provider<EventReporter> eventReporterProvider,
      Provider<CustomerStateHolder> customerStateHolderProvider,
      Provider<LinkAccountHolder> linkAccountHolderProvider,
      Provider<EmbeddedNavigator> embeddedNavigatorProvider,
      Provider<EmbeddedSelectionHolder> selectionHolderProvider,
      Provider<SheetActivityRegistrar> sheetActivityRegistrarProvider,
      Provider<SheetActivityStateHolder> sheetActivityStateHolderProvider,
      Provider<ManageScreenSavedPaymentMethodSelector> savedPaymentMethodSelectorProvider) {
    return new ReadyEmbeddedSheetPresentation_Factory(eventReporterProvider, customerStateHolderProvider, linkAccountHolderProvider, embeddedNavigatorProvider, selectionHolderProvider, sheetActivityRegistrarProvider, sheetActivityStateHolderProvider, savedPaymentMethodSelectorProvider);
  }

  /**
   * This method can be called directly with already-resolved objects, bypassing every provider.
   * Its eleven parameters mirror get(): the three runtime values first, then the eight
   * dependencies in the order the fields are declared.
   */
  public static ReadyEmbeddedSheetPresentation newInstance(EmbeddedSheetActivity activity,
      EmbeddedActivityArgs args, ActivityResultCaller activityResultCaller,
      EventReporter eventReporter, CustomerStateHolder customerStateHolder,
      LinkAccountHolder linkAccountHolder, EmbeddedNavigator embeddedNavigator,
      EmbeddedSelectionHolder selectionHolder, SheetActivityRegistrar sheetActivityRegistrar,
      SheetActivityStateHolder sheetActivityStateHolder,
      ManageScreenSavedPaymentMethodSelector savedPaymentMethodSelector) {
    // Arguments are forwarded positionally. If the constructor's parameter order changes, this
    // call and the parameter list above must change with it, or values of matching types could be
    // swapped silently.
    return new ReadyEmbeddedSheetPresentation(activity, args, activityResultCaller, eventReporter, customerStateHolder, linkAccountHolder, embeddedNavigator, selectionHolder, sheetActivityRegistrar, sheetActivityStateHolder, savedPaymentMethodSelector);
  }
}
