package xyz.fennevio.host.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import xyz.fennevio.host.R;

/**
 * ViewBinding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull private final ScrollView rootView;
    @NonNull public final TextView accessibilityStatus;
    @NonNull public final Button btnAccessibility;
    @NonNull public final Button btnRegister;
    @NonNull public final Button btnStart;
    @NonNull public final Button btnStop;
    @NonNull public final TextView status;

    /**
     * Private so that instances only come from bind, which has already checked that every required
     * view is present.
     */
    private ActivityMainBinding(
        @NonNull ScrollView rootView,
        @NonNull TextView accessibilityStatus,
        @NonNull Button btnAccessibility,
        @NonNull Button btnRegister,
        @NonNull Button btnStart,
        @NonNull Button btnStop,
        @NonNull TextView status) {
        this.rootView = rootView;
        this.accessibilityStatus = accessibilityStatus;
        this.btnAccessibility = btnAccessibility;
        this.btnRegister = btnRegister;
        this.btnStart = btnStart;
        this.btnStop = btnStop;
        this.status = status;
    }

    @Override @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout_* attributes on the root of activity_main are not applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflated unattached, so parent only supplies layout params. If attachToParent is
        // true, parent must not be null, because addView is then called on it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id tracks the view currently being looked up, for the error message
        int id = R.id.accessibilityStatus;
        // Views are looked up among rootView's descendants in a fixed order. A view found under
        // the right id but of another type throws ClassCastException instead of being reported
        // missing.
        TextView accessibilityStatus = ViewBindings.findChildViewById(rootView, id);
        if (accessibilityStatus != null) {
            id = R.id.btnAccessibility;
            Button btnAccessibility = ViewBindings.findChildViewById(rootView, id);
            if (btnAccessibility != null) {
                id = R.id.btnRegister;
                Button btnRegister = ViewBindings.findChildViewById(rootView, id);
                if (btnRegister != null) {
                    id = R.id.btnStart;
                    Button btnStart = ViewBindings.findChildViewById(rootView, id);
                    if (btnStart != null) {
                        id = R.id.btnStop;
                        Button btnStop = ViewBindings.findChildViewById(rootView, id);
                        if (btnStop != null) {
                            id = R.id.status;
                            TextView status = ViewBindings.findChildViewById(rootView, id);
                            if (status != null) {
                                // The layout root itself must be a ScrollView, or this cast
                                // throws.
                                return new ActivityMainBinding(
                                    (ScrollView) rootView,
                                    accessibilityStatus, btnAccessibility, btnRegister, btnStart, btnStop, status);
                            }
                        }
                    }
                }
            }
        }
        // Reached when any lookup returns null. id then names the first missing view, since the
        // later lookups never ran.
        throw new NullPointerException("Missing required view with ID: ".concat(
            rootView.getResources().getResourceName(id)));
    }
}
