package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AcountInformationActivity_ViewBinding implements Unbinder {
    private AcountInformationActivity target;

    public AcountInformationActivity_ViewBinding(AcountInformationActivity acountInformationActivity) {
        // Binds against the window's decor view, so R.id.rootView must exist in the activity's
        // content.
        this(acountInformationActivity, acountInformationActivity.getWindow().getDecorView());
    }

    public AcountInformationActivity_ViewBinding(AcountInformationActivity acountInformationActivity, View view) {
        this.target = acountInformationActivity;
        acountInformationActivity.rootView = Utils.findRequiredViewAsType(view, R.id.rootView, "field 'rootView'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        AcountInformationActivity acountInformationActivity = this.target;
        if (acountInformationActivity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // target is cleared first, so a second unbind throws IllegalStateException.
        this.target = null;
        acountInformationActivity.rootView = null;
    }
}
