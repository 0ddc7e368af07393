/*
 * Tests factories that build payment-sheet objects from providers. Each get() asks its providers
 * again, so a binding without a scope yields a new value for each build. The manage-screen
 * selector factory picks its result from the launch mode. Providers here are lambdas, or the
 * each() helper that hands out a fixed sequence, so assertSame shows exactly which supplied value
 * ended up in which field. A module method that returns null must make get() throw instead of
 * handing out null.
 */
package com.stripe.android;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.stripe.android.core.ApiConfiguration;
import com.stripe.android.link.account.LinkAccountHolder;
import com.stripe.android.lpmfoundations.paymentmethod.PaymentMethodMetadata;
import com.stripe.android.paymentelement.embedded.EmbeddedActivityArgs;
import com.stripe.android.paymentelement.embedded.EmbeddedActivityModule_Companion_ProvideManageScreenSavedPaymentMethodSelectorFactory;
import com.stripe.android.paymentelement.embedded.EmbeddedLaunchMode;
import com.stripe.android.paymentelement.embedded.EmbeddedSelectionHolder;
import com.stripe.android.paymentelement.embedded.manage.ManageLaunchSavedPaymentMethodSelector;
import com.stripe.android.paymentelement.embedded.manage.ManageLaunchSavedPaymentMethodSelector_Factory;
import com.stripe.android.paymentelement.embedded.manage.ManageScreenSavedPaymentMethodSelector;
import com.stripe.android.paymentelement.embedded.sheet.EmbeddedNavigator;
import com.stripe.android.paymentelement.embedded.sheet.EmbeddedSheetActivity;
import com.stripe.android.paymentelement.embedded.sheet.ReadyEmbeddedSheetPresentation;
import com.stripe.android.paymentelement.embedded.sheet.ReadyEmbeddedSheetPresentation_Factory;
import com.stripe.android.paymentelement.embedded.sheet.SheetActivityRegistrar;
import com.stripe.android.paymentelement.embedded.sheet.SheetActivityStateHolder;
import com.stripe.android.paymentelement.embedded.sheet.SheetTaxRegionUpdater;
import com.stripe.android.paymentsheet.CustomerStateHolder;
import com.stripe.android.paymentsheet.addresselement.analytics.AddressElementEventReporter;
import com.stripe.android.paymentsheet.addresselement.analytics.AddressLauncherEventReporter;
import com.stripe.android.paymentsheet.analytics.EventReporter;
import com.stripe.android.paymentsheet.injection.AddressElementViewModelModule;
import com.stripe.android.paymentsheet.injection.AddressElementViewModelModule_ProvideAddressElementEventReporter$paymentsheet_releaseFactory;
import com.stripe.android.paymentsheet.repositories.CheckoutSessionRepository;
import com.stripe.android.paymentsheet.repositories.CustomerRepository;
import com.stripe.android.paymentsheet.repositories.DefaultSavedPaymentMethodRepository;
import com.stripe.android.paymentsheet.repositories.DefaultSavedPaymentMethodRepository_Factory;
import com.stripe.android.paymentsheet.repositories.ElementsSessionClientParams;
import dagger.internal.Provider;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;

public class StripeFactoriesTest {
  /** A provider that gives the next value on each call, as an unscoped binding would. */
  @SafeVarargs
  private static <T> Provider<T> each(T... values) {
    // List.of rejects null values, so each() can never hand out null. pop takes values front first
    // and throws NoSuchElementException once they run out, so a provider built from two values
    // fails on a third call.
    Deque<T> queue = new ArrayDeque<>(java.util.List.of(values));
    return queue::pop;
  }

  @Test
  public void getResolvesTheProvidersOnEveryCallAndBuildsANewObject() {
    // Anonymous subclasses give distinct instances that assertSame can tell apart.
    CustomerRepository c1 = new CustomerRepository() {}, c2 = new CustomerRepository() {};
    Provider<ApiConfiguration.State> api = () -> new ApiConfiguration.State() {};
    DefaultSavedPaymentMethodRepository_Factory repositories = DefaultSavedPaymentMethodRepository_Factory.create(
        each(c1, c2), () -> new CheckoutSessionRepository() {}, () -> new ElementsSessionClientParams() {}, api);
    // Two gets on one factory take c1 and then c2, which proves the customer provider is asked
    // once per build, not once when the factory is made.
    DefaultSavedPaymentMethodRepository first = repositories.get(), second = repositories.get();
    assertSame(c1, first.customerRepository);
    assertSame(c2, second.customerRepository);
    // The repository's API configuration field holds the provider object itself, not a State that
    // the provider would give.
    assertSame(api, first.apiConfiguration);

    AddressLauncherEventReporter launcher = new AddressLauncherEventReporter() {};
    // The module method passes the launcher reporter through, so the very object supplied comes
    // back.
    assertSame(launcher, AddressElementViewModelModule_ProvideAddressElementEventReporter$paymentsheet_releaseFactory
        .create(new AddressElementViewModelModule(), () -> launcher).get());

    EmbeddedSelectionHolder holder = new EmbeddedSelectionHolder() {};
    ManageLaunchSavedPaymentMethodSelector_Factory launches = ManageLaunchSavedPaymentMethodSelector_Factory.create(
        () -> new SheetTaxRegionUpdater() {}, () -> new PaymentMethodMetadata() {}, () -> holder);
    ManageScreenSavedPaymentMethodSelector managed = EmbeddedActivityModule_Companion_ProvideManageScreenSavedPaymentMethodSelectorFactory
        .create(each(EmbeddedLaunchMode.Manage), () -> holder, launches).get();
    assertSame(holder, ((ManageLaunchSavedPaymentMethodSelector) managed).selectionHolder);
    ManageScreenSavedPaymentMethodSelector form = EmbeddedActivityModule_Companion_ProvideManageScreenSavedPaymentMethodSelectorFactory
        .create(each(EmbeddedLaunchMode.Form), () -> holder, () -> { throw new AssertionError("built for a form"); }).get();
    assertTrue(!(form instanceof ManageLaunchSavedPaymentMethodSelector));

    EmbeddedSheetActivity activity = new EmbeddedSheetActivity() {};
    EventReporter r1 = new EventReporter() {}, r2 = new EventReporter() {};
    // Only the event reporter provider is sequenced; two builds take r1 and then r2, while the
    // other providers give a new object or the shared holder.
    ReadyEmbeddedSheetPresentation_Factory sheets = ReadyEmbeddedSheetPresentation_Factory.create(each(r1, r2),
        () -> new CustomerStateHolder() {}, () -> new LinkAccountHolder() {}, () -> new EmbeddedNavigator() {},
        () -> holder, () -> new SheetActivityRegistrar() {}, () -> new SheetActivityStateHolder() {}, () -> managed);
    // The activity, the args and the null last argument go to get directly, not through providers,
    // and the activity lands unchanged in the built object.
    ReadyEmbeddedSheetPresentation one = sheets.get(activity, new EmbeddedActivityArgs() {}, null);
    ReadyEmbeddedSheetPresentation two = sheets.get(activity, new EmbeddedActivityArgs() {}, null);
    assertNotSame(one, two);
    assertSame(activity, one.activity);
    assertSame(r1, one.eventReporter);
    assertSame(r2, two.eventReporter);
    // The selector passed in is the one built above in Manage mode, so the object from one factory
    // feeds the next.
    assertSame(managed, two.savedPaymentMethodSelector);
  }

  @Test
  public void aModuleMethodThatGivesNullMakesGetThrow() {
    // The override returns null, standing for a module method that gives nothing.
    AddressElementViewModelModule broken = new AddressElementViewModelModule() {
      @Override
      public AddressElementEventReporter provideAddressElementEventReporter$paymentsheet_release(AddressLauncherEventReporter reporter) {
        return null;
      }
    };
    // The factory checks a provides method's result inside get() and reports null as
    // NullPointerException, so the null never reaches a caller.
    assertThrows(NullPointerException.class, () -> AddressElementViewModelModule_ProvideAddressElementEventReporter$paymentsheet_releaseFactory
        .create(broken, () -> new AddressLauncherEventReporter() {}).get());
  }
}
