/*
 * Binds SettingsActivity's rootView field and routes clicks on btnMyProfile to gotoProfile through
 * a debouncing listener that suppresses near-simultaneous repeat clicks. The one-argument
 * constructor searches the activity's decor view, so it must run after the content view is set.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  private View btnMyProfileView;

  public SettingsActivity_ViewBinding(SettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    // Throws an exception naming 'rootView' if the layout lacks that id or the view is not a
    // LinearLayout.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btnMyProfile, "method 'gotoProfile'");
    btnMyProfileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.gotoProfile();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // Bindings can be cleared only once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;

    btnMyProfileView.setOnClickListener(null);
    btnMyProfileView = null;
  }
}
