/*
 * Shows each via point's name with a remove control. A tap drops that item from the shared list,
 * animates the removal and hands the shortened list to the hosting Context through
 * RefreshViaPoints.
 */
package dk.elvotia.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.elvotia.R;
import dk.elvotia.classes.CodingMsg;
import dk.elvotia.classes.ViaItem;

import java.util.ArrayList;

public class ViaAdapter extends RecyclerView.Adapter<ViaAdapter.ViewHolder> {

	ArrayList<ViaItem> viaItems;
	Context c;
	RefreshViaPoints refreshViaPoints;

	public ViaAdapter(ArrayList<ViaItem> via, Context c) {
		this.viaItems = via;
		this.c = c;
		// The Context must implement RefreshViaPoints, or this cast throws ClassCastException when
		// the adapter is built.
		refreshViaPoints = (RefreshViaPoints) c;
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.layout_vialist, parent, false);
		return new ViewHolder(view);
	}

	public void remove(int position) {
		viaItems.remove(position);
		notifyItemRemoved(position);
		// Rows from position onward are rebound so their listeners capture the shifted indices;
		// removing index 1 of [A,B,C,D] leaves [A,C,D], and C and D rebind at 1 and 2.
		notifyItemRangeChanged(position, viaItems.size());
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
		holder.via_value.setText(viaItems.get(position).getItemName());
		CodingMsg.l("adaptere " + viaItems.get(position).getItemName());
		holder.remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				remove(position);
				// Runs after the removal, so the callback receives the same list object, already
				// without the tapped item.
				refreshViaPoints.refresh(viaItems);
			}
		});

	}

	@Override
	public int getItemCount() {
		return viaItems.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		TextView via_value, remove;

		public ViewHolder(@NonNull View itemView) {
			super(itemView);
			via_value = itemView.findViewById(R.id.via_value);
			remove = itemView.findViewById(R.id.remove);
		}
	}

	public interface RefreshViaPoints {
		void refresh(ArrayList<ViaItem> viaItems);
	}
}
