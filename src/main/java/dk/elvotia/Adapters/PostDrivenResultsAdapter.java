/*
 * Binds a caller-owned list of Drive records to post_driven_results_row rows. Each row has a route
 * title, an icon, an item count, a subtitle naming the other party and an optional message. The
 * drive's API request type picks the icon, count and message first, and its type picks them next.
 * In the general case the subtitle also depends on whether the signed-in user's id matches the
 * drive's driver or owner id. Tapping a row publishes its drive in Global.currentdrive and, for
 * two request types, opens a screen for it.
 */
package dk.elvotia.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.elvotia.Awaiting.AllAwaitingAcceptanceActivity;
import dk.elvotia.Awaiting.SingleAwaitingRequestActivity;
import dk.elvotia.R;
import dk.elvotia.classes.CodingMsg;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

import java.util.ArrayList;

public class PostDrivenResultsAdapter extends RecyclerView.Adapter<PostDrivenResultsAdapter.ViewHolder> {

	/**
	 * Held by reference, not copied, so the caller changes this list and then calls refreshDrive
	 * or a notify method to redraw it.
	 */
	ArrayList<Drive> drive;
	Context c;

	/**
	 * Takes a raw ArrayList, so every element must be a Drive, or reading it in onBindViewHolder
	 * throws ClassCastException.
	 */
	public PostDrivenResultsAdapter(Context context, ArrayList drive) {
		this.drive = drive;
		this.c = context;
	}
	/**
	 * Rebinds only the row at position, for example after the Drive at that index was changed in
	 * place.
	 */
	public void refreshDrive(int position){
		notifyItemChanged(position);
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.post_driven_results_row, parent, false);

		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {

		// The from label, origin, to label and destination are joined with no added spaces, so any
		// spacing has to come from the string resources.
		holder.from.setText(c.getResources().getString(R.string.from_txt) + drive.get(position).getFrom() + c.getResources().getString(R.string.totxt) + drive.get(position).getTo());


		// The two search request types come first and need no user check: searchdriver shows the
		// van icon and the driver's name, and searchdeliveries shows the letter icon and the
		// owner's name, both with the full item count.
		if (drive.get(position).getApirequesttype().contentEquals("searchdriver")) {
			holder.profileimg.setImageDrawable(c.getResources().getDrawable(R.drawable.van_green));
			holder.itemcount.setText(c.getResources().getString(R.string.itemstxt) + ": (" + drive.get(position).GetItemsCount() + ")");
			holder.date.setText(c.getResources().getString(R.string.drivertxt) + drive.get(position).getDriverusername() + ", " + c.getResources().getString(R.string.datetxt) + drive.get(position).getTime());
		} else if (drive.get(position).getApirequesttype().contentEquals("searchdeliveries")) {
			holder.profileimg.setImageDrawable(c.getResources().getDrawable(R.drawable.flying_letter_green));
			holder.itemcount.setText(c.getResources().getString(R.string.itemstxt) + ": (" + drive.get(position).GetItemsCount() + ")");
			holder.date.setText(c.getResources().getString(R.string.ownertxt) + " " + drive.get(position).getDriveownerusername() + ",  " + c.getResources().getString(R.string.datetxt) + drive.get(position).getTime());
		} else {
				// The subtitle names the other party. For a "driveoffer" where the current user is
				// the driver, it shows the owner. For the two order types where the current user
				// is the owner, it shows the driver. If no branch matches, the date text is empty.
				if (drive.get(position).getType().contentEquals("driveoffer") && Global.getCurrentUserData(c, "id",false).contentEquals(drive.get(position).getDriverid())) {
					holder.date.setText(c.getResources().getString(R.string.ownertxt) + " " + drive.get(position).getDriveownerusername() + ", " + c.getResources().getString(R.string.datetxt) + drive.get(position).getTime());
				} else if (drive.get(position).getType().contentEquals("orderddelivery") && Global.getCurrentUserData(c, "id",false).contentEquals(drive.get(position).getOwnerid())) {
					holder.date.setText(c.getResources().getString(R.string.drivertxt) + drive.get(position).getDriverusername() + ", " + c.getResources().getString(R.string.datetxt) + drive.get(position).getTime());
				}else if (drive.get(position).getType().contentEquals("orderoffer")&& Global.getCurrentUserData(c, "id",false).contentEquals(drive.get(position).getOwnerid())) {
					holder.date.setText(c.getResources().getString(R.string.drivertxt) + drive.get(position).getDriverusername() + ", " + c.getResources().getString(R.string.datetxt) + drive.get(position).getTime());
				} else {
					holder.date.setText("");
				}

			CodingMsg.l(drive.get(position).getType());
				// The checks below run in a fixed order: a driveoffer type wins over the
				// bookingshistory request type, which in turn wins over the orderddelivery and
				// orderoffer types.
				if (drive.get(position).getType().contentEquals("driveoffer")) {
					holder.profileimg.setImageDrawable(c.getResources().getDrawable(R.drawable.van_green));
					holder.itemcount.setText(c.getResources().getString(R.string.itemstxt) + ": (" + drive.get(position).GetItemsBookedCount() + ")");
					// Under allbookings the message is hidden and the count switches from booked
					// items to all items; other request types keep the booked count and show the
					// message.
					if (drive.get(position).getApirequesttype().contentEquals("allbookings")) {
						holder.msg.setVisibility(View.GONE);
						holder.itemcount.setText(c.getResources().getString(R.string.itemstxt) + ": (" + drive.get(position).GetItemsCount() + ")");
					} else {
						holder.msg.setVisibility(View.VISIBLE);
					}
					holder.msg.setText(drive.get(position).DriveMsgs(c));
				} else if (drive.get(position).getApirequesttype().contentEquals("bookingshistory")) {
					holder.msg.setVisibility(View.VISIBLE);
					holder.msg.setText(drive.get(position).DriveMsgs(c));

				} else if (drive.get(position).getType().contentEquals("orderddelivery")) {
					holder.profileimg.setImageDrawable(c.getResources().getDrawable(R.drawable.flying_letter_green));
					holder.itemcount.setText(c.getResources().getString(R.string.itemstxt) + ": (" + drive.get(position).GetItemsCount() + ")");
					// Requests still waiting on a decision show the message and the booked count
					// instead of the full count.
					if (drive.get(position).getApirequesttype().contentEquals("pending_requests") || drive.get(position).getApirequesttype().contentEquals("awaitingacceptance")) {
						holder.msg.setVisibility(View.VISIBLE);
						holder.msg.setText(drive.get(position).DriveMsgs(c));
						holder.itemcount.setText(c.getResources().getString(R.string.itemstxt) + ": (" + drive.get(position).GetItemsBookedCount() + ")");
					} else {
						holder.msg.setVisibility(View.GONE);
					}

				}else if (drive.get(position).getType().contentEquals("orderoffer")) {
				holder.msg.setVisibility(View.VISIBLE);
				holder.msg.setText(drive.get(position).DriveMsgs(c));
				holder.profileimg.setImageDrawable(c.getResources().getDrawable(R.drawable.flying_letter_green));
				holder.itemcount.setText(c.getResources().getString(R.string.itemstxt) + ": (" + drive.get(position).GetItemsBookedCount() + ")");
			} else {
				// Any other type hides the message and blanks the count, keeping the letter icon.
				holder.msg.setVisibility(View.GONE);
				holder.profileimg.setImageDrawable(c.getResources().getDrawable(R.drawable.flying_letter_green));
				holder.itemcount.setText("");
			}

		}


		holder.linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set before any launch, so the opened screen can read the tapped drive from
				// Global; rows of other request types only set it and open nothing.
				Global.currentdrive = drive.get(position);
				if (drive.get(position).getApirequesttype().contentEquals("pending_requests")) {
					Global.goToClass(c, SingleAwaitingRequestActivity.class);
				}
				if (drive.get(position).getApirequesttype().contentEquals("awaitingacceptance")) {
					Global.goToClass(c, AllAwaitingAcceptanceActivity.class);
				}

			}
		});

	}


	@Override
	public int getItemCount() {
		return drive.size();
	}

	/**
	 * Static, so it keeps no reference to the adapter; itemcount, from and date map to
	 * message_row_txt1, message_row_name and message_row_txt.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView from,date;
		TextView msg;
		TextView itemcount;
		ImageView profileimg;
		RatingBar ratebar;
		TextView askforrating;
		TextView rateuser;
		LinearLayout linearLayout;
		LinearLayout ratinglayout;

		public ViewHolder(@NonNull View itemView) {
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
