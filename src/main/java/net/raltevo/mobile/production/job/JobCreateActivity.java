/*
 * Screen for entering a new job. On creation it asks the backend for job types, job type groups
 * and projects, fills the group and project spinners with their "code" values, and rebuilds the
 * job type spinner each time a group is picked. The date field starts at today and is changed only
 * through a date dialog. The save handler turns the chosen codes back into ids from the loaded
 * lists, posts the job, and on success opens the job screen and closes this one. The three lists
 * are filled only by the load response, so the spinners and saving depend on that response having
 * arrived.
 */
package net.raltevo.mobile.production.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.DateUtils;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.StringUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.ui.ViewUtils;

public class JobCreateActivity extends AppCompatActivity {

	/**
	 * Raw maps from the create data set, read by "code", and for job types also by
	 * "jobTypeGroupCode" and "id"; null until the load response arrives.
	 */
	List<Map> jobTypesDataList;
	List<Map> jobTypesGroupsDataList;
	List<Map> projectsDataList;

	/**
	 * Busy indicator keyed by name; each add in this class is matched by a remove of the same key
	 * on both success and error.
	 */
	LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Utils.setupActionBar(this);
		setContentView(R.layout.activity_job_create);
		setTitle(getString(R.string.title_activity_job_create));

		Utils.makeFullScreen(this);
		ApplicationUtils.setKeepScreenOn(this, true);

		// Sends the request and sets up the date field; the spinners are filled later, from the
		// response callback.
		loadData();

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
	}

	private void loadData() {

		loadingSpinner.add("loadStatuses");

		JobQuery.getDataSetToCreateNewJob(new RequestResponseListener() {

			@Override
			public void onResponse(String responseString) {

				Map responseMap = DataUtils.jsonToMap(responseString);
				// A response without "result" makes the following get calls throw a
				// NullPointerException.
				Map result = (Map) responseMap.get("result");

				jobTypesDataList = (List<Map>) result.get("jobTypeDataList");
				jobTypesGroupsDataList = (List<Map>) result.get("jobTypeGroupDataList");
				projectsDataList = (List<Map>) result.get("projectDataList");

				loadingSpinner.remove("loadStatuses");

				setSpinners();

			}

			@Override
			public void onResponseError(Exception ex) {

				loadingSpinner.remove("loadStatuses");
				MessageUtils.showMessageDialog(JobCreateActivity.this, ex.getMessage());

			}
		});

		// Runs right after the request is sent, not when it returns, so the date field is ready
		// while data loads.
		EditText date = findViewById(R.id.etTimeValue);
		// Defaults to today in the same yyyy-MM-dd pattern that onSave parses.
		date.setText(DateUtils.format(new Date(), "yyyy-MM-dd"));

		init();

	}

	private void setSpinners() {

		// With no groups, saving is disabled and an error is shown, but the project spinner below
		// is still filled.
		if (jobTypesGroupsDataList.size() > 0) {

			List<String> jobTypeGroupCodeList = new ArrayList<>();

			for (Map jobTypeGroupData : jobTypesGroupsDataList) {
				jobTypeGroupCodeList.add((String) jobTypeGroupData.get("code"));
			}

			// Codes are added in list order, so a spinner position equals a list index; the
			// selection listener depends on this to find the group.
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout, jobTypeGroupCodeList);
			Spinner jobTypeGroupSpinner = findViewById(R.id.jobTypeGroupSpinner);
			arrayAdapter.setDropDownViewResource(R.layout.spinner_item_layout);
			jobTypeGroupSpinner.setAdapter(arrayAdapter);

			// Spinner reports its initial selection through onItemSelected after the adapter is
			// set, which fills the job type spinner for the first group without a separate call.
			jobTypeGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					Map jobTypeGroupData = jobTypesGroupsDataList.get(position);

					setJobTypesSpinner((String) jobTypeGroupData.get("code"));

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

		} else {

			findViewById(R.id.jobSaveButton).setEnabled(false);
			showError(getString(R.string.no_job_type_for_select));

		}

		// Projects are optional; an empty list gives an empty spinner, which onSave treats as no
		// project.
		List<String> projectCodeList = new ArrayList<>();

		for (Map projectData : projectsDataList) {
			projectCodeList.add((String) projectData.get("code"));
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout, projectCodeList);
		arrayAdapter.setDropDownViewResource(R.layout.spinner_item_layout);
		Spinner projectSpinner = findViewById(R.id.projectSpinner);
		projectSpinner.setAdapter(arrayAdapter);

	}

	/**
	 * Keeps the job types whose "jobTypeGroupCode" equals the group code; whether any match
	 * decides the save button, e.g. group "A" when all types belong to "B" leaves the spinner
	 * empty, disables saving and shows an error.
	 */
	private void setJobTypesSpinner(String jobTypeGroupCode) {

		List<Map> jobTypesByGroup = ListUtils.findAll(jobTypesDataList, o -> Objects.equals(o.get("jobTypeGroupCode"), jobTypeGroupCode));

		Spinner jobTypeSpinner = findViewById(R.id.jobTypeSpinner);

		if (jobTypesByGroup.size() > 0) {

			List<String> jobTypeCodeList = new ArrayList<>();

			for (Map map : jobTypesByGroup) {
				jobTypeCodeList.add((String) map.get("code"));
			}

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout, jobTypeCodeList);
			arrayAdapter.setDropDownViewResource(R.layout.spinner_item_layout);
			jobTypeSpinner.setAdapter(arrayAdapter);

			findViewById(R.id.jobSaveButton).setEnabled(true);

		} else {
			// With no adapter, getSelectedItem returns null, so onSave reports that no job type is
			// selected.
			jobTypeSpinner.setAdapter(null);

			findViewById(R.id.jobSaveButton).setEnabled(false);
			showError(getString(R.string.no_job_type_for_select));
		}

	}

	private void init() {

		EditText time = findViewById(R.id.etTimeValue);

		// Not focusable, so the keyboard never edits it and a tap opens the date dialog instead.
		time.setFocusable(false);

		time.setOnClickListener(view -> MessageUtils.showDateDialog(this, (datePicker, year, monthOfYear, dayOfMonth) -> {

			// The picker's month is zero-based, hence the +1; month 0 and day 5 give "-01-05".
			String date = year + "-" + StringUtils.leadingZeros(monthOfYear + 1, 2) + "-" + StringUtils.leadingZeros(dayOfMonth, 2);
			time.setText(date);

		}));

	}

	/**
	 * Passes the new id with "showDialog" set, and finishes so Back does not return to the filled
	 * form.
	 */
	public void proceedToChangeStatus(Long jobId) {

		Intent intent = new Intent(this, JobActivity.class);
		intent.putExtra("jobId", jobId);
		intent.putExtra("showDialog", true);
		startActivity(intent);

		finish();

	}

	/**
	 * Reads the three text fields, requires a selected job type, converts date and hours, maps
	 * codes to ids and posts the job; a date or hours value that ValidatorUtils.isTrue rejects is
	 * sent as null.
	 */
	public void onSave(View view) {

		String description = ViewUtils.getText(this, R.id.etDescriptionValue);
		String plannedStart = ViewUtils.getText(this, R.id.etTimeValue);
		String duration = ViewUtils.getText(this, R.id.etHoursValue);

		if (ValidatorUtils.isNotNull(((Spinner) findViewById(R.id.jobTypeSpinner)).getSelectedItem())) {

			final String jobTypeValue = ((Spinner) findViewById(R.id.jobTypeSpinner)).getSelectedItem().toString();
			final Spinner projectSpinner = findViewById(R.id.projectSpinner);
			// An empty project spinner gives "", which skips the lookup and leaves projectId null.
			final String projectValue = ValidatorUtils.isNotNull(projectSpinner.getSelectedItem()) ? projectSpinner.getSelectedItem().toString() : "";

			Date plannedStartValue = null;

			if (ValidatorUtils.isTrue(plannedStart)) {
				plannedStartValue = DateUtils.parse(plannedStart, "yyyy-MM-dd");
			}

			BigDecimal durationValue = null;

			if (ValidatorUtils.isTrue(duration)) {
				// A decimal comma is read as a point. Hours text that is not a decimal number, such
				// as a lone separator, is refused with a message and nothing is sent.
				if (!duration.matches("\\d+[.,]?\\d*|[.,]\\d+")) {
					showError(getString(R.string.error_duration_not_a_number, duration));
					return;
				}
				durationValue = new BigDecimal(duration.replace(',', '.'));
			}

			// Codes are matched against the loaded lists; ids are read as Double and narrowed to
			// long.
			Map jobType = ListUtils.find(jobTypesDataList, o -> Objects.equals(o.get("code"), jobTypeValue));
			Map project = projectValue.equals("") ? null : ListUtils.find(projectsDataList, o -> Objects.equals(o.get("code"), projectValue));

			Long projectId = null;

			if (ValidatorUtils.isNotNull(project)) {
				projectId = ((Double) project.get("id")).longValue();
			}

			loadingSpinner.add("create");

			JobCommand.create(description, plannedStartValue, durationValue, ((Double) jobType.get("id")).longValue(), projectId, new RequestResponseListener() {

				@Override
				public void onResponse(String responseString) {

					loadingSpinner.remove("create");

					Map responseMap = DataUtils.jsonToMap(responseString);

					Map result = (Map) responseMap.get("result");

					// The new job's id is read from "jobId" inside the response's "result".
					proceedToChangeStatus(((Double) result.get("jobId")).longValue());

				}

				@Override
				public void onResponseError(Exception ex) {

					loadingSpinner.remove("create");
					MessageUtils.showMessageDialog(JobCreateActivity.this, ex.getMessage());

				}
			});

		} else {

			// Also reached when the chosen group had no job types and the spinner was cleared.
			MessageUtils.showMessageDialog(this, getString(R.string.job_type_not_selected));

		}

	}

	/**
	 * Shows the text in a message dialog; used for the empty-list and invalid-hours cases.
	 */
	public void showError(String errorMessage) {
		MessageUtils.showMessageDialog(this, errorMessage);
	}

}
