/* Stand-in for Stripe's ApiConfiguration (its SDK is not served): only what the factories use. */
package com.stripe.android.core;

public interface ApiConfiguration {
  interface State {
  }
}
