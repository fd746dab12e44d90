// Stand-in for com.unity.ci.s, outside code that no registry here serves and whose work is not
// known from its one caller: WebActivity.onCreate calls s.r(activity) before super.onCreate.
// It does nothing, so that the activity starts.
package com.unity.ci;

import android.app.Activity;

public class s {
  public static void r(Activity activity) {
  }
}
