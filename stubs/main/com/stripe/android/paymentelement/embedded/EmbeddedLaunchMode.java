/* Stand-in for Stripe's EmbeddedLaunchMode (its SDK is not served): the sheet opens on a form or on managing saved methods. */
package com.stripe.android.paymentelement.embedded;

public enum EmbeddedLaunchMode {
  Form,
  Manage
}
