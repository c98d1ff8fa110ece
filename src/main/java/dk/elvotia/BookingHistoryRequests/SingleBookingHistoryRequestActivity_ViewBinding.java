/*
 * Connects an activity to its layout with Butter Knife: the root layout and map button are looked
 * up and stored in the activity's fields, and taps on the button are debounced and passed to
 * gotoMap. unbind reverses all of this and may be called only once.
 */
package dk.elvotia.BookingHistoryRequests;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class SingleBookingHistoryRequestActivity_ViewBinding implements Unbinder {
  private SingleBookingHistoryRequestActivity target;

  /**
   * Kept so unbind can still detach the click listener after the activity's own field has been
   * cleared.
   */
  private View btnViewInMapView;

  public SingleBookingHistoryRequestActivity_ViewBinding(SingleBookingHistoryRequestActivity target) {
    // Uses the window's decor view as the root for the view lookups.
    this(target, target.getWindow().getDecorView());
  }

  public SingleBookingHistoryRequestActivity_ViewBinding(final SingleBookingHistoryRequestActivity target, View source) {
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
    SingleBookingHistoryRequestActivity target = this.target;
    // A second call fails here because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.btnViewInMap = null;

    // Removing the listener drops the anonymous listener's reference to the activity.
    btnViewInMapView.setOnClickListener(null);
    btnViewInMapView = null;
  }
}
