// Stand-in for androidx.viewbinding (not served by the registries here): the binding interface that
// com.seldetia.ar.databinding.ActivityPikdArBinding implements.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
