/*
 * Lets the user change quantities already consumed from packages for one component of a machine
 * center task. Two requests run in parallel through a shared loading queue: one fetches the
 * registered consumptions for the component's unit and batch, the other fetches planned and
 * produced quantities. When the queue finishes, the summary totals and the package list are built.
 * Each row's edit field writes into consumedQuantities, which drives row colouring and whether the
 * confirm button is enabled. Confirming sends the non-blank edits, keyed by consumption id, and
 * first asks the user when the new total would exceed planned consumption.
 */
package net.raltevo.mobile.production.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.EntryClosure;
import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LoadingQueue;
import net.raltevo.mobile.data.MapUtils;
import net.raltevo.mobile.data.NumberUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.consumption.ProductionConsumption;
import net.raltevo.mobile.production.consumption.ProductionConsumptionAction;
import net.raltevo.mobile.production.consumption.ProductionConsumptionQuery;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.mtask.MachineCenterTaskComponent;
import net.raltevo.mobile.production.mtask.MachineCenterTaskQuery;
import net.raltevo.mobile.production.mtask.TaskWebSocketHelper;
import net.raltevo.mobile.ui.ViewUtils;

public class MachineCenterTaskEditRegisteredComponentActivity extends AppCompatActivity {
	MachineCenterTask task;
	MachineCenterTaskComponent component;
	
	PackageListAdapter listAdapter;
	/**
	 * Written from the network callback and read by the UI code; it stays null when the response
	 * is not valid JSON.
	 */
	volatile List<ProductionConsumption> consumptions;
	/**
	 * Total of all registered consumptions, already converted into the consumption unit by
	 * updateConsumption; onConfirmConsumption starts its new total from this value.
	 */
	Double consumedQuantity;
	/**
	 * Factor from component units to the consumption unit. Every shown or compared quantity passes
	 * through it, while stored consumption quantities stay in component units.
	 */
	BigDecimal conversionCoefficient;
	String consumptionUOMCode;
	
	BigDecimal plannedQuantity;
	BigDecimal producedQuantity;
	
	LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
	/**
	 * User edits per consumption, in the consumption unit. A key with a null value means the field
	 * holds text that is blank or not a number. Such entries are left out of the request, and row
	 * totals fall back to the stored quantity for them.
	 */
	Map<ProductionConsumption, BigDecimal> consumedQuantities = new HashMap<>();
	TaskWebSocketHelper taskWebSocketHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_machine_center_task_component);
		
		ApplicationUtils.setKeepScreenOn(this, true);
		Utils.setupActionBar(this);

		// The scan button and second SSCC controls of the shared layout have no role when editing
		// registered consumptions.
		findViewById(R.id.ivScanBatchNo).setVisibility(View.GONE);

		// These extras are dereferenced at once below and in onResume, so the screen needs all of
		// them to open.
		task = (MachineCenterTask)ActivityUtils.getExtra(this, "MachineCenterTask");
		component = (MachineCenterTaskComponent)ActivityUtils.getExtra(this, "MachineCenterTaskComponent");
		conversionCoefficient = (BigDecimal)ActivityUtils.getExtra(this, "conversionCoefficient");
		consumptionUOMCode = (String)ActivityUtils.getExtra(this, "consumptionUOMCode");
		setTitle("[" + component.uom.item.code + "] " + getString(R.string.edit_consumed_quantity));

		ViewUtils.setText(this, R.id.tvComponentDescription, component.uom.item.getDetailedString());

		findViewById(R.id.tvSSCCLabel2).setVisibility(View.GONE);
		findViewById(R.id.etSSCCValue2).setVisibility(View.GONE);
		findViewById(R.id.btSelectSSCC).setVisibility(View.GONE);

		// The confirm button is disabled whenever loading starts and is enabled again only by row
		// validation, a declined dialog or a failed edit. When the queue reports it is finished,
		// totals and list are rebuilt from whatever the requests stored.
		loadingSpinner.setLoadingListener(new LoadingQueue.LoadingListener() {
			@Override
			public void onLoadingStarted(String starterId, Object starterValue) {
				disableConfirmButton();
			}

			@Override
			public void onLoadingQueueAdded(String starterId, Object starterValue) { }

			@Override
			public void onLoadingQueueRemoved(String removerId, Object removerValue) { }

			@Override
			public void onLoadingFinished(String finisherId, Object finisherValue) {
				updateConsumption();
				updateList();
			}
		});

		loadData();

		ListView lv = findViewById(R.id.lvPackageList);
		// The list sits inside a scrolling parent. On a press it claims the gesture so the list
		// scrolls itself, and on release it hands control back. Returning true after forwarding
		// the event marks it as handled.
		lv.setOnTouchListener(new View.OnTouchListener()
		{
			// Setting on Touch Listener for handling the touch inside ScrollView
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Disallow the touch request for parent scroll on touch of child view
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						// Allow Parent to Intercept.
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					default:
						break;
				}

				// Handle ListView touch events.
				v.onTouchEvent(event);
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context here applies the app's chosen language before any resource is
		// read.
		super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A new helper is created on each resume and disconnected in onPause, so the socket for
		// task.id is open only while the screen is in front. onDestroy disconnects the last helper
		// again.
		taskWebSocketHelper = new TaskWebSocketHelper(this, task.id);
		taskWebSocketHelper.connect();
	}
	
	@Override
	protected void onDestroy() {
		taskWebSocketHelper.disconnect();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		taskWebSocketHelper.disconnect();
		super.onPause();
	}

	private void loadData() {
		// Each request adds its key before it starts and removes it on both success and error, so
		// the queue still finishes when a request fails.
		loadingSpinner.add("consumptions");
		ProductionConsumptionQuery.getList(task.id, component.uom.id, component.batchNo, new RequestResponseListener() {
			@Override
			public void onResponse(String response) {
				if (ValidatorUtils.isJsonValid(response)) {
					Map map = DataUtils.jsonToMap(response);
					consumptions = DataUtils.mapToObjects(
							(List)map.get("result"),
							ProductionConsumption.class
					);
				}

				loadingSpinner.remove("consumptions");
			}

			@Override
			public void onResponseError(Exception error) {
				MessageUtils.showMessageDialog(MachineCenterTaskEditRegisteredComponentActivity.this, error.getMessage());
				loadingSpinner.remove("consumptions");
			}
		});

		loadingSpinner.add("quantities");
		MachineCenterTaskQuery.getPlannedAndProducedQuantities(task.id, new RequestResponseListener() {
			@Override
			public void onResponse(String response) {
				if (ValidatorUtils.isJsonValid(response)) {
					Map result = (Map)DataUtils.jsonToMap(response).get("result");
					
					// Values from the parsed JSON are cast to double before being turned into
					// BigDecimal.
					plannedQuantity = BigDecimal.valueOf((double)result.get("plannedQuantity"));

					BigDecimal quantityInRejects;
					if (ValidatorUtils.isNotNull(result.get("quantityInRejects"))) {
						quantityInRejects = BigDecimal.valueOf((double)result.get("quantityInRejects"));
					}
					else {
						quantityInRejects = BigDecimal.ZERO;
					}
					// Produced quantity includes rejects: produced 95 with rejects 5 gives 100,
					// and a missing rejects value counts as zero.
					producedQuantity = BigDecimal.valueOf((double)result.get("producedQuantity"))
						.add(quantityInRejects);
				}
				loadingSpinner.remove("quantities");
			}

			@Override
			public void onResponseError(Exception error) {
				MessageUtils.showMessageDialog(MachineCenterTaskEditRegisteredComponentActivity.this, error.getMessage());

				loadingSpinner.remove("quantities");
			}
		});
	}
	
	/**
	 * Disables the button first so a second tap cannot send the edit twice; it is re-enabled only
	 * when the over-limit question is declined or the request fails, and success closes the screen.
	 */
	public void onConfirmConsumption(View view) {
		disableConfirmButton();

		Map<Long, BigDecimal> consumptionData = getConsumptionData();

		// Starts from the converted registered total, swaps each edited consumption's converted
		// stored amount for its new value, then compares the result with converted planned
		// consumption. Example with coefficient 2: total 10, a consumption stored as 2 (converted
		// 4) edited to 6 gives 10 − 4 + 6 = 12. Planned 5 converts to 10, so the question dialog
		// appears.
		BigDecimal totalQuantity = BigDecimal.valueOf(consumedQuantity);
		for (Map.Entry<Long, BigDecimal> entry : consumptionData.entrySet()) {
			totalQuantity = totalQuantity.subtract(convertedQuantity(getConsumedQuantity(entry.getKey())));
		}

		for (Map.Entry<Long, BigDecimal> entry : consumptionData.entrySet()) {
			totalQuantity = totalQuantity.add(entry.getValue());
		}

		BigDecimal plannedConsumption = convertedQuantity(component.plannedConsumption);

		if (totalQuantity.compareTo(plannedConsumption) > 0) {
			MessageUtils.showQuestionDialog(this, getString(R.string.component_consumption_exceeds_expected),
				(questionDialog, which) -> {
					editConsumptions(consumptionData);
				},
				(questionDialog, which) -> enableConfirmButton()
			);
		}
		else {
			editConsumptions(consumptionData);
		}
	}

	/**
	 * Scans every consumption. When several share the id the last one wins, and an unknown id
	 * gives zero.
	 */
	private BigDecimal getConsumedQuantity(Long id) {
		BigDecimal result = BigDecimal.ZERO;

		for (ProductionConsumption consumption : consumptions) {
			if (consumption.id.equals(id)) {
				result = consumption.consumedQuantity;
			}
		}

		return result;
	}

	private void editConsumptions(Map<Long, BigDecimal> consumptionData) {
		// The "confirm" key joins the same queue as the loading requests, so the loading listener
		// also reacts when it is removed.
		loadingSpinner.add("confirm");

		ProductionConsumptionAction.editConsumptions(
				task.id, component.id, consumptionData,
				new RequestResponseListener() {
					@Override
					public void onResponse(String response) {
						loadingSpinner.remove("confirm");
						finish();
					}

					@Override
					public void onResponseError(Exception error) {
						loadingSpinner.remove("confirm");
						MessageUtils.showMessageDialog(
								MachineCenterTaskEditRegisteredComponentActivity.this,
								error.getMessage()
						);

						enableConfirmButton();
					}
				}
		);
	}

	/**
	 * Leaves out null entries, so a blank or unparsable field leaves that consumption unchanged on
	 * the server.
	 */
	private Map<Long, BigDecimal> getConsumptionData() {
		Map<Long, BigDecimal> data = new HashMap<>();

		for (Map.Entry<ProductionConsumption, BigDecimal> entry : consumedQuantities.entrySet()) {
			if (entry.getValue() != null) {
				data.put(entry.getKey().id, entry.getValue());
			}
		}

		return data;
	}

	/**
	 * The sum is taken in component units, and the remainder is clamped at zero before conversion.
	 * Example: planned 10, consumed 4, coefficient 2 shows consumed 8.0 and remaining 12; consumed
	 * 12 shows remaining 0. The consumed total is rounded by convertedQuantity, but the remaining
	 * value is not.
	 */
	private void updateConsumption() {
		consumedQuantity = 0.0;

		Double plannedConsumption = component.plannedConsumption.doubleValue();
		Double remainingConsumption = plannedConsumption;
		if (ValidatorUtils.isTrue(consumptions)) {
			
			consumedQuantity = (Double)ListUtils.sum(consumptions, new EntryClosure<ProductionConsumption, Number>() {
				@Override
				public Number onEntry(ProductionConsumption o) {
					return ValidatorUtils.isTrue(o.consumedQuantity) ? o.consumedQuantity.doubleValue() : 0.0;
				}
			});
			remainingConsumption = plannedConsumption - consumedQuantity;
			if (remainingConsumption < 0.0) {
				remainingConsumption = 0.0;
			}
		}

		BigDecimal sumResult = convertedQuantity(BigDecimal.valueOf(consumedQuantity));
		consumedQuantity = sumResult.doubleValue();

		BigDecimal convertedRemainingConsumption = conversionCoefficient.multiply(BigDecimal.valueOf(remainingConsumption));
		
		ViewUtils.setText(this, R.id.tvConsumedQuantityValue, consumedQuantity + " (" + consumptionUOMCode + ")");
		ViewUtils.setText(this, R.id.tvRemainingConsumtionQuantityValue,
			FormatUtils.toFineString(convertedRemainingConsumption) + " (" + consumptionUOMCode + ")"
		);
	}
	
	private void updateList() {
		// A new adapter is built each time loading finishes. Edits survive because they live in
		// consumedQuantities, not in the row views.
		if (ValidatorUtils.isTrue(consumptions)) {
			listAdapter = new PackageListAdapter(
				getApplicationContext(), consumptions
			);
			
			ListView listView = (ListView) findViewById(R.id.lvPackageList);
			listView.setAdapter(listAdapter);
		}
	}

	/**
	 * An edited value fits when it is no more than what the package still holds, or no more than
	 * that plus what this consumption already took from it. Example with converted amounts,
	 * package 3 and consumption 5: a value of 7 fits, and a value of 9 fails.
	 */
	private void validateQuantities() {
		Map.Entry<ProductionConsumption, BigDecimal> correctQuantity = MapUtils.find(consumedQuantities, new EntryClosure<Map.Entry<ProductionConsumption, BigDecimal>, Boolean>() {
			@Override
			public Boolean onEntry(Map.Entry<ProductionConsumption, BigDecimal> entry) {
				ProductionConsumption consumption = entry.getKey();
				net.raltevo.mobile.wms.pack.Package aPackage = consumption.pack;
				BigDecimal value = entry.getValue();

				BigDecimal inputValue;
				if (ValidatorUtils.isNotNull(value)) {
					inputValue = value;
				}
				else {
					inputValue = BigDecimal.ZERO;
				}

				boolean returnToPackage = inputValue.compareTo(convertedQuantity(consumption.consumedQuantity).add(convertedQuantity(aPackage.quantity))) <= 0;
				return ( ValidatorUtils.isNotNull(value)
					&& (value.doubleValue() <= convertedQuantity(aPackage.quantity).doubleValue() || returnToPackage));
			}
		});

		Map.Entry<ProductionConsumption, BigDecimal> incorrectQuantity = MapUtils.find(consumedQuantities, new EntryClosure<Map.Entry<ProductionConsumption, BigDecimal>, Boolean>() {
			@Override
			public Boolean onEntry(Map.Entry<ProductionConsumption, BigDecimal> entry) {
				ProductionConsumption consumption = entry.getKey();
				net.raltevo.mobile.wms.pack.Package aPackage = consumption.pack;
				BigDecimal value = entry.getValue();

				BigDecimal inputValue;
				if (ValidatorUtils.isNotNull(value)) {
					inputValue = value;
				}
				else {
					inputValue = BigDecimal.ZERO;
				}

				boolean moreThanWasInPackage = inputValue.compareTo(convertedQuantity(consumption.consumedQuantity).add(convertedQuantity(aPackage.quantity))) > 0;

				return ( value != null
					&& (value.doubleValue() > convertedQuantity(aPackage.quantity).doubleValue() && moreThanWasInPackage));
			}
		});

		// The button needs an entry that passes the first check and none that passes the second.
		// Rows with a null value pass neither check, so blanks alone never enable it.
		if (ValidatorUtils.isTrue(correctQuantity) && ValidatorUtils.isFalse(incorrectQuantity)) {
			enableConfirmButton();
		}
		else {
			disableConfirmButton();
		}
	}

	public void disableConfirmButton() {
		setEnabledToConfirmButton(false);
	}

	public void enableConfirmButton() {
		setEnabledToConfirmButton(true);
	}

	private void setEnabledToConfirmButton(Boolean enabled) {
		findViewById(R.id.confirmConsumption).setEnabled(enabled);
	}

	/**
	 * Sums the consumed quantity of every consumption on the same package id, in component units
	 * without conversion. It gives zero when ValidatorUtils.isTrue rejects the list.
	 */
	private Double getConsumedQuantity(net.raltevo.mobile.wms.pack.Package aPackage) {
		double result = 0;

		if (ValidatorUtils.isTrue(consumptions)) {
			List<ProductionConsumption> productionConsumptions = ListUtils.findAll(consumptions, new EntryClosure<ProductionConsumption, Boolean>() {
				@Override
				public Boolean onEntry(ProductionConsumption pc) {
					return pc.pack.id.equals(aPackage.id);
				}
			});

			result = ListUtils.sum(productionConsumptions, consumption -> {
				return ValidatorUtils.isTrue(consumption.consumedQuantity) ? consumption.consumedQuantity : BigDecimal.ZERO;
			}).doubleValue();

		}

		return result;
	}

	public BigDecimal convertedQuantity(BigDecimal inputQuantity) {
		// Result is rounded half-up to five decimals, so 1.234567 with coefficient 1 gives
		// 1.23457. Comparisons elsewhere therefore work on rounded converted values.
		return inputQuantity.multiply(conversionCoefficient).setScale(5,BigDecimal.ROUND_HALF_UP);
	}

	class PackageListAdapter extends ArrayAdapter<ProductionConsumption> {

		Context context;
		List<ProductionConsumption> data = null;
		
		public PackageListAdapter(Context context, List<ProductionConsumption> data) {
			super(context, R.layout.lv_machine_center_task_component_package_entry, data);
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call instead of reusing convertView, so each row
			// gets exactly one text watcher, bound to its own consumption.
			View view = getLayoutInflater().inflate(R.layout.lv_machine_center_task_component_package_entry, null);
			
			ProductionConsumption consumption = data.get(position);
			net.raltevo.mobile.wms.pack.Package aPackage = consumption.pack;

			ViewUtils.setText(view, R.id.tvSSCCValue, aPackage.logisticUnit.sscc);
			if (ValidatorUtils.isNotNull(aPackage.serialNumber)) {
				ViewUtils.setText(view, R.id.tvSNValue, aPackage.serialNumber);
			}
			else {
				view.findViewById(R.id.tvSNValue).setVisibility(View.GONE);
				view.findViewById(R.id.tvSNLabel).setVisibility(View.GONE);
			}

			if (ValidatorUtils.isNotNull(aPackage.batchNo)) {
				ViewUtils.setText(view, R.id.tvLotValue, aPackage.batchNo);
			}
			else {
				view.findViewById(R.id.tvLotValue).setVisibility(View.GONE);
				view.findViewById(R.id.tvLotLabel).setVisibility(View.GONE);
			}


			// Package and consumed amounts are shown converted but not rounded; only FormatUtils
			// formats them.
			ViewUtils.setText(view, R.id.tvQuantityValue, FormatUtils.toFineString(aPackage.quantity.multiply(conversionCoefficient)));

			BigDecimal consumedQuantity = consumption.consumedQuantity.multiply(conversionCoefficient);
			ViewUtils.setText(view, R.id.tvConsumedValue, FormatUtils.toFineString(consumedQuantity));

			final EditText consumptionEditText = (EditText) view.findViewById(R.id.etConsumptionValue);

			// The field is hidden when the package quantity is negative or the consumption's
			// converted amount is zero, so such rows cannot be edited.
			if (aPackage.quantity.doubleValue() < 0.0 || consumedQuantity.compareTo(BigDecimal.ZERO) == 0) {
				consumptionEditText.setVisibility(View.GONE);
			}

			// The stored edit is restored before the watcher is attached, so refilling a
			// re-created row does not write back into consumedQuantities.
			ViewUtils.setText(view, R.id.etConsumptionValue, consumedQuantities.get(consumption));
			updateText(view, consumption);

			consumptionEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					// A decimal comma is read as a point. Unparsable input, such as "1..5", is
					// stored as null, which keeps the key present but marks the entry as blank.
					BigDecimal value = s.toString().matches("\\d*[.,]?\\d*") ? NumberUtils.toBigDecimal(s.toString().replace(',', '.'), null) : null;
					consumedQuantities.put(consumption, value);

					updateText(view, consumption);
				}
			});

			return view;
		}

		private void updateText(View convertView, ProductionConsumption consumption) {
			// Total after edits: each consumption adds its edited value, or its converted stored
			// quantity when the edit is missing or null. The row turns red when its own value is
			// null or the total exceeds converted planned consumption, so an untouched row also
			// shows red.
			BigDecimal newConsumption = BigDecimal.valueOf((Double)ListUtils.sum(consumptions, o -> {
				return consumedQuantities.get(o) != null ? consumedQuantities.get(o) : convertedQuantity(o.consumedQuantity);
			}));
			BigDecimal plannedConsumption = convertedQuantity(component.plannedConsumption);

			BigDecimal value = consumedQuantities.get(consumption);
			boolean isValid = value != null && newConsumption.doubleValue() <= plannedConsumption.doubleValue();

			ViewUtils.setTextColor(convertView, R.id.etConsumptionValue, isValid ? Color.BLACK : Color.RED);

			validateQuantities();
		}
	}
}
