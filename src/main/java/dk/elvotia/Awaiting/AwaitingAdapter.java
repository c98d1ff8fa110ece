/*
 * Renders each Drive from a list shared with the activity as a row. A row shows the route, the
 * other party's name and the time, the amount and item count, and an icon and message chosen by
 * drive type. Tapping a row stores that Drive in Global.currentdrive and opens
 * SingleAwaitingRequestActivity. Because the list is held by reference, the owner's appends show
 * up after a notify call.
 */
package dk.elvotia.Awaiting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.elvotia.R;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

import java.util.ArrayList;

public class AwaitingAdapter extends RecyclerView.Adapter<AwaitingAdapter.ViewHolder> {

    Context context;
    /**
     * The same list instance the activity fills. The adapter neither copies nor modifies it.
     */
    ArrayList<Drive> drive;

    public AwaitingAdapter(Context context, ArrayList drive) {
        this.drive = drive;
        this.context = context;
    }

    /**
     * Redraws only row i, for callers that have changed one Drive in place.
     */
    public void refreshDrive(int i) {
        notifyItemChanged(i);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_driven_results_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.from.setText(context.getResources().getString(R.string.fromtxt) + " " + drive.get(position).getFrom() + " " + context.getResources().getString(R.string.totxt) + " " + drive.get(position).getTo());
        // When the current user owns the drive, the row names the driver. Otherwise it names the
        // drive owner. Both ids are compared as strings.
        if (Global.getCurrentUserData(context, "id", false).contentEquals(drive.get(position).getOwnerid())) {
            holder.date.setText(context.getResources().getString(R.string.drivertxt) + ": " + drive.get(position).getDriverusername() + ", " + context.getResources().getString(R.string.datetxt) + " : " + drive.get(position).getTime());
        } else {
            holder.date.setText(context.getResources().getString(R.string.ownertxt) + ": " + drive.get(position).getDriveownerusername() + ", " + context.getResources().getString(R.string.datetxt) + ": " + drive.get(position).getTime());
        }
        // For example, a booked total of 150 with 2 items gives "<amount>: (150 kr ) : <items>:
        // (2)", using the localized labels.
        holder.itemcount.setText(context.getResources().getString(R.string.amounttxt) + ": ("+drive.get(position).getBookedTotal() + " kr )" + " : " + context.getResources().getString(R.string.itemstxt) + ": (" + drive.get(position).GetItemsBookedCount() + ")");
        // "orderddelivery" and "orderoffer" rows get the letter icon and "driveoffer" rows get the
        // van. Types matching none of these get the letter icon and no message.
        if (drive.get(position).getType().contentEquals("orderddelivery")) {
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
            holder.msg.setVisibility(View.VISIBLE);
            holder.msg.setText(drive.get(position).DriveMsgs(context));
        } else if (drive.get(position).getType().contentEquals("orderoffer")) {
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
            holder.msg.setVisibility(View.VISIBLE);
            holder.msg.setText(drive.get(position).DriveMsgs(context));
        } else if (drive.get(position).getType().contentEquals("driveoffer")) {
            holder.msg.setVisibility(View.VISIBLE);
            holder.msg.setText(drive.get(position).DriveMsgs(context));
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.van_green));
        } else {
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
            holder.msg.setVisibility(View.GONE);
        }
        // Sets the shared Global.currentdrive before opening SingleAwaitingRequestActivity, so the
        // tapped drive is already in place when that screen starts. The index used is the position
        // captured when this row was bound.
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.currentdrive = drive.get(position);
                Global.goToClass(context, SingleAwaitingRequestActivity.class);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list, so it grows as the activity appends drives.
        return drive.size();
    }

    /**
     * Looks up a row's views once, when the row is inflated, so binding only sets values. Layout
     * ids map to differently named fields; for example, message_row_name holds the route text and
     * message_row_txt holds the name and time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView profileimg;
        TextView msg;
        TextView from, itemcount, date,askforrating,rateuser;
        RatingBar ratebar;
        LinearLayout linearLayout,ratinglayout;
        public ViewHolder(View itemView) {
            super(itemView);
            profileimg = itemView.findViewById(R.id.profileimg);
            ratebar = itemView.findViewById(R.id.ratebar1);
            msg = itemView.findViewById(R.id.msg);
            itemcount = itemView.findViewById(R.id.message_row_txt1);
            from = itemView.findViewById(R.id.message_row_name);
            date = itemView.findViewById(R.id.message_row_txt);
            askforrating = itemView.findViewById(R.id.askforrating);
            rateuser = itemView.findViewById(R.id.rateuser);
            linearLayout = itemView.findViewById(R.id.get_post_driven_row);
            ratinglayout = itemView.findViewById(R.id.ratinglayout);
        }
    }
}
