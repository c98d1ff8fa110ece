/*
 * Binds an activity's root layout and map button to its fields, and routes debounced clicks on
 * that button to the activity's gotoMap. The one-argument constructor searches the window's decor
 * view for both ids, and unbind clears the fields and the listener again.
 */
package dk.elvotia.Searches;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class SingleSearchDriveActivity_ViewBinding implements Unbinder {
  private SingleSearchDriveActivity target;
  private View btnViewInMapView;

  public SingleSearchDriveActivity_ViewBinding(SingleSearchDriveActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SingleSearchDriveActivity_ViewBinding(SingleSearchDriveActivity target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
    View view = Utils.findRequiredView(source, R.id.btnViewInMap, "field 'btnViewInMap' and method 'gotoMap'");
    target.btnViewInMap = Utils.castView(view, R.id.btnViewInMap, "field 'btnViewInMap'", Button.class);
    // The button view is kept here as well as in the target, because unbind nulls the target's
    // field before it removes the click listener.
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
    SingleSearchDriveActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.btnViewInMap = null;

    btnViewInMapView.setOnClickListener(null);
    btnViewInMapView = null;
  }
}
