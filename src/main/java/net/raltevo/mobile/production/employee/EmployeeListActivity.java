package net.raltevo.mobile.production.employee;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.login.Employee;
import net.raltevo.mobile.login.EmployeeQuery;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;

/**
 * Lists the employees of the logged-in user's machine center, one "code - full name" row each.
 */
public class EmployeeListActivity extends AppCompatActivity {

    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_list);
        setTitle(getString(R.string.employee_list_title));
        Utils.setupActionBar(this);
        ApplicationUtils.setKeepScreenOn(this, true);
        loadData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    private void loadData() {
        loadingSpinner.add("loadEmployees");
        EmployeeQuery.getEmployeesForMachineCenter(new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                Map responseMap = DataUtils.jsonToMap(response);
                List<Employee> employees = DataUtils.mapToObjects((List) responseMap.get("result"), Employee.class);
                List<String> rows = new ArrayList<>();
                for (Employee employee : employees) {
                    rows.add(employee.code + " - " + employee.fullName());
                }
                ListView listView = findViewById(R.id.lvEmployees);
                listView.setAdapter(new ArrayAdapter<>(EmployeeListActivity.this, android.R.layout.simple_list_item_1, rows));
                loadingSpinner.remove("loadEmployees");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("loadEmployees");
                MessageUtils.showMessageDialog(EmployeeListActivity.this, error.getMessage());
            }
        });
    }
}
