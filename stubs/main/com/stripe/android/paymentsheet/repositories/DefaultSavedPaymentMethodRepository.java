/* Stand-in for Stripe's DefaultSavedPaymentMethodRepository (its SDK is not served): keeps what it is given. */
package com.stripe.android.paymentsheet.repositories;

import com.stripe.android.core.ApiConfiguration;
import javax.inject.Provider;

public final class DefaultSavedPaymentMethodRepository {
  public final CustomerRepository customerRepository;
  public final CheckoutSessionRepository checkoutSessionRepository;
  public final ElementsSessionClientParams elementsSessionClientParams;
  public final Provider<ApiConfiguration.State> apiConfiguration;

  public DefaultSavedPaymentMethodRepository(CustomerRepository customerRepository,
      CheckoutSessionRepository checkoutSessionRepository,
      ElementsSessionClientParams elementsSessionClientParams,
      Provider<ApiConfiguration.State> apiConfiguration) {
    this.customerRepository = customerRepository;
    this.checkoutSessionRepository = checkoutSessionRepository;
    this.elementsSessionClientParams = elementsSessionClientParams;
    this.apiConfiguration = apiConfiguration;
  }
}
