package dk.elvotia.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import dk.elvotia.R;
import dk.elvotia.classes.CodingMsg;
import dk.elvotia.classes.PackageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Lists package types, each with a checkbox. Keeps a running total and the selected items, and
 * pushes a JSON summary to the hosting context after each change.
 */
public class PackageTypesAdapater extends RecyclerView.Adapter<PackageTypesAdapater.ViewHolder> {

	ArrayList<PackageType> packageTypes;
	Context c;
	JSONObject data;
	/**
	 * Selected rows keyed by package pid, each holding that row's price and weight. totals is the
	 * sum of the selected prices.
	 */
	HashMap<Integer, JSONObject> selectedRows = new HashMap<>();
	HashMap<String, Integer> totalsum = new HashMap<>();
	double totals = 0;
	GetDrivedata getDrivedata;

	public PackageTypesAdapater(ArrayList<PackageType> packtypes, Context c) {
		this.packageTypes = packtypes;
		this.c = c;
		// The context must implement GetDrivedata, or construction throws ClassCastException.
		getDrivedata = (GetDrivedata) c;
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.acitivity_packagelist_row, parent, false);

		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
		holder.price.setText(packageTypes.get(position).getPrice());
		holder.weight.setText(packageTypes.get(position).getWeight());

		// Every bind shows whether the row's package is among the selected ones. The old listener
		// is dropped first, so this does not fire it for the position the holder showed before.
		holder.checkbox.setOnCheckedChangeListener(null);
		holder.checkbox.setChecked(selectedRows.containsKey(packageTypes.get(position).getPid()));
		holder.checkbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			Timber.v(isChecked+" setOnCheckedChangeListener");
			packageTypes.get(position).setSelected(isChecked);
			// A package whose weight text contains "over" (any case) can only be checked once
			// totals is at least 5. Otherwise the box is unchecked again and a warning is shown.
			if (packageTypes.get(position).getWeight().toLowerCase().contains("over") && holder.checkbox.isChecked() && totals < 5) {
				holder.checkbox.setChecked(false);
				showAlert(c.getString(R.string.warningtxt), c.getString(R.string.package_error));
			} else {
				CalculateTotal(holder, position);
			}

		});

	}

	private void CalculateTotal(@NonNull ViewHolder holder, int position) {
		try {
			JSONObject jsonObject = new JSONObject();
			if (holder.checkbox.isChecked()) {
				// The price is parsed as a decimal and added as it is. For example, totals 10 plus
				// price "4.5" gives 14.5.
				totals = totals + Double.parseDouble(packageTypes.get(position).getPrice());
				jsonObject.put("price", packageTypes.get(position).getPrice());
				jsonObject.put("weight", packageTypes.get(position).getWeight());
				selectedRows.put(packageTypes.get(position).getPid(), jsonObject);
			} else {
				// A package that is not selected (such as a refused oversize one) returns early, and
				// the listener gets no update.
				if (!selectedRows.containsKey(packageTypes.get(position).getPid())) {
					return;
				}
				totals = totals - Double.parseDouble(packageTypes.get(position).getPrice());
				selectedRows.remove(packageTypes.get(position).getPid());

				//only package 7 left selected: reset the whole selection
				if (selectedRows.size() == 1 && selectedRows.containsKey(7)) {
					CodingMsg.l(totals + " totals removed");
					totals=0;
					selectedRows.clear();
					// Clears every row's selected flag. notifyDataSetChanged then rebinds all
					// rows, and each bind unchecks its box.
					for (int i = 0; i < packageTypes.size(); i++) {
						packageTypes.get(i).setSelected(false);
					}
					notifyDataSetChanged();
				}
			}
			data = new JSONObject();
			ArrayList items = new ArrayList<>();

			// Items follow HashMap iteration order, not list order.
			for (Map.Entry<Integer, JSONObject> entry : selectedRows.entrySet()) {
				Object row = entry.getValue();
				items.add(row);

			}
			data.put("total", totals);
			// The fee is 12% of the total, always with a '.' decimal separator. For example,
			// total 25 gives "3.00".
			data.put("servicefee", String.format(Locale.ENGLISH, "%.2f", (totals * 0.12)));
			data.put("items", items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The listener is called even when building the JSON threw.
		getDrivedata.GetData(data);


	}

	private void showAlert(String title, String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(c);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setCancelable(true);
		dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.create().show();
	}

	@Override
	public int getItemCount() {
		return packageTypes.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		CheckBox checkbox;
		TextView weight;
		TextView price;
		ImageView packageimage;

		public ViewHolder(@NonNull View itemView) {
			super(itemView);

			checkbox = itemView.findViewById(R.id.checkbox);
			weight = itemView.findViewById(R.id.weight);
			price = itemView.findViewById(R.id.price);
			packageimage = itemView.findViewById(R.id.packageimage);
		}
	}

	public interface GetDrivedata {
		public void GetData(JSONObject jsonObject);
	}
}
