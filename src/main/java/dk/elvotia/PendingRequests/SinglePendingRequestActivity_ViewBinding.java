/*
 * Links SinglePendingRequestActivity's rootView and btnViewInMap fields to their views and routes
 * button taps to gotoMap. unbind clears those fields and detaches the listener. The button view is
 * kept in a field of its own so it can still be reached after the target reference is dropped.
 */
package dk.elvotia.PendingRequests;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class SinglePendingRequestActivity_ViewBinding implements Unbinder {
  private SinglePendingRequestActivity target;

  /**
   * Kept apart from target.btnViewInMap because unbind clears the target first and still needs
   * this view to remove the listener.
   */
  private View btnViewInMapView;

  public SinglePendingRequestActivity_ViewBinding(SinglePendingRequestActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SinglePendingRequestActivity_ViewBinding(final SinglePendingRequestActivity target,
      View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
    // A single lookup serves both the field and the click method; if the id is missing, it fails
    // with a message naming both.
    view = Utils.findRequiredView(source, R.id.btnViewInMap, "field 'btnViewInMap' and method 'gotoMap'");
    target.btnViewInMap = Utils.castView(view, R.id.btnViewInMap, "field 'btnViewInMap'", Button.class);
    btnViewInMapView = view;
    // DebouncingOnClickListener drops rapid repeat taps, so one burst of taps calls gotoMap once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.gotoMap();
      }
    });
  }

  @Override
  public void unbind() {
    SinglePendingRequestActivity target = this.target;
    // A second unbind call throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.btnViewInMap = null;

    // Removing the listener drops the anonymous class's reference to the activity, so the view no
    // longer keeps it alive.
    btnViewInMapView.setOnClickListener(null);
    btnViewInMapView = null;
  }
}
