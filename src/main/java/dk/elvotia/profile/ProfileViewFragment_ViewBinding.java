/*
 * Binds the fragment's rootView field to the R.id.rootView view in source, failing if it is
 * missing or not a LinearLayout; unbind clears that field and throws if the bindings were already
 * cleared.
 */
package dk.elvotia.profile;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class ProfileViewFragment_ViewBinding implements Unbinder {
  private ProfileViewFragment target;

  public ProfileViewFragment_ViewBinding(ProfileViewFragment target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ProfileViewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
