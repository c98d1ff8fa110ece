/*
 * ButterKnife binding for AllAwaitingAcceptanceActivity. It looks up the required rootView, either
 * in the window's decor view or in a given source view, and assigns it to the activity's field.
 * unbind clears both that field and the stored target. A second unbind throws
 * IllegalStateException.
 */
package dk.elvotia.Awaiting;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class AllAwaitingAcceptanceActivity_ViewBinding implements Unbinder {
  private AllAwaitingAcceptanceActivity target;

  public AllAwaitingAcceptanceActivity_ViewBinding(AllAwaitingAcceptanceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AllAwaitingAcceptanceActivity_ViewBinding(AllAwaitingAcceptanceActivity target,
      View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AllAwaitingAcceptanceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
