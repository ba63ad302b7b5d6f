// Stand-in for androidx.viewbinding's ViewBinding, which no served registry has: the member the
// generated bindings override.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
