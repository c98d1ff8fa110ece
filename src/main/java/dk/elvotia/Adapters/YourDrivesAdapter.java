/*
 * Lists Drive records in the same row layout as the post-driven results, with a route title and a
 * subtitle naming the driver or owner. Tapping a row opens DriverOfferSingleActivity and passes
 * the drive's id as drive_id through Global.goToClassWithData.
 */
package dk.elvotia.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.elvotia.DriverOfferSingleActivity;
import dk.elvotia.R;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class YourDrivesAdapter extends RecyclerView.Adapter<YourDrivesAdapter.ViewHolder> {

	ArrayList<Drive> drive;
	Context c;

	/**
	 * The raw ArrayList is stored as it is; its elements must be Drive objects, or binding throws
	 * ClassCastException.
	 */
	public YourDrivesAdapter(Context context, ArrayList drive){
		this.drive = drive;
		this.c= context;
	}

	@NonNull
	@Override
	public YourDrivesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.post_driven_results_row, parent, false);

		return new YourDrivesAdapter.ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull YourDrivesAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
		holder.message_row_name.setText("From " + drive.get(position).getFrom() + " to " + drive.get(position).getTo());


		// A searchdriver type labels the name as driver, and every other type labels it as owner;
		// both use getUsername, and the labels are fixed English text rather than string
		// resources.
		if (drive.get(position).getType().contentEquals("searchdriver"))
			holder.message_row_txt.setText("Driver: " + drive.get(position).getUsername() + ", Date: " + drive.get(position).getTime());
		else {
			holder.message_row_txt.setText("Owner: " + drive.get(position).getUsername() + ", Date: " + drive.get(position).getTime());
		}
		// One JSON object is made per bind and shared by every tap on this row; each tap
		// overwrites drive_id with the bound drive's id.
		JSONObject jsonObject = new JSONObject();
		holder.linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					jsonObject.put("drive_id", drive.get(position).getId());
					Global.goToClassWithData(c, DriverOfferSingleActivity.class, jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public int getItemCount() {
		return drive.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView message_row_txt1, message_row_name, message_row_txt;
		LinearLayout linearLayout;

		public ViewHolder(@NonNull View itemView) {
			super(itemView);
			message_row_txt1 = itemView.findViewById(R.id.message_row_txt1);
			message_row_name = itemView.findViewById(R.id.message_row_name);
			message_row_txt = itemView.findViewById(R.id.message_row_txt);
			linearLayout = itemView.findViewById(R.id.get_post_driven_row);
		}
	}
}
