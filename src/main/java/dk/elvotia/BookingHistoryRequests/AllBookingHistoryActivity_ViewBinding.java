/*
 * Binds the rootView LinearLayout of AllBookingHistoryActivity from a view hierarchy and sets it
 * back to null on unbind.
 */
package dk.elvotia.BookingHistoryRequests;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class AllBookingHistoryActivity_ViewBinding implements Unbinder {
    private AllBookingHistoryActivity target;

    public AllBookingHistoryActivity_ViewBinding(AllBookingHistoryActivity target) {
        // With no explicit source view, the activity window's decor view is searched.
        this(target, target.getWindow().getDecorView());
    }

    public AllBookingHistoryActivity_ViewBinding(AllBookingHistoryActivity target, View source) {
        this.target = target;

        target.rootView= Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        AllBookingHistoryActivity target = this.target;
        // A second unbind throws, because the first one sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rootView = null;

    }
}
