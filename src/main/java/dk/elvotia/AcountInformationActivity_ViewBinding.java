/*
 * Sets rootView on AcountInformationActivity during ButterKnife binding and clears it in unbind.
 * If no source view is passed, the window's decor view is searched. The stored target is nulled on
 * unbind, which makes a repeated unbind throw IllegalStateException.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AcountInformationActivity_ViewBinding implements Unbinder {
    private AcountInformationActivity target;

    public AcountInformationActivity_ViewBinding(AcountInformationActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public AcountInformationActivity_ViewBinding(AcountInformationActivity target, View source) {
        this.target = target;
        // Throws when the layout lacks a LinearLayout with this id, naming the field in the
        // message.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        AcountInformationActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.rootView = null;
    }
}
