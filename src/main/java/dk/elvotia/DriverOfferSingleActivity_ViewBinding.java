/*
 * Wires the activity's rootView and btnViewInMap fields to views found under a given source view,
 * and routes map-button clicks to gotoMap through a debouncing listener. unbind nulls those fields
 * and detaches the listener.
 */
package dk.elvotia;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DriverOfferSingleActivity_ViewBinding implements Unbinder {
    private DriverOfferSingleActivity target;

    private View btnViewInMapView;

    public DriverOfferSingleActivity_ViewBinding(DriverOfferSingleActivity target) {
        // With no source view, the window's decor view is used, so the lookups cover the whole
        // activity layout.
        this(target, target.getWindow().getDecorView());
    }

    public DriverOfferSingleActivity_ViewBinding(final DriverOfferSingleActivity target, View source) {
        this.target = target;

        View view;
        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.btnViewInMap, "field 'btnViewInMap' and method 'gotoMap'");
        target.btnViewInMap = Utils.castView(view, R.id.btnViewInMap, "field 'btnViewInMap'", Button.class);
        btnViewInMapView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.gotoMap();
            }
        });
    }

    @Override
    public void unbind() {
        DriverOfferSingleActivity target = this.target;
        // Unbinding twice throws, because the first call clears the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rootView = null;
        target.btnViewInMap = null;

        btnViewInMapView.setOnClickListener(null);
        btnViewInMapView = null;
    }
}
