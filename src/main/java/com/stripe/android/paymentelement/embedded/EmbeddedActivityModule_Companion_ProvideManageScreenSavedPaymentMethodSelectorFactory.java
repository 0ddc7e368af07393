/*
 * Builds the ManageScreenSavedPaymentMethodSelector for Dagger by delegating to the companion
 * provider method of EmbeddedActivityModule. get() resolves the launch mode and the selection
 * holder right away. It hands over the ManageLaunchSavedPaymentMethodSelector provider itself, so
 * the module method decides whether and when that selector is created. The constructor is private,
 * so instances come only from create().
 */
package com.stripe.android.paymentelement.embedded;

import com.stripe.android.paymentelement.embedded.manage.ManageLaunchSavedPaymentMethodSelector;
import com.stripe.android.paymentelement.embedded.manage.ManageScreenSavedPaymentMethodSelector;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class EmbeddedActivityModule_Companion_ProvideManageScreenSavedPaymentMethodSelectorFactory implements Factory<ManageScreenSavedPaymentMethodSelector> {
  private final Provider<EmbeddedLaunchMode> launchModeProvider;

  private final Provider<EmbeddedSelectionHolder> selectionHolderProvider;

  private final Provider<ManageLaunchSavedPaymentMethodSelector> manageLaunchSelectorProvider;

  private EmbeddedActivityModule_Companion_ProvideManageScreenSavedPaymentMethodSelectorFactory(
      Provider<EmbeddedLaunchMode> launchModeProvider,
      Provider<EmbeddedSelectionHolder> selectionHolderProvider,
      Provider<ManageLaunchSavedPaymentMethodSelector> manageLaunchSelectorProvider) {
    this.launchModeProvider = launchModeProvider;
    this.selectionHolderProvider = selectionHolderProvider;
    this.manageLaunchSelectorProvider = manageLaunchSelectorProvider;
  }

  @Override
  public ManageScreenSavedPaymentMethodSelector get() {
    // The third argument is the provider, not its value. Calling get() on it here would construct
    // a launch selector every time this factory runs, whatever the module method does with it.
    return provideManageScreenSavedPaymentMethodSelector(launchModeProvider.get(), selectionHolderProvider.get(), manageLaunchSelectorProvider);
  }

  public static EmbeddedActivityModule_Companion_ProvideManageScreenSavedPaymentMethodSelectorFactory create(
      Provider<EmbeddedLaunchMode> launchModeProvider,
      Provider<EmbeddedSelectionHolder> selectionHolderProvider,
      Provider<ManageLaunchSavedPaymentMethodSelector> manageLaunchSelectorProvider) {
    return new EmbeddedActivityModule_Companion_ProvideManageScreenSavedPaymentMethodSelectorFactory(launchModeProvider, selectionHolderProvider, manageLaunchSelectorProvider);
  }

  /**
   * This parameter takes a javax.inject.Provider, and the dagger.internal.Provider stored in the
   * field satisfies it, so get() can pass its field straight through.
   */
  public static ManageScreenSavedPaymentMethodSelector provideManageScreenSavedPaymentMethodSelector(
      EmbeddedLaunchMode launchMode, EmbeddedSelectionHolder selectionHolder,
      javax.inject.Provider<ManageLaunchSavedPaymentMethodSelector> manageLaunchSelector) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // no caller ever receives a null selector from this factory.
    return Preconditions.checkNotNullFromProvides(EmbeddedActivityModule.Companion.provideManageScreenSavedPaymentMethodSelector(launchMode, selectionHolder, manageLaunchSelector));
  }
}
