/*
 * Shows a form for creating a machine-center task from the production lot routes handed over by
 * the launching intent. onCreate reads three values: the machine center (the intent extra, else
 * the shared preference), the operation code and the route list. It then builds one table row per
 * route and asks the backend for a proposed task number and description. Both buttons post the
 * task number, machine center, operation and route ids to create the task. The execute path then
 * starts that task with the signed-in employee and opens the task screen, while the other returns
 * to the task list. Each request adds a LoadingBar key and removes it in both callbacks.
 */
package net.raltevo.mobile.production.mtask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.production.MainActivity;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.lot.ProductionLotRoute;
import net.raltevo.mobile.ui.ViewUtils;

public class MachineCenterTaskCreateActivity extends AppCompatActivity {

  String machineCenterCode;
  String operationCode;
  /**
   * Comes from the "lotRouteList" intent extra; onCreate, getTaskNo and each create click call
   * size() on it, so the extra must be present.
   */
  volatile ArrayList<ProductionLotRoute> lotRouteList;
  String taskCode;
  /**
   * Spinner attached to R.id.mainLayout and driven by string keys, so overlapping requests
   * ("taskNo", "createTask", "executeTask") each hold it until their own key is removed.
   */
  LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
  /**
   * Opaque black applied to every cell built in setProductionOrdersInfo.
   */
  private int colorBlack = Color.rgb(0, 0, 0);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ApplicationUtils.setKeepScreenOn(this, true);

    // Fills machineCenterCode before it is shown below and before getTaskNo sends it.
    getMachineCenterCode();

    operationCode = (String) ActivityUtils.getExtra(this, "operation");
    lotRouteList = (ArrayList<ProductionLotRoute>) ActivityUtils.getExtra(this, "lotRouteList");

    // Must come before setProductionOrdersInfo and the setText calls, which look up views inside
    // this layout.
    setContentView(R.layout.activity_machine_center_task_create);

    setProductionOrdersInfo();
    ViewUtils.setText(this, R.id.tvOperationValue, operationCode);
    ViewUtils.setText(this, R.id.tvMachineCenterValue, machineCenterCode);
    // Returns at once; the task number and description views are filled later, when the response
    // arrives.
    getTaskNo();

    Utils.makeFullScreen(this);

    setTitle(getString(R.string.create_machine_center_task));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.home_menu, menu);
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_home:
        // Goes back to MainActivity through ApplicationUtils.startClearedActivity.
        ApplicationUtils.startClearedActivity(MainActivity.class);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the base context with the app's chosen language before any resources are read, so
    // getString returns the localized labels.
    super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
  }

  private void getMachineCenterCode() {
    Map pref = ApplicationUtils.getSharedPreferences();
    // A non-null "MachineCenter" extra wins; otherwise the "machineCenter" shared preference is
    // used, and that can be null if it was never stored.
    machineCenterCode = ValidatorUtils.isNotNull(ActivityUtils.getExtra(this, "MachineCenter")) ? (String) ActivityUtils.getExtra(this, "MachineCenter") : (String) pref.get("machineCenter");
  }

  private void getTaskNo() {
    loadingSpinner.add("taskNo");
    ArrayList<Long> lotRouteIdList = new ArrayList<>();
    // Only the route ids are sent, in the same order as lotRouteList.
    for(int i = 0; i < lotRouteList.size(); i++){
      lotRouteIdList.add(lotRouteList.get(i).id);
    }
    MachineCenterTaskQuery.getPreliminaryDataForNewTask(machineCenterCode, operationCode, lotRouteIdList, new RequestResponseListener() {
      @Override
      public void onResponse(String response) {
        loadingSpinner.remove("taskNo");
        // Expects JSON shaped like {"result": {"taskNo": ..., "description": ...}}; taskCode stays
        // null until this runs.
        Map responseMap = DataUtils.jsonToObject(response, Map.class);

        Map result = (Map) responseMap.get("result");
        taskCode = (String) result.get("taskNo");
        TextView taskNoValue = findViewById(R.id.tvMachineCenterTaskValue);
        taskNoValue.setText(taskCode);

        String taskDescription = (String) result.get("description");
        TextView taskDescriptionValue = findViewById(R.id.tvMachineCenterTaskDescriptionValue);
        taskDescriptionValue.setText(taskDescription);
      }

      @Override
      public void onResponseError(Exception error) {
        loadingSpinner.remove("taskNo");
        showError(error);
      }
    });
  }

  private void setProductionOrdersInfo() {
    // getDimension returns pixels, which is why each setTextSize below uses COMPLEX_UNIT_PX.
    float textSize = getResources().getDimension(R.dimen.smaller_text_size);
    TableLayout tl = findViewById(R.id.tlProductionOrderList);
    ProductionLotRoute productionLotRoute;
    int listSize = lotRouteList.size();
    // One row per lot route; a route list of size 3 adds three rows after whatever rows the layout
    // already holds.
    for (int i = 0; i < listSize; i++) {
      productionLotRoute = lotRouteList.get(i);

      TableRow tr = new TableRow(this);
      TextView tvProductionOrderNoLabel = new TextView(this);
      String documentNo = productionLotRoute.productionOrder.documentNo;
      tvProductionOrderNoLabel.setText(documentNo);
      tvProductionOrderNoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      tvProductionOrderNoLabel.setTextColor(colorBlack);

      TextView tvPackageLabel = new TextView(this);
      String packageString = productionLotRoute.productionOrderPackage.toString();
      tvPackageLabel.setText(packageString);
      tvPackageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      tvPackageLabel.setTextColor(colorBlack);

      TextView tvStatusLabel = new TextView(this);
      String status = productionLotRoute.productionOrder.status.toString();
      // Turns the status name into a localized label; names outside the five known ones show as an
      // empty cell.
      String statusString = getTranslatedStatus(status);
      tvStatusLabel.setText(statusString);
      tvStatusLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      tvStatusLabel.setTextColor(colorBlack);

      TextView tvQtyLabel = new TextView(this);
      String sizeString = FormatUtils.toFineString(productionLotRoute.productionLot.size);
      tvQtyLabel.setText(sizeString);
      tvQtyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      tvQtyLabel.setTextColor(colorBlack);
      tvQtyLabel.setGravity(Gravity.CENTER);

      // The add order sets the columns as order number, package, quantity, status, which differs
      // from the order the views are created in.
      tr.addView(tvProductionOrderNoLabel);
      tr.addView(tvPackageLabel);
      tr.addView(tvQtyLabel);
      tr.addView(tvStatusLabel);

      tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }
  }

  public void showError(Exception error) {
    MessageUtils.showMessageDialog(this, error.getMessage());
  }

  private String getTranslatedStatus(String status) {
    String statusString = "";
    // String switch; a status such as "CANCELLED" matches no case and returns "".
    switch (status) {
      case "NEW":
        statusString = getString(R.string.production_order_status_NEW);
        break;
      case "ESTIMATED":
        statusString = getString(R.string.production_order_status_ESTIMATED);
        break;
      case "CONFIRMED":
        statusString = getString(R.string.production_order_status_CONFIRMED);
        break;
      case "FINISHED":
        statusString = getString(R.string.production_order_status_FINISHED);
        break;
      case "DONE":
        statusString = getString(R.string.production_order_status_DONE);
        break;
    }
    return statusString;
  }

  /**
   * Public, with a View parameter, which is the form an android:onClick handler needs; creates the
   * task only.
   */
  public void onCreateNewTaskClick(View view) {
    createNewTaskAndExecute(false);
  }

  /**
   * Same request as the plain create, then starts the new task at once.
   */
  public void onCreateNewTaskAndExecuteClick(View view) {
    createNewTaskAndExecute(true);
  }

  /**
   * execute is unboxed in the callback, so passing null would throw there rather than pick a
   * branch.
   */
  public void createNewTaskAndExecute(Boolean execute) {
    loadingSpinner.add("createTask");
    ArrayList<Long> lotRouteIdList = new ArrayList<>();
    for(int i = 0; i < lotRouteList.size(); i++){
      lotRouteIdList.add(lotRouteList.get(i).id);
    }
    // Sends whatever taskCode holds at click time: the number proposed by getTaskNo, or null if
    // that response has not arrived or failed.
    MachineCenterTaskAction.createNewTask(taskCode, machineCenterCode, operationCode, lotRouteIdList, new RequestResponseListener() {
      @Override
      public void onResponse(String response) {
        loadingSpinner.remove("createTask");
        // The parsed task's id is what executeTask sends to start it.
        MachineCenterTask machineCenterTask = DataUtils.jsonToObject(response, MachineCenterTask.class);
        if (execute) {
          executeTask(machineCenterTask);
        } else {
          redirectToMachineTaskList();
        }
      }

      @Override
      public void onResponseError(Exception error) {
        loadingSpinner.remove("createTask");
        showError(error);
      }
    });
  }

  private void executeTask(MachineCenterTask machineCenterTask) {
    // Disabled while starting the task. On success they stay disabled because the screen is left;
    // on error they are enabled again so the user can retry.
    setEnabledToButtons(false);
    loadingSpinner.add("executeTask");

    ArrayList<Employee> techList = new ArrayList<>();
    // The current employee is the only technician sent.
    techList.add(ApplicationUtils.getEmployee());
    MachineCenterTaskAction.executeInSelectedMachineCenter(machineCenterTask.id, machineCenterCode, techList, new RequestResponseListener() {
      @Override
      public void onResponse(String response) {
        loadingSpinner.remove("executeTask");
        // Marked EXECUTING locally after the server accepts, so the next screen receives the task
        // already in that state without fetching it again.
        machineCenterTask.status = MachineCenterTask.EnumMachineCenterTaskStatus.EXECUTING;
        redirectToMachineTask(machineCenterTask);
      }

      @Override
      public void onResponseError(Exception error) {
        loadingSpinner.remove("executeTask");
        showError(error);
        setEnabledToButtons(true);
      }
    });

  }

  private void setEnabledToButtons(Boolean enabled) {
    findViewById(R.id.createNewTaskButton).setEnabled(enabled);
    findViewById(R.id.createNewTaskAndExecuteButton).setEnabled(enabled);
  }

  private void redirectToMachineTask(MachineCenterTask machineCenterTask) {
    Intent intent = new Intent(this, MachineCenterTaskActivity.class);
    intent.putExtra("MachineCenterTask", machineCenterTask);
    intent.putExtra("MachineCenter", machineCenterCode);
    // If MachineCenterTaskActivity is already in the back stack, the activities above it,
    // including this one, are finished instead of stacking a second copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  private void redirectToMachineTaskList() {
    ApplicationUtils.startClearedActivity(MachineCenterTaskListActivity.class);
  }
}
