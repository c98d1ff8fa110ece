/*
 * Renders each Drive of the shared list as a booking history row: route, amount and item count,
 * counterpart name and date, message, a type icon, and either a rating bar or a rate button. What
 * a row shows depends on whether the signed-in user's id equals the drive's owner id. The owner
 * sees the full items total and the driver's name; others see the total minus the service fee and
 * the owner's name. Tapping the rate button or the row stores the Drive in Global.currentdrive and
 * opens RateBookerActivity or SingleBookingHistoryRequestActivity respectively.
 */
package dk.elvotia.BookingHistoryRequests;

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
import dk.elvotia.RateBookerActivity;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

import java.util.ArrayList;

public class BookingHistoryAdapter extends RecyclerView.Adapter<BookingHistoryAdapter.ViewHolder> {

    /**
     * drive is the caller's list itself, not a copy, so changes the activity makes show up here
     * once it calls a notify method.
     */
    ArrayList<Drive> drive;Context context;
    public BookingHistoryAdapter(Context ctx, ArrayList models) {
        drive= models;
        context=ctx;
      }

    /**
     * Redraws only the row at position; the activity calls this after returning from rating.
     */
    public void refreshDrive(int position)
    {
        notifyItemChanged(position);
    }


    @Override
    public BookingHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.post_driven_results_row,viewGroup,false);
        return new BookingHistoryAdapter.ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.from.setText(context.getResources().getString(R.string.fromtxt) + ": " +drive.get(position).getFrom()+" "+context.getResources().getString(R.string.totxt)+" "+drive.get(position).getTo());



        // The rate button starts visible only for delivered drives; the branches below may hide it
        // again when a rating already exists.
        if(drive.get(position).getDrivestatus().contentEquals("delivered"))
        {
            holder.rateuser.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.rateuser.setVisibility(View.GONE);
        }
        // Reset on every bind so a recycled row does not keep the rating bar of an earlier item.
        holder.ratebar.setVisibility(View.GONE);

       if(Global.getCurrentUserData(context,"id",false).contentEquals(drive.get(position).getOwnerid()))
       {
           holder.itemcount.setText(context.getResources().getString(R.string.amounttxt)+" : ("+drive.get(position).getItemsTotal()+" kr"+") "+context.getResources().getString(R.string.itemstxt)+" : ("+drive.get(position).GetItemsBookedCount()+")");
           if(drive.get(position).getDrivestatus().contentEquals("delivered"))
           {
               holder.rateuser.setVisibility(View.VISIBLE);
           }
           holder.msg.setText(drive.get(position).getMsg());
           holder.date.setText(context.getResources().getString(R.string.drivertxt) + ": "+drive.get(position).getDriverusername() +", "+context.getResources().getString(R.string.datetxt)+": "+drive.get(position).getTime());

           // The stars replace the button only when the driver rating is non-empty, shouldRate is
           // false and a sender rating exists, and they show the sender rating. If either of the
           // first two conditions fails, the button is labelled for rating the driver. If only the
           // sender rating is empty, the button keeps its earlier state.
           if(!drive.get(position).getDriverRatings().equals("") && !drive.get(position).shouldRate())
           {
               if(!drive.get(position).getSenderRatings().equals("")) {
                   holder.ratebar.setVisibility(View.VISIBLE);
                   holder.rateuser.setVisibility(View.GONE);
                   holder.ratebar.setRating(Float.parseFloat(drive.get(position).getSenderRatings()));
               }
           }
           else
           {
               holder.rateuser.setText(context.getResources().getString(R.string.ratedriver));
           }
       }
        else
       {
           // Non-owners see the total minus the service fee, both parsed as doubles. For example,
           // items total "150" and fee "15" give 135.0, which is shown as "135.0 kr" and also
           // saved on the Drive through setBookedTotal.
           Double bookedtotal=Double.parseDouble(drive.get(position).getItemsTotal())-Double.parseDouble(drive.get(position).getservicefee());
           drive.get(position).setBookedTotal(bookedtotal.toString());
           holder.itemcount.setText(context.getResources().getString(R.string.amounttxt)+" : ("+bookedtotal.toString()+" kr"+") "+context.getResources().getString(R.string.itemstxt)+" : ("+drive.get(position).GetItemsBookedCount()+")");
           holder.date.setText(context.getResources().getString(R.string.ownertxt)+": "+drive.get(position).getDriveownerusername()+", "+context.getResources().getString(R.string.datetxt)+": "+drive.get(position).getTime());
           if(drive.get(position).getDrivestatus().contentEquals("delivered"))
           {
               holder.rateuser.setVisibility(View.VISIBLE);
           }
           // Mirrors the owner case with the roles swapped: the stars show the driver rating when
           // the sender rating is non-empty, shouldRate is false and a driver rating exists.
           // Otherwise the button asks the user to rate the sender.
           if(!drive.get(position).getSenderRatings().equals("") && !drive.get(position).shouldRate())
           {
               if(!drive.get(position).getDriverRatings().equals("")) {
                   holder.ratebar.setRating(Float.parseFloat(drive.get(position).getDriverRatings()));
                   holder.ratebar.setVisibility(View.VISIBLE);
                   holder.rateuser.setVisibility(View.GONE);
               }
           }
           else
           {
               holder.rateuser.setText(context.getResources().getString(R.string.ratesender));
           }
        }



        // The icon depends on the type string: a letter for "orderddelivery", and a van for
        // "orderoffer" and "driveoffer".
        if(drive.get(position).getType().contentEquals("orderddelivery"))
        {
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.flying_letter_green));
        }
        if(drive.get(position).getType().contentEquals("orderoffer"))
        {
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.van_green));
       }
        if(drive.get(position).getType().contentEquals("driveoffer"))
        {
            holder.profileimg.setImageDrawable(context.getResources().getDrawable(R.drawable.van_green));
        }

        // position is captured at bind time and stored with the Drive, so the activity can refresh
        // and scroll to this row on return.
        holder.rateuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                                Global.currentdrive=drive.get(position);
                                Global.currentdrive.setPositionClicked(position);
                                Global.goToClass(context,RateBookerActivity.class);


            }
        });
        holder.msg.setVisibility(View.VISIBLE);
        // Replaces any msg text set in the owner branch with the text from DriveMsgs.
        holder.msg.setText(drive.get(position).DriveMsgs(context));


        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.currentdrive=drive.get(position);
                Global.goToClass(context,SingleBookingHistoryRequestActivity.class);
            }
        });
    }

    @Override
    public int getItemCount() {
        return drive.size();
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView from;
        TextView askforrating;
        TextView msg;
        ImageView profileimg;
        TextView date;
        LinearLayout linearLayout;
        RatingBar ratebar;
        LinearLayout ratinglayout;
        TextView rateuser;
        TextView itemcount;


        public ViewHolder(View v) {
            super(v);
            profileimg= v.findViewById(R.id.profileimg);
            ratebar=v.findViewById(R.id.ratebar1);
            msg=v.findViewById(R.id.msg);
            itemcount=v.findViewById(R.id.message_row_txt1);
            from=v.findViewById(R.id.message_row_name);

            date=v.findViewById(R.id.message_row_txt);
            askforrating=v.findViewById(R.id.askforrating);
            rateuser=v.findViewById(R.id.rateuser);
            linearLayout=v.findViewById(R.id.get_post_driven_row);
            ratinglayout=v.findViewById(R.id.ratinglayout);

        }



    }

}
