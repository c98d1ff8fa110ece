/*
 * Connects the activity's rootView and btnViewInMap fields to their views and sends btnViewInMap
 * clicks to gotoMap. unbind later clears those fields and the click listener, and it may run only
 * once.
 */
package dk.elvotia.AllBookingsRequests;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class SingleBookingRequestActivity_ViewBinding implements Unbinder {
  private SingleBookingRequestActivity target;

  private View btnViewInMapView;

  @UiThread
  public SingleBookingRequestActivity_ViewBinding(SingleBookingRequestActivity target) {
    // With only an activity given, views are looked up from its window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SingleBookingRequestActivity_ViewBinding(final SingleBookingRequestActivity target,
      View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
    // A missing id throws at once, with a message naming the field and the method that depend on
    // it.
    view = Utils.findRequiredView(source, R.id.btnViewInMap, "field 'btnViewInMap' and method 'gotoMap'");
    target.btnViewInMap = Utils.castView(view, R.id.btnViewInMap, "field 'btnViewInMap'", Button.class);
    // The view is kept so that unbind can remove its listener.
    btnViewInMapView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // double tap opens the map once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.gotoMap();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SingleBookingRequestActivity target = this.target;
    // A second unbind throws, because the target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.btnViewInMap = null;

    // Removing the listener drops the view's reference to the activity.
    btnViewInMapView.setOnClickListener(null);
    btnViewInMapView = null;
  }
}
