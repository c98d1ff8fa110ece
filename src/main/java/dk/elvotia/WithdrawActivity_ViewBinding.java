/*
 * Wires WithdrawActivity's views for ButterKnife: it looks up btnStripeConnect, withdrawbtn and
 * rootView, assigns them to the activity's fields and routes clicks to showStripeConnect and
 * withdraw. unbind later clears those fields and listeners, and it may run only once per binding.
 */
package dk.elvotia;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WithdrawActivity_ViewBinding implements Unbinder {
  private WithdrawActivity target;

  private View btnStripeConnectView;
  private View withdrawbtnView;

  public WithdrawActivity_ViewBinding(WithdrawActivity target) {
    // Binds against the activity's decor view, so the layout must already be set, as onCreate does
    // before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  public WithdrawActivity_ViewBinding(final WithdrawActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnStripeConnect, "field 'btnStripeConnect' and method 'showStripeConnect'");
    target.btnStripeConnect = Utils.castView(view, R.id.btnStripeConnect, "field 'btnStripeConnect'", Button.class);
    btnStripeConnectView = view;
    // DebouncingOnClickListener drops a click that arrives right after another, which limits
    // double submissions.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showStripeConnect();
      }
    });
    view = Utils.findRequiredView(source, R.id.withdrawbtn, "field 'withdrawbtn' and method 'withdraw'");
    target.withdrawbtn = Utils.castView(view, R.id.withdrawbtn, "field 'withdrawbtn'", TextView.class);
    withdrawbtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.withdraw();
      }
    });
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    WithdrawActivity target = this.target;
    // A second unbind throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnStripeConnect = null;
    target.withdrawbtn = null;
    target.rootView = null;

    // Listeners are removed before the view references are dropped, so the views no longer call
    // into the activity.
    btnStripeConnectView.setOnClickListener(null);
    btnStripeConnectView = null;
    withdrawbtnView.setOnClickListener(null);
    withdrawbtnView = null;
  }
}
