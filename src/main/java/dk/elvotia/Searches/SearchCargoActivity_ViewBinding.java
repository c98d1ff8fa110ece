/*
 * Binds and releases the rootView field of a SearchCargoActivity: the constructors look up
 * R.id.rootView in the window's decor view or in a given view, and unbind clears it again.
 */
package dk.elvotia.Searches;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class SearchCargoActivity_ViewBinding implements Unbinder {
  private SearchCargoActivity target;

  public SearchCargoActivity_ViewBinding(SearchCargoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SearchCargoActivity_ViewBinding(SearchCargoActivity target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SearchCargoActivity target = this.target;
    // A second unbind call throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
