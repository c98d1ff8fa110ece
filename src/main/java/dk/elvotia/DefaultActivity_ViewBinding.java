/*
 * ButterKnife binder for DefaultActivity. The constructors find rootView in the window's decor
 * view or in a given view and fail if it is absent; unbind clears that field, and a second unbind
 * throws IllegalStateException.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DefaultActivity_ViewBinding implements Unbinder {
  private DefaultActivity target;

  @UiThread
  public DefaultActivity_ViewBinding(DefaultActivity target) {
    // Using the decor view lets it find ids anywhere in the activity's window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DefaultActivity_ViewBinding(DefaultActivity target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DefaultActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
