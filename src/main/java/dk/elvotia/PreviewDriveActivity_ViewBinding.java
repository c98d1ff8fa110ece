/*
 * ButterKnife binding for PreviewDriveActivity: the constructor finds the required rootView in the
 * given source view (by default the window's decor view) and assigns it to the activity. unbind
 * clears that field, and a second unbind throws.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PreviewDriveActivity_ViewBinding implements Unbinder {
  private PreviewDriveActivity target;

  public PreviewDriveActivity_ViewBinding(PreviewDriveActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PreviewDriveActivity_ViewBinding(PreviewDriveActivity target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    PreviewDriveActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
