/*
 * Connects SingleAwaitingRequestActivity's rootView and btnViewInMap fields to the views in the
 * given layout. It routes the map button's clicks to gotoMap and undoes both in unbind.
 */
package dk.elvotia.Awaiting;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class SingleAwaitingRequestActivity_ViewBinding implements Unbinder {
  private SingleAwaitingRequestActivity target;

  private View btnViewInMapView;

  public SingleAwaitingRequestActivity_ViewBinding(SingleAwaitingRequestActivity target) {
    // With no source given, the lookup runs against the activity's whole window decor view.
    this(target, target.getWindow().getDecorView());
  }

  public SingleAwaitingRequestActivity_ViewBinding(final SingleAwaitingRequestActivity target,
      View source) {
    this.target = target;

    View view;
    // The findRequired calls throw if the id is absent or has the wrong type, naming the field in
    // the message.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnViewInMap, "field 'btnViewInMap' and method 'gotoMap'");
    target.btnViewInMap = Utils.castView(view, R.id.btnViewInMap, "field 'btnViewInMap'", Button.class);
    btnViewInMapView = view;
    // Clicks pass through ButterKnife's debouncing listener before gotoMap is called.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.gotoMap();
      }
    });
  }

  @Override
  public void unbind() {
    SingleAwaitingRequestActivity target = this.target;
    // A second unbind fails, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.btnViewInMap = null;

    // The click listener is removed so the button stops calling into the activity.
    btnViewInMapView.setOnClickListener(null);
    btnViewInMapView = null;
  }
}
