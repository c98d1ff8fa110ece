/*
 * Binds rootView of AccountHistoryActivity when ButterKnife.bind is called, and releases it again.
 * The one-argument constructor searches the window's decor view. unbind clears both the field and
 * the target, so a second unbind call throws.
 */
package dk.elvotia;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AccountHistoryActivity_ViewBinding implements Unbinder {
    private AccountHistoryActivity target;

    public AccountHistoryActivity_ViewBinding(AccountHistoryActivity accountHistoryActivity) {
        this(accountHistoryActivity, accountHistoryActivity.getWindow().getDecorView());
    }

    public AccountHistoryActivity_ViewBinding(AccountHistoryActivity accountHistoryActivity, View view) {
        this.target = accountHistoryActivity;
        // findRequiredViewAsType throws if the view tree has no LinearLayout with this id; the
        // quoted field name goes into that error message.
        accountHistoryActivity.rootView = Utils.findRequiredViewAsType(view, R.id.rootView, "field 'rootView'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        AccountHistoryActivity accountHistoryActivity = this.target;
        if (accountHistoryActivity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        accountHistoryActivity.rootView = null;
    }
}
