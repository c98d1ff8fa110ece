/*
 * Finds SignupActivity's annotated views in a given root, assigns them to its fields and sends
 * clicks on txtReadMore to readTermsAndCondition. unbind reverses this, and it may run only once.
 */
package dk.elvotia.Auth;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dk.elvotia.R;

public class SignupActivity_ViewBinding implements Unbinder {
  private SignupActivity target;

  private View txtReadMoreView;

  public SignupActivity_ViewBinding(SignupActivity target) {
    // Without an explicit root, the window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  public SignupActivity_ViewBinding(SignupActivity target, View source) {
    this.target = target;

    View view;
    // The required lookups throw if a view is missing or has the wrong type, so the layout must
    // contain every bound id.
    target.etxtZipCode = Utils.findRequiredViewAsType(source, R.id.etxtZipCode, "field 'etxtZipCode'", EditText.class);
    target.etxtAddress = Utils.findRequiredViewAsType(source, R.id.etxtAddress, "field 'etxtAddress'", EditText.class);
    target.etxtPhone = Utils.findRequiredViewAsType(source, R.id.etxtPhone, "field 'etxtPhone'", EditText.class);
    view = Utils.findRequiredView(source, R.id.txtReadMore, "field 'txtReadMore' and method 'readTermsAndCondition'");
    target.txtReadMore = Utils.castView(view, R.id.txtReadMore, "field 'txtReadMore'", TextView.class);
    txtReadMoreView = view;
    // DebouncingOnClickListener drops repeated clicks that arrive too quickly.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.readTermsAndCondition();
      }
    });
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    SignupActivity target = this.target;
    // Clearing target first makes a second unbind fail with this exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etxtZipCode = null;
    target.etxtAddress = null;
    target.etxtPhone = null;
    target.txtReadMore = null;
    target.rootView = null;

    // The listener is removed so the view no longer holds a reference back to the activity.
    txtReadMoreView.setOnClickListener(null);
    txtReadMoreView = null;
  }
}
