/*
 * Binds RequestsActivity.rootView from a view tree on construction and sets it back to null in
 * unbind; a second unbind throws.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class RequestsActivity_ViewBinding implements Unbinder {
  private RequestsActivity target;

  @UiThread
  public RequestsActivity_ViewBinding(RequestsActivity target) {
    // Without an explicit source, the window's decor view is used as the root for the lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RequestsActivity_ViewBinding(RequestsActivity target, View source) {
    this.target = target;

    // Throws if no LinearLayout with this id exists under the source view.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RequestsActivity target = this.target;
    // After the first unbind target is null, so repeating the call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
