/*
 * ButterKnife binding for AllBookingsActivity. It finds rootView and toolbartitle in the given
 * view and assigns them to the activity. unbind sets them back to null.
 */
package dk.elvotia.AllBookingsRequests;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class AllBookingsActivity_ViewBinding implements Unbinder {
    private AllBookingsActivity target;

    public AllBookingsActivity_ViewBinding(AllBookingsActivity target) {
        // With no view given, lookups use the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    public AllBookingsActivity_ViewBinding(AllBookingsActivity target, View source) {
        this.target = target;

        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
        target.toolbartitle = Utils.findRequiredViewAsType(source, R.id.toolbartitle, "field 'toolbartitle'", TextView.class);
    }

    @Override
    public void unbind() {
        AllBookingsActivity target = this.target;
        // A second unbind call throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rootView = null;
        target.toolbartitle = null;
    }
}
