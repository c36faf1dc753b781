package net.raltevo.mobile.production.component;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.NumberUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.lot.ProductionLotComponent;
import net.raltevo.mobile.production.lot.ProductionLotComponentAction;
import net.raltevo.mobile.production.lot.ProductionLotComponentQuery;
import net.raltevo.mobile.production.mtask.TaskWebSocketHelper;
import net.raltevo.mobile.production.task.ProductionTask;
import net.raltevo.mobile.ui.ViewUtils;

/**
 * Lists the components of a task's production lot route and lets the user enter quantities, which
 * are sent as component replacements for the machine center task.
 */
public class ComponentListActivity extends AppCompatActivity {

    
    ProductionTask task;
    Long machineCenterTaskId;
    TaskWebSocketHelper taskWebSocketHelper;
    ComponentListAdapter listAdapter;
    /**
     * Each add uses a key; the remove with the same key is called on both success and error, so
     * the spinner stops either way.
     */
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_component_list);
        
        //keep screen on
        ApplicationUtils.setKeepScreenOn(this, true);
        
        //get production task and machine center task id from intent
        task = (ProductionTask) getIntent().getSerializableExtra("ProductionTask");
        machineCenterTaskId = (Long) ActivityUtils.getExtra(this, "machineCenterTaskId");
        // Requires the intent to carry a "ProductionTask" with its production lot route set;
        // without them this line throws.
        Long productionLotRouteId = task.productionLotRoute.id;

        //display the back action
        setupActionBar();
        
        //display task description
        ViewUtils.setText(this, R.id.tvTaskDescription, getString(R.string.components)
                + ": " + task + " - " + task.productionOrderRoute.standardOperation.description);

        //list all components by production lot route id
        loadingSpinner.add("components");
        // The adapter is created only in this callback, after the response arrives.
        ProductionLotComponentQuery.getComponents(productionLotRouteId, new RequestResponseListener() {

            @Override
            public void onResponse(String jsonString) {

                //data object
                Map<String, Object> dataObjects = DataUtils.jsonToMap(jsonString);

                //init the list
                List<ProductionLotComponent> components = DataUtils.mapToObjects((List) dataObjects.get("result"), ProductionLotComponent.class);
                initDataList(components);

                //stop spinner
                loadingSpinner.remove("components");

            }

            @Override
            public void onResponseError(Exception ex) {

                //display error message dialog
                MessageUtils.showMessageDialog(ComponentListActivity.this, ex.getMessage());
                loadingSpinner.remove("components");

            }

        });
        
    }

    private void setupActionBar() {

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The Up button just finishes this activity and returns to the previous one, rather than
        // navigating up a hierarchy.
        if (id == android.R.id.home) {
            
            finish();
            return true;
            
        }

        return super.onOptionsItemSelected(item);
        
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that resources load in the app's selected language before any
        // view is inflated.
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    /**
     * Register task WebSocket events.
     */
    @Override
    protected void onResume() {

        super.onResume();

        //register task WebSocket events
        taskWebSocketHelper = new TaskWebSocketHelper(this, machineCenterTaskId);
        // A new helper is created on every resume, because onPause disconnects the old one.
        taskWebSocketHelper.connect();

    }

    /**
     * Unregister task WebSocket events.
     */
    @Override
    protected void onDestroy() {

        //unregister task WebSocket helper
        taskWebSocketHelper.disconnect();
        
        //call super to finish the destroy process
        super.onDestroy();

    }

    /**
     * Disconnects on every pause so that task events are not handled while the activity is in the
     * background.
     */
    @Override
    protected void onPause() {

        //unregister task WebSocket helper
        taskWebSocketHelper.disconnect();
        
        //call super to pause the activity
        super.onPause();

    }
    
    /**
     * Init the data list.
     * 
     * @param dataList List of production lot components
     */
    private void initDataList(List<ProductionLotComponent> dataList) {

        //find the RecyclerView object
        RecyclerView rvComponentList = (RecyclerView) findViewById(R.id.rvComponentList);

        //set dataList to the ListAdapter
        listAdapter = new ComponentListAdapter(this, dataList);
        rvComponentList.setAdapter(listAdapter);
        // The cache size equals the list size, so rows scrolled out of view keep their views and
        // the quantity typed into each one.
        rvComponentList.setItemViewCacheSize(dataList.size());
        // The layout manager and divider use the application context rather than the activity.
        rvComponentList.setLayoutManager(new LinearLayoutManager(ApplicationUtils.getAppContext()));
        DividerItemDecoration itemDecorator = new DividerItemDecoration(ApplicationUtils.getAppContext(), DividerItemDecoration.VERTICAL);
        rvComponentList.addItemDecoration(itemDecorator);

    }

    /**
     * Get component data from the adapter and create component replacements.
     *
     * @param view The clicked append button
     */
    public void onAppendButtonClick(View view) {

        // Before the components have loaded, or after their load failed, nothing can be entered.
        if (listAdapter == null) return;

        //get data from adapter
        Map<Long, BigDecimal> componentQuantityData = listAdapter.getComponentQuantityData();

        //do append action
        if (componentQuantityData.size() > 0) {

            //start add-spinner
            loadingSpinner.add("create");

            //disable append button
            Button appendButton = (Button) view.findViewById(R.id.btAppendComponent);
            // The button stays disabled while the request runs, so a second tap cannot send the
            // same replacements twice.
            appendButton.setEnabled(false);

            //make create REST request
            ProductionLotComponentAction.createReplacements(machineCenterTaskId, componentQuantityData, new RequestResponseListener() {

                @Override
                public void onResponse(String jsonString) {

                    //enable button and display the success message
                    appendButton.setEnabled(true);
                    MessageUtils.showToastMessage(ComponentListActivity.this, getString(R.string.component_replacement_created), MessageUtils.MessageType.SUCCESS);

                    //stop add-spinner and finish activity
                    loadingSpinner.remove("create");
                    // Finishing on success discards the entered quantities; the list is not
                    // reloaded.
                    ComponentListActivity.this.finish();

                }

                @Override
                public void onResponseError(Exception ex) {

                    //enable button and display error dialog
                    MessageUtils.showMessageDialog(ComponentListActivity.this, ex.getMessage());
                    // The activity stays open on error, so the entered quantities can be sent
                    // again.
                    appendButton.setEnabled(true);

                    //stop spinner
                    loadingSpinner.remove("create");

                }

            });

        }

    }


    /**
     * The component list adapter.
     */
    public static class ComponentListAdapter extends RecyclerView.Adapter<ComponentListAdapter.ViewHolder> {

        List<ProductionLotComponent> componentData;
        Context context;

        /**
         * Maps component id to the entered quantity; only positive quantities are ever put in.
         */
        private Map<Long, BigDecimal> componentQuantityData;

        /**
         * The view holder class.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }

        }

        // Constructor
        public ComponentListAdapter(Context context, List<ProductionLotComponent> componentData) {
            this.componentData = componentData;
            this.context = context;
            this.componentQuantityData = new HashMap<>();
        }

        private Context getContext() {
            return context;
        }

        @Override
        public ComponentListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Get the context and inflate the custom layout
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View contactView = inflater.inflate(R.layout.lv_component_entry, parent, false);

            // Return a new holder instance
            ViewHolder viewHolder = new ViewHolder(contactView);

            return viewHolder;

        }

        // Involves populating data into the item through holder
        @Override
        public void onBindViewHolder(final ComponentListAdapter.ViewHolder viewHolder, int position) {

            // Get the data model based on position
            final ProductionLotComponent component = componentData.get(position);
            final View rootView = viewHolder.itemView;

            // Find the views
            final EditText quantityEditText = (EditText) rootView.findViewById(R.id.etComponentQuantity);
            
            // Fill view with data
            ViewUtils.setText(rootView, R.id.tvComponentValue, component.toString());

            // The text changed event
            quantityEditText.addTextChangedListener(new TextWatcher(){

                public void afterTextChanged(Editable s) {
                    
                    //remove all non-numeric characters
                    String text = quantityEditText.getText().toString().replaceAll("[^0-9.,]", "");

                    if (text.length() > 0) {

                        //set quantity from text; text with more than one separator, such as
                        //"1..5", is not a number and counts as zero
                        BigDecimal quantity  = text.matches("\\d*[.,]?\\d*") ? NumberUtils.toBigDecimal(text.replace(',', '.'), BigDecimal.ZERO) : BigDecimal.ZERO;

                        // Only positive quantities are stored, keyed by component id, and a later
                        // entry overwrites the earlier one.
                        if (quantity.compareTo(BigDecimal.ZERO) > 0) {
                            componentQuantityData.put(component.id, quantity);
                        } else componentQuantityData.remove(component.id);

                    } else {
                        
                        // Clearing the field removes the component, so it is left out of the
                        // replacement request.
                        componentQuantityData.remove(component.id);
                        
                    }

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    
                }

            });

        }

        // Return the total count of items
        @Override
        public int getItemCount() {
            // The row count follows the list given at construction, which the adapter never
            // changes.
            return componentData.size();
        }

        /**
         * Returns the live map, not a copy; the activity reads it when the append button is
         * clicked.
         */
        public Map<Long, BigDecimal> getComponentQuantityData() {
            return componentQuantityData;
        }

    }
    
}
