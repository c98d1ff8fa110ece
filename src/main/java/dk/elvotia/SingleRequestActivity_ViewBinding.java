/*
 * Binds SingleRequestActivity's rootView from the activity's decor view, so the binding must be
 * created after setContentView; a missing view, or one that is not a LinearLayout, throws. unbind
 * nulls the field and throws if the binding was already cleared.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SingleRequestActivity_ViewBinding implements Unbinder {
  private SingleRequestActivity target;

  public SingleRequestActivity_ViewBinding(SingleRequestActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SingleRequestActivity_ViewBinding(SingleRequestActivity target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SingleRequestActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
