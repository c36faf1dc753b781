/*
 * Screen listing the current employee's jobs. Each resume requests the list again and installs a
 * new adapter, so coming back from another screen shows fresh data. Rows show document number,
 * type, status, planned start, project and description from raw maps, and tapping a row opens the
 * job screen for that row's id. The new-job button, row taps and the home menu item all navigate
 * through ApplicationUtils.startClearedActivity.
 */
package net.raltevo.mobile.production.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.DateUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.ui.ViewUtils;

public class JobListActivity extends AppCompatActivity {

	List<Job> jobs;
	/**
	 * The list from the latest response, replaced on every load.
	 */
	List<Map> jobDataList;

	LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_job_list);
		ApplicationUtils.setKeepScreenOn(this, true);

		setTitle(getString(R.string.jobs));

		Utils.makeFullScreen(getWindow().getDecorView());

	}

	@Override
	protected void onResume() {

		// Loading here rather than in onCreate repeats the request whenever the screen returns to
		// the foreground.
		loadData();
		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Only the home item is handled here; any other item goes to the superclass.
			case R.id.action_home:
				ApplicationUtils.startClearedActivity(MainActivity.class);
				return true;

		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
	}

	private void loadData() {

		loadingSpinner.add("loadJobs");

		JobQuery.getJobListData(new RequestResponseListener() {

			@Override
			public void onResponse(String responseString) {

				Map responseMap = DataUtils.jsonToMap(responseString);
				// Here "result" is the list itself, unlike the create data set, where it is a map
				// of lists.
				jobDataList = (List<Map>) responseMap.get("result");

				ListView listView = findViewById(R.id.lvJobs);
				listView.setAdapter(new JobListAdapter(JobListActivity.this, jobDataList));

				loadingSpinner.remove("loadJobs");

			}

			@Override
			public void onResponseError(Exception ex) {

				loadingSpinner.remove("loadJobs");
				MessageUtils.showMessageDialog(JobListActivity.this, ex.getMessage());

			}
		});

	}

	public void onNewJob(View view) {
		Intent intent = new Intent(this, JobCreateActivity.class);
		ApplicationUtils.startClearedActivity(intent);
	}

	class JobListAdapter extends ArrayAdapter<Map> {

		Context context;
		List<Map> data;

		public JobListAdapter(Context context, List<Map> data) {

			super(context, R.layout.lv_job_entry, data);

			this.context = context;
			this.data = data;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.lv_job_entry, null);

			Map jobData = data.get(position);

			ViewUtils.setText(view, R.id.tvDocumentNoValue, jobData.get("documentNo"));
			ViewUtils.setText(view, R.id.tvJobTypeValue, jobData.get("jobTypeCode"));
			ViewUtils.setText(view, R.id.tvStatusValue, jobData.get("statusCode"));
			// plannedStart is read as milliseconds since the epoch held in a Double and shown in
			// local time; a null value leaves the cell empty.
			ViewUtils.setText(view, R.id.tvPlannedStartValue, ValidatorUtils.isNotNull(jobData.get("plannedStart")) ? DateUtils.format(new Date(((Double) jobData.get("plannedStart")).longValue()), "yyyy-MM-dd HH:mm:ss") : "");
			ViewUtils.setText(view, R.id.tvProjectValue, jobData.get("projectCode"));


			ViewUtils.setText(view, R.id.tvDescriptionValue, jobData.get("description"));

			// The lambda captures this row's map, so a tap opens the job with that row's id.
			view.setOnClickListener((v) -> {

				Intent intent = new Intent(JobListActivity.this, JobActivity.class);
				intent.putExtra("jobId", ((Double) jobData.get("id")).longValue());
				ApplicationUtils.startClearedActivity(intent);

			});

			return view;
		}
	}

}
