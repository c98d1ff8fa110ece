/*
 * Links the activity's rootView field to the view with id rootView, and on unbind clears that
 * field again.
 */
package dk.elvotia.PendingRequests;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class AllPendingRequestsActivity_ViewBinding implements Unbinder {
  private AllPendingRequestsActivity target;

  public AllPendingRequestsActivity_ViewBinding(AllPendingRequestsActivity target) {
    // Uses the window's decor view as the root in which the id is looked up.
    this(target, target.getWindow().getDecorView());
  }

  public AllPendingRequestsActivity_ViewBinding(AllPendingRequestsActivity target, View source) {
    this.target = target;

    // A missing view or a non-LinearLayout fails here at once, naming the field.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AllPendingRequestsActivity target = this.target;
    // A second unbind call throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
