/*
 * Connects LoginActivity's annotated fields to views found under a source view, and sends clicks
 * on the reset-password button to the activity's resetPassword method. The one-argument
 * constructor uses the window's decor view as that source. unbind clears the fields and the
 * listener, and may be called only once.
 */
package dk.elvotia.Auth;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class LoginActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which marks the bindings as cleared.
     */
    private LoginActivity target;

    /**
     * Kept so that unbind can detach the click listener after the field on the target has been
     * nulled.
     */
    private View resetPasswordView;

    public LoginActivity_ViewBinding(LoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        target.etxtUsername = Utils.findRequiredViewAsType(source, R.id.etxtUsername, "field 'etxtUsername'", EditText.class);
        target.etxtPassword = Utils.findRequiredViewAsType(source, R.id.etxtPassword, "field 'etxtPassword'", EditText.class);
        View view;
        // Throws with this description if the layout has no view with this id, so a missing button
        // fails at bind time.
        view = Utils.findRequiredView(source, R.id.resetPassword, "field 'resetPassword' and method 'resetPassword'");
        target.resetPassword = Utils.castView(view, R.id.resetPassword, "field 'resetPassword'", Button.class);
        resetPasswordView = view;
        // The debouncing listener collapses rapid repeated taps into a single resetPassword call,
        // so a double tap does not open two dialogs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.resetPassword();
            }
        });
        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        LoginActivity target = this.target;
        // A second unbind fails fast instead of dereferencing a null target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etxtUsername = null;
        target.etxtPassword = null;
        target.resetPassword = null;
        target.rootView = null;

        resetPasswordView.setOnClickListener(null);
        resetPasswordView = null;
    }
}
