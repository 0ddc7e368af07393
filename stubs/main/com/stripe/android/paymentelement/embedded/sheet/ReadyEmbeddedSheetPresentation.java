/* Stand-in for Stripe's ReadyEmbeddedSheetPresentation (its SDK is not served): keeps what it is given. */
package com.stripe.android.paymentelement.embedded.sheet;

import androidx.activity.result.ActivityResultCaller;
import com.stripe.android.link.account.LinkAccountHolder;
import com.stripe.android.paymentelement.embedded.EmbeddedActivityArgs;
import com.stripe.android.paymentelement.embedded.EmbeddedSelectionHolder;
import com.stripe.android.paymentelement.embedded.manage.ManageScreenSavedPaymentMethodSelector;
import com.stripe.android.paymentsheet.CustomerStateHolder;
import com.stripe.android.paymentsheet.analytics.EventReporter;

public final class ReadyEmbeddedSheetPresentation {
  public final EmbeddedSheetActivity activity;
  public final EmbeddedActivityArgs args;
  public final ActivityResultCaller activityResultCaller;
  public final EventReporter eventReporter;
  public final CustomerStateHolder customerStateHolder;
  public final LinkAccountHolder linkAccountHolder;
  public final EmbeddedNavigator embeddedNavigator;
  public final EmbeddedSelectionHolder selectionHolder;
  public final SheetActivityRegistrar sheetActivityRegistrar;
  public final SheetActivityStateHolder sheetActivityStateHolder;
  public final ManageScreenSavedPaymentMethodSelector savedPaymentMethodSelector;

  public ReadyEmbeddedSheetPresentation(EmbeddedSheetActivity activity, EmbeddedActivityArgs args,
      ActivityResultCaller activityResultCaller, EventReporter eventReporter,
      CustomerStateHolder customerStateHolder, LinkAccountHolder linkAccountHolder,
      EmbeddedNavigator embeddedNavigator, EmbeddedSelectionHolder selectionHolder,
      SheetActivityRegistrar sheetActivityRegistrar,
      SheetActivityStateHolder sheetActivityStateHolder,
      ManageScreenSavedPaymentMethodSelector savedPaymentMethodSelector) {
    this.activity = activity;
    this.args = args;
    this.activityResultCaller = activityResultCaller;
    this.eventReporter = eventReporter;
    this.customerStateHolder = customerStateHolder;
    this.linkAccountHolder = linkAccountHolder;
    this.embeddedNavigator = embeddedNavigator;
    this.selectionHolder = selectionHolder;
    this.sheetActivityRegistrar = sheetActivityRegistrar;
    this.sheetActivityStateHolder = sheetActivityStateHolder;
    this.savedPaymentMethodSelector = savedPaymentMethodSelector;
  }
}
