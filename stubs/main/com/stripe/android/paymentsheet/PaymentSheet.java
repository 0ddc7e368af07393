/*
 * Stand-in for Stripe's payment sheet (its SDK and payment UI are not served): it takes no
 * payment, so every presentation ends as canceled and the order stays unpaid.
 */
package com.stripe.android.paymentsheet;

public class PaymentSheet {
  /** Shows the payment for a payment intent's client secret; done runs when the sheet closes. */
  public void present(String clientSecret, Runnable done) {
    done.run();
  }
}
