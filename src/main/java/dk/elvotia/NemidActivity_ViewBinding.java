/*
 * Binds NemidActivity's rootView LinearLayout and toolbar Toolbar from a source view, which by
 * default is the activity window's decor view, so both fields are set once ButterKnife.bind
 * returns. unbind clears both fields and drops the target, and calling it a second time throws
 * IllegalStateException.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NemidActivity_ViewBinding implements Unbinder {
  private NemidActivity target;

  public NemidActivity_ViewBinding(NemidActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NemidActivity_ViewBinding(NemidActivity target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
    // findRequiredViewAsType throws if the layout lacks this id or the view is not a Toolbar.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    NemidActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.toolbar = null;
  }
}
