/*
 * Dagger factory that builds DefaultSavedPaymentMethodRepository from four providers. Three of
 * them are resolved to concrete objects on every get() call, while the ApiConfiguration.State
 * provider is passed through unresolved, so the repository decides when to read that
 * configuration. create() only stores the providers, and newInstance() is the single place that
 * calls the repository constructor, used both by get() and by generated components.
 */
package com.stripe.android.paymentsheet.repositories;

import com.stripe.android.core.ApiConfiguration;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DefaultSavedPaymentMethodRepository_Factory implements Factory<DefaultSavedPaymentMethodRepository> {
  private final Provider<CustomerRepository> customerRepositoryProvider;

  private final Provider<CheckoutSessionRepository> checkoutSessionRepositoryProvider;

  private final Provider<ElementsSessionClientParams> elementsSessionClientParamsProvider;

  /**
   * Held but never resolved in this class; it is forwarded as the provider itself rather than as a
   * State value.
   */
  private final Provider<ApiConfiguration.State> apiConfigurationProvider;

  private DefaultSavedPaymentMethodRepository_Factory(
      Provider<CustomerRepository> customerRepositoryProvider,
      Provider<CheckoutSessionRepository> checkoutSessionRepositoryProvider,
      Provider<ElementsSessionClientParams> elementsSessionClientParamsProvider,
      Provider<ApiConfiguration.State> apiConfigurationProvider) {
    this.customerRepositoryProvider = customerRepositoryProvider;
    this.checkoutSessionRepositoryProvider = checkoutSessionRepositoryProvider;
    this.elementsSessionClientParamsProvider = elementsSessionClientParamsProvider;
    this.apiConfigurationProvider = apiConfigurationProvider;
  }

  @Override
  public DefaultSavedPaymentMethodRepository get() {
    // Each call creates a new repository and re-resolves the first three providers, so scoping of
    // those bindings alone decides whether instances are shared; the fourth argument is the
    // provider object, which the compiler accepts where a javax.inject.Provider is expected.
    return newInstance(customerRepositoryProvider.get(), checkoutSessionRepositoryProvider.get(), elementsSessionClientParamsProvider.get(), apiConfigurationProvider);
  }

  /**
   * Stores the providers without calling any of them, so building the factory never triggers
   * dependency construction.
   */
  public static DefaultSavedPaymentMethodRepository_Factory create(
      Provider<CustomerRepository> customerRepositoryProvider,
      Provider<CheckoutSessionRepository> checkoutSessionRepositoryProvider,
      Provider<ElementsSessionClientParams> elementsSessionClientParamsProvider,
      Provider<ApiConfiguration.State> apiConfigurationProvider) {
    return new DefaultSavedPaymentMethodRepository_Factory(customerRepositoryProvider, checkoutSessionRepositoryProvider, elementsSessionClientParamsProvider, apiConfigurationProvider);
  }

  /**
   * Takes already-resolved dependencies except for apiConfiguration, which must remain a provider
   * to match the repository constructor.
   */
  public static DefaultSavedPaymentMethodRepository newInstance(
      CustomerRepository customerRepository, CheckoutSessionRepository checkoutSessionRepository,
      ElementsSessionClientParams elementsSessionClientParams,
      javax.inject.Provider<ApiConfiguration.State> apiConfiguration) {
    return new DefaultSavedPaymentMethodRepository(customerRepository, checkoutSessionRepository, elementsSessionClientParams, apiConfiguration);
  }
}
