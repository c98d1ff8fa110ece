/*
 * Attaches MessagesActivity's rootView field to the LinearLayout with id rootView, found by
 * default from the activity window's decor view. unbind clears that field and the stored target,
 * so a second call throws IllegalStateException.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MessagesActivity_ViewBinding implements Unbinder {
  private MessagesActivity target;

  public MessagesActivity_ViewBinding(MessagesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MessagesActivity_ViewBinding(MessagesActivity target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MessagesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
  }
}
