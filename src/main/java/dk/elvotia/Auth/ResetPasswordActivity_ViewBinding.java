/*
 * Connects ResetPasswordActivity's annotated fields to views found under a source view, and sends
 * clicks on the reset button to the activity's resetPassword method. The one-argument constructor
 * uses the window's decor view as that source. unbind clears every field and the listener, and may
 * be called only once.
 */
package dk.elvotia.Auth;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class ResetPasswordActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which marks the bindings as cleared.
     */
    private ResetPasswordActivity target;

    /**
     * The reset button has no field on the activity, only a click method, so this reference is the
     * only way unbind can reach it to remove the listener.
     */
    private View btnResetPasswordView;

    public ResetPasswordActivity_ViewBinding(ResetPasswordActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ResetPasswordActivity_ViewBinding(final ResetPasswordActivity target, View source) {
        this.target = target;

        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.etxtPassword = Utils.findRequiredViewAsType(source, R.id.etxtPassword, "field 'etxtPassword'", EditText.class);
        target.etxtCPassword = Utils.findRequiredViewAsType(source, R.id.etxtCPassword, "field 'etxtCPassword'", EditText.class);
        View view;
        // Throws with this description if the layout has no view with this id, so a missing button
        // fails at bind time rather than on click.
        view = Utils.findRequiredView(source, R.id.btnResetPassword, "method 'resetPassword'");
        btnResetPasswordView = view;
        // The debouncing listener collapses rapid repeated taps into one resetPassword call, which
        // avoids sending duplicate updatePassword requests.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.resetPassword();
            }
        });
    }

    @Override
    public void unbind() {
        ResetPasswordActivity target = this.target;
        // A second unbind fails fast instead of dereferencing a null target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rootView = null;
        target.toolbar = null;
        target.etxtPassword = null;
        target.etxtCPassword = null;

        btnResetPasswordView.setOnClickListener(null);
        btnResetPasswordView = null;
    }
}
