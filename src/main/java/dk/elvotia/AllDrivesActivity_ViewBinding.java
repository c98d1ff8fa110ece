/*
 * Binds AllDrivesActivity's rootView field as a LinearLayout when ButterKnife.bind runs in the
 * activity's onCreate, searching from the window's decor view.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AllDrivesActivity_ViewBinding implements Unbinder {
  private AllDrivesActivity target;

  @UiThread
  public AllDrivesActivity_ViewBinding(AllDrivesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AllDrivesActivity_ViewBinding(AllDrivesActivity target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    AllDrivesActivity target = this.target;
    // The first unbind nulls target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
