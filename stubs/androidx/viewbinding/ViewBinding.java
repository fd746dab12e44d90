// Stand-in for androidx.viewbinding.ViewBinding (the view binding runtime of the Android build
// tools), which no registry here serves: the one member that FragmentWebBinding implements.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
