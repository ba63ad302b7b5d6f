package xyz.fennevio.host.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import xyz.fennevio.host.R;

/**
 * ViewBinding for activity_registration.xml.
 */
public final class ActivityRegistrationBinding implements ViewBinding {
    @NonNull private final ScrollView rootView;
    /**
     * Every field is non-null once constructed, because bind throws before building an instance if
     * any view is absent.
     */
    @NonNull public final Button btnSubmit;
    @NonNull public final EditText deviceName;
    @NonNull public final EditText email;
    @NonNull public final TextView message;
    @NonNull public final TextView otpauth;
    @NonNull public final EditText password;
    @NonNull public final ProgressBar progress;
    @NonNull public final ImageView qr;
    @NonNull public final TextView qrCaption;
    @NonNull public final EditText totp;

    /**
     * Private, so bind is the only way to create a binding.
     */
    private ActivityRegistrationBinding(
        @NonNull ScrollView rootView,
        @NonNull Button btnSubmit,
        @NonNull EditText deviceName,
        @NonNull EditText email,
        @NonNull TextView message,
        @NonNull TextView otpauth,
        @NonNull EditText password,
        @NonNull ProgressBar progress,
        @NonNull ImageView qr,
        @NonNull TextView qrCaption,
        @NonNull EditText totp) {
        this.rootView = rootView;
        this.btnSubmit = btnSubmit;
        this.deviceName = deviceName;
        this.email = email;
        this.message = message;
        this.otpauth = otpauth;
        this.password = password;
        this.progress = progress;
        this.qr = qr;
        this.qrCaption = qrCaption;
        this.totp = totp;
    }

    @Override @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityRegistrationBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout_* attributes on the root of activity_registration are
        // dropped.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRegistrationBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed only for layout params, and attachment is done separately by addView. A
        // true attachToParent therefore needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_registration, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRegistrationBinding bind(@NonNull View rootView) {
        // id tracks the view currently being looked up, for the error message
        int id = R.id.btnSubmit;
        // Lookups search rootView's descendants in the order below. If a view exists under the id
        // but has a different type, the assignment throws ClassCastException rather than the
        // missing-view error.
        Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
        if (btnSubmit != null) {
            id = R.id.deviceName;
            EditText deviceName = ViewBindings.findChildViewById(rootView, id);
            if (deviceName != null) {
                id = R.id.email;
                EditText email = ViewBindings.findChildViewById(rootView, id);
                if (email != null) {
                    id = R.id.message;
                    TextView message = ViewBindings.findChildViewById(rootView, id);
                    if (message != null) {
                        id = R.id.otpauth;
                        TextView otpauth = ViewBindings.findChildViewById(rootView, id);
                        if (otpauth != null) {
                            id = R.id.password;
                            EditText password = ViewBindings.findChildViewById(rootView, id);
                            if (password != null) {
                                id = R.id.progress;
                                ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
                                if (progress != null) {
                                    id = R.id.qr;
                                    ImageView qr = ViewBindings.findChildViewById(rootView, id);
                                    if (qr != null) {
                                        id = R.id.qrCaption;
                                        TextView qrCaption = ViewBindings.findChildViewById(rootView, id);
                                        if (qrCaption != null) {
                                            id = R.id.totp;
                                            EditText totp = ViewBindings.findChildViewById(rootView, id);
                                            if (totp != null) {
                                                // The root must be a ScrollView, or this cast
                                                // throws.
                                                return new ActivityRegistrationBinding(
                                                    (ScrollView) rootView,
                                                    btnSubmit, deviceName, email, message, otpauth, password, progress, qr,
                                                    qrCaption, totp);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id holds the first view found missing. For example, if both email and totp are absent,
        // the message names email only, because the totp lookup never ran.
        throw new NullPointerException("Missing required view with ID: ".concat(
            rootView.getResources().getResourceName(id)));
    }
}
