/*
 * Binds RateBookerActivity.rootView from a view tree on construction and sets it back to null in
 * unbind; a second unbind throws.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class RateBookerActivity_ViewBinding implements Unbinder {
  private RateBookerActivity target;

  @UiThread
  public RateBookerActivity_ViewBinding(RateBookerActivity target) {
    // Without an explicit source, the window's decor view is used as the root for the lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RateBookerActivity_ViewBinding(RateBookerActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not a LinearLayout.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RateBookerActivity target = this.target;
    // target is set to null on the first unbind, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
