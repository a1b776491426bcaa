/*
 * Shows two lists of escalation contacts: the user's own (local) contacts, which can be reordered
 * and deleted, and a read-only global list. onCreate starts a chain in which a successful local
 * request caches the list as JSON under the preference key "MyObject", renders it, and only then
 * requests the global list. Reordering compares the new identifier order against that cache,
 * rewrites the cache and sends a priority update when the order differs. After a delete, the list
 * is redrawn from the cache. A stored "escalation_status" of "0" hides the add button and builds
 * the local list without drag or swipe.
 */
package com.quameren.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Session;
import com.quameren.adapter.GlobalUserRecyclerViewAdapter;
import com.quameren.adapter.LocalUserRecyclerViewAdapter;
import com.quameren.database.DatabaseHelper;
import com.quameren.escalationModule.SwipeAndDragHelper;
import com.quameren.interfaces.OnBackPressDataChange;
import com.quameren.model.UserEscalationModel.UserData;
import com.quameren.model.UserEscalationModel.UserEscalationFinalResponse;
import com.quameren.model.escalation.AddUserEscalationResponse;
import com.quameren.model.escalation.Datum;
import com.quameren.model.escalation.UserEscalation;
import com.quameren.networking.WebRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class EscalationActivity extends OrbisActivity implements OnBackPressDataChange, LocalUserRecyclerViewAdapter.OnItemClickListener {

    RecyclerView recyclerViewLocalContacts;
    GlobalUserRecyclerViewAdapter globalUserRecyclerViewAdapter;
    RecyclerView recyclerViewGlobalContacts;
    ItemTouchHelper touchHelper;
    private ImageView ivBack,ivBackProgress;
    /**
     * Holds the "L_INDEX" preference, which is re-read before each request and sent as its first
     * argument.
     */
    private String indexStatus = "";
    /**
     * Last successful local response; the non-empty-value branch of onItemDelete redraws from it,
     * so that path relies on a local fetch having completed.
     */
    private UserEscalationFinalResponse userEscalationFinalResponse;
    Call<UserEscalationFinalResponse> userLocalEscalationCall;
    Call<UserEscalation> userGlobalEscalationCall;
    private UserEscalation userEscalationModel;
    private TextView txtAddNewContact;
    WebRequest mWebRequest;
    Call<AddUserEscalationResponse> deleteEscalation;
    Call<AddUserEscalationResponse> updatePriority;
    private LinearLayout rlPreApiload;
    /**
     * Static, so it is shared by every instance of this activity; onDragCompleteListener sets it
     * first to the pre-drag cached list and then to the re-read new order.
     */
    public static List<UserData> oldList = new ArrayList<UserData>();
    /**
     * When true, getLocalContactApi does not show the loading layout; onItemDelete sets it and a
     * successful local response clears it.
     */
    private boolean byDelete = false;

    private TextView txtNodata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escalation);
        databaseHelper = new DatabaseHelper(this);

        Session session = new Session(this);

        // Registers this activity with Session so that backPressClick can be called back.
        session.setOnBackPressDataChange(this);

        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        recyclerViewLocalContacts = findViewById(R.id.recyclerViewLocalContacts);
        recyclerViewGlobalContacts = findViewById(R.id.recyclerViewGlobalContacts);
        rlPreApiload = findViewById(R.id.rlPreApiload);
        ivBack = findViewById(R.id.ivBack);
        ivBackProgress = findViewById(R.id.ivBackProgress);
        txtNodata = findViewById(R.id.txtNodata);
        txtAddNewContact = findViewById(R.id.txtAddNewContact);
        ivBackProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both back buttons and onBackPressed set this DashboardActivity flag before
                // leaving; backPressClick does not.
                DashboardActivity.onbackPressForFingerPrint = true;
              finish();
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DashboardActivity.onbackPressForFingerPrint = true;
                finish();
            }
        });

        txtAddNewContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EscalationActivity.this, AddEscalationActivity.class));
            }
        });

        // A missing key reads as "", so the add button is shown unless the stored status is
        // exactly "0" (ignoring case).
        if (preferences.getString("escalation_status", "").equalsIgnoreCase("0")) {
            txtAddNewContact.setVisibility(View.GONE);
        } else {
            txtAddNewContact.setVisibility(View.VISIBLE);
        }

        // Starts the local-then-global request chain.
        getLocalContactApi();
    }

    /**
     * The loading layout is hidden again by the global callback, or here only on a successful
     * local response.
     */
    public void getLocalContactApi() {
        if(!byDelete) {
            rlPreApiload.setVisibility(View.VISIBLE);
        }
        mWebRequest = WebRequest.getSingleton(EscalationActivity.this);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // An absent "L_INDEX" is sent as an empty string.
        indexStatus = preferences.getString("L_INDEX", "");
        userLocalEscalationCall = WebRequest.apiInterface.getUserEscaltion(indexStatus);

        userLocalEscalationCall.enqueue(new retrofit2.Callback<UserEscalationFinalResponse>() {
            @Override
            public void onResponse(Call<UserEscalationFinalResponse> call, Response<UserEscalationFinalResponse> response) {
                // dismissProgressDialog runs on every outcome, even though this request never
                // shows the dialog itself.
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    byDelete = false;
                    rlPreApiload.setVisibility(View.GONE);
                    userEscalationFinalResponse = response.body();
                    Session session=new Session(EscalationActivity.this);
                    // "GroupId" is later read by apiChangePriorityApi as the group argument of the
                    // priority update.
                    session.setPrefrences("GroupId","1");
                    // "MyObject" is rewritten only when the list is non-empty; an empty result
                    // just swaps the list for the no-data text.
                    if (userEscalationFinalResponse.getData().size() > 0) {
                        recyclerViewLocalContacts.setVisibility(View.VISIBLE);
                        txtNodata.setVisibility(View.GONE);
                        Gson gson = new Gson();
                        String json = gson.toJson(userEscalationFinalResponse.getData());
                        SharedPreferences sharedpreferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("MyObject", json);
                        // commit writes synchronously, so a drag or delete that reads "MyObject"
                        // right after sees this list.
                        editor.commit();

                        setRecyclerViewLocalEscalation(userEscalationFinalResponse.getData());
                    } else {
                        recyclerViewLocalContacts.setVisibility(View.GONE);
                        txtNodata.setVisibility(View.VISIBLE);
                    }
                    // The global list is requested only after a successful local response, whether
                    // or not that list was empty.
                    getGlobalContactApi();
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<UserEscalationFinalResponse> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }
        });
    }

    /**
     * Builds a fresh LinearLayoutManager and adapter on every call, so each refresh replaces the
     * whole list rather than updating it in place.
     */
    private void setRecyclerViewLocalEscalation(List<UserData> usersList) {
        /*
         *   If escalation_status is 0 the contacts are not draggable
         *
         **/

        if (preferences.getString("escalation_status", "").equalsIgnoreCase("0")) {
            recyclerViewLocalContacts.setLayoutManager(new LinearLayoutManager(EscalationActivity.this));
            LocalUserRecyclerViewAdapter noDragAbleAdapter = new LocalUserRecyclerViewAdapter();
            noDragAbleAdapter.setTouchHelper(touchHelper);
            recyclerViewLocalContacts.setAdapter(noDragAbleAdapter);
            noDragAbleAdapter.setUserList(usersList, EscalationActivity.this, this);
        } else {
            /*
             *   Otherwise the contacts can be dragged and swiped
             *
             **/

            recyclerViewLocalContacts.setLayoutManager(new LinearLayoutManager(EscalationActivity.this));
            LocalUserRecyclerViewAdapter localUserRecyclerViewAdapter = new LocalUserRecyclerViewAdapter();
            SwipeAndDragHelper swipeAndDragHelper = new SwipeAndDragHelper(localUserRecyclerViewAdapter, EscalationActivity.this);
            // This local variable shadows the touchHelper field, which keeps its own value. The
            // helper is given to the adapter and attached to the RecyclerView before the data is
            // set.
            ItemTouchHelper touchHelper = new ItemTouchHelper(swipeAndDragHelper);
            localUserRecyclerViewAdapter.setTouchHelper(touchHelper);
            recyclerViewLocalContacts.setAdapter(localUserRecyclerViewAdapter);
            touchHelper.attachToRecyclerView(recyclerViewLocalContacts);
            localUserRecyclerViewAdapter.setUserList(usersList, EscalationActivity.this, this);
        }
    }

    public void getGlobalContactApi() {
        mWebRequest = WebRequest.getSingleton(EscalationActivity.this);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        indexStatus = preferences.getString("L_INDEX", "");
        userGlobalEscalationCall = WebRequest.apiInterface.getGlobalEscalationEscalation(indexStatus);

        userGlobalEscalationCall.enqueue(new retrofit2.Callback<UserEscalation>() {
            @Override
            public void onResponse(Call<UserEscalation> call, Response<UserEscalation> response) {
                // Hides the loading layout on any response, successful or not.
                rlPreApiload.setVisibility(View.GONE);
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    userEscalationModel = response.body();
                    // An empty global list installs no adapter, so whatever the global
                    // RecyclerView already showed stays.
                    if (userEscalationModel.getData().size() > 0) {
                        List<Datum> globalList = userEscalationModel.getData();
                        globalUserRecyclerViewAdapter = new GlobalUserRecyclerViewAdapter(globalList);
                        recyclerViewGlobalContacts.setLayoutManager(new LinearLayoutManager(EscalationActivity.this));
                        recyclerViewGlobalContacts.setAdapter(globalUserRecyclerViewAdapter);
                    }
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<UserEscalation> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onBackPressed() {

        DashboardActivity.onbackPressForFingerPrint = true;

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(UserData userData) {
        // Passes the tapped contact's fields to the edit screen as extras under these keys.
        Intent intent = new Intent(EscalationActivity.this, EditEscalationActivity.class);
        intent.putExtra("Name", userData.getName());
        intent.putExtra("number", userData.getMobileNumber());
        intent.putExtra("Identifier", userData.getCustomerContactIdentifier());
        intent.putExtra("email", userData.getEmailAddress());
        intent.putExtra("homeNumber", userData.getPhoneNumber());
        intent.putExtra("officeNo", userData.getWorkNumber());
        startActivity(intent);
    }

    @Override
    public void onItemDelete(int position, String Id, String value) {
        // An empty value sends a delete request for Id; any other value just redraws the last
        // local response, with no request.
        if (value.equalsIgnoreCase("")) {
            byDelete = true;
            mWebRequest = WebRequest.getSingleton(EscalationActivity.this);
            preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
            indexStatus = preferences.getString("L_INDEX", "");
            deleteEscalation = WebRequest.apiInterface.deleteEscalationContact(indexStatus, Id);
            // The dialog shown here is dismissed in each callback branch.
            showProgressDialog(EscalationActivity.this, "Deleting...");

            deleteEscalation.enqueue(new retrofit2.Callback<AddUserEscalationResponse>() {
                @Override
                public void onResponse(Call<AddUserEscalationResponse> call, Response<AddUserEscalationResponse> response) {
                    rlPreApiload.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        dismissProgressDialog();
                        AddUserEscalationResponse addUserEscalationResponse = response.body();

                        Gson gsons = new Gson();
                        // On success, the list is rebuilt from the cached "MyObject" JSON rather
                        // than from the response body, which is not read further.
                        String getGsons = preferences.getString("MyObject", "");
                        Type types = new TypeToken<List<UserData>>() {
                        }.getType();
                        List<UserData> userSaveLists = gsons.fromJson(getGsons, types);

                        // An empty cached list shows the no-data text instead of the RecyclerView.
                        if (userSaveLists.size() == 0) {
                            recyclerViewLocalContacts.setVisibility(View.GONE);
                            txtNodata.setVisibility(View.VISIBLE);
                        } else {
                            setRecyclerViewLocalEscalation(userSaveLists);
                        }
                    } else {
                        dismissProgressDialog();
                    }
                }

                @Override
                public void onFailure(Call<AddUserEscalationResponse> call, Throwable t) {
                    dismissProgressDialog();
                    t.printStackTrace();
                }
            });
        } else {
            setRecyclerViewLocalEscalation(userEscalationFinalResponse.getData());
        }
    }

    @Override
    public void onDragCompleteListener(List<UserData> userDataList) {

        // The pre-drag order has to be read before "MyObject" is overwritten below; otherwise the
        // comparison would always see equal lists.
        Gson gsons = new Gson();
        String getGsons = preferences.getString("MyObject", "");
        Type types = new TypeToken<List<UserData>>() {
        }.getType();
        List<UserData> userSaveLists = gsons.fromJson(getGsons, types);
        oldList = userSaveLists;

        List<String> oldValue = new ArrayList<String>();
        List<String> newValue = new ArrayList<String>();

        for (int i = 0; i < oldList.size(); i++) {
            oldValue.add(oldList.get(i).getCustomerContactIdentifier());
        }

        for (int j = 0; j < userDataList.size(); j++) {
            newValue.add(userDataList.get(j).getCustomerContactIdentifier());
        }

        // List.equals requires the same size and the same identifiers in the same positions.
        boolean isEqual = oldValue.equals(newValue);

        // The new order is cached whether or not it changed, so the next drag, or a redraw after a
        // delete, uses it.
        Gson gson = new Gson();
        String json = gson.toJson(userDataList);
        SharedPreferences sharedpreferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("MyObject", json);
        editor.commit();

        String getGson = sharedpreferences.getString("MyObject", "");
        Type type = new TypeToken<List<UserData>>() {
        }.getType();
        List<UserData> userSaveList = gson.fromJson(getGson, type);
        oldList = userSaveList;

        List<String> values = new ArrayList<String>();
        for (int i = 0; i < userDataList.size(); i++) {
            // One entry per contact, in the new order, formatted as "name,L_INDEX,identifier". For
            // example, name "Office", L_INDEX "7" and identifier "42" give "Office,7,42".
            values.add(userDataList.get(i).getName() + "," + sharedpreferences.getString("L_INDEX", "") + "," + userDataList.get(i).getCustomerContactIdentifier());
        }

        // Only a changed order triggers the server update.
        if (!isEqual) {
            apiChangePriorityApi(values);
        }
    }

    private void apiChangePriorityApi(List<String> arrayOfString) {
        mWebRequest = WebRequest.getSingleton(EscalationActivity.this);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);

        // "GroupId" is set to "1" by a successful local fetch; if it was never set, the default ""
        // is sent.
        updatePriority = WebRequest.apiInterface.updateEscalationPositionDetail(arrayOfString, new Session(this).getPrefrences("GroupId","").toString());
        showProgressDialog(EscalationActivity.this, "Updating Priority...");

        updatePriority.enqueue(new retrofit2.Callback<AddUserEscalationResponse>() {
            @Override
            public void onResponse(Call<AddUserEscalationResponse> call, Response<AddUserEscalationResponse> response) {

                rlPreApiload.setVisibility(View.GONE);
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    AddUserEscalationResponse addUserEscalationResponse = response.body();
                    // On success, shows the server's message as a toast.
                    showBlackBackgroundToast(addUserEscalationResponse.getMsg());
                } else {
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<AddUserEscalationResponse> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }
        });
    }

    @Override
    public void backPressClick() {
      // Invoked through the listener registered with Session in onCreate; it closes the screen
      // directly.
      finish();
    }

}
