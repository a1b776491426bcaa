/*
 * Sets up the escalation screen's layout, status bar colour and recycler view and opens the shared
 * preferences. It then copies the "dashescalation" intent extra into the static dash_Escalation
 * and the "L_INDEX" preference into indexstatus; the other fields are declared but not touched by
 * onCreate.
 */
package com.quameren.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.Util.GlobalConstants;
import com.quameren.Util.Utility;
import com.quameren.adapter.LocalUserRecyclerViewAdapter;
import com.quameren.interfaces.OnStartDragListener;
import com.quameren.model.EscalationDetail;
import com.quameren.model.EscalationDetailDataBeans;
import com.quameren.model.escalation.Datum;
import com.quameren.model.escalation.UserEscalation;
import com.quameren.networking.WebRequest;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class EscalationScreen extends OrbisActivity {
    /**
     * Static, so the value outlives each instance and can be read from other classes without a
     * reference to this screen.
     */
    public static String dash_Escalation;
    static ProgressDialog progressDialog;
    public List<EscalationDetailDataBeans> compareList = new ArrayList<>();
    public String subject = "";
    String message;
    Button btn_Update;
    ImageView iv_add, iv_back;
    RelativeLayout rl_escalationMain;
    EditText contact1, contact2, contact3;
    TextView contact_name1, contact_name2, contact_name3;
    String name1 = "", phone_number1 = "", name2 = "", phone_number2 = "", name3 = "", phone_number3 = "";
    WebRequest mWebrequest;
    private String indexstatus = "";
    RecyclerView recyclerView;
    LocalUserRecyclerViewAdapter adapter;
    private ItemTouchHelper mItemTouchHelper;
    private EscalationDetail esclationResponse;
    private UserEscalation userEscalationModel;
    private SharedPreferences preferences;
    private List<Datum> addEscalationDetailList = new ArrayList<>();
    Call<EscalationDetail> esclationResponseCall;
    Call<UserEscalation> userEscalationCall;
    OnStartDragListener onStartDragListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esclation_screen);

        Utility.status_bar_color_change(EscalationScreen.this);
        recyclerView = findViewById(R.id.RecyclerView);
        // PREF_NAME here is the one imported from com.quameren.Util, not the constant of the same
        // name in the activity package.
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);

        // With no extras getExtras() returns null and the NullPointerException is caught here;
        // dash_Escalation then keeps its earlier static value and indexstatus stays "", because
        // its read comes after.
        try {
            getIntent();
            /**
             * Dashboard / Escalation
             */
            dash_Escalation = getIntent().getExtras().getString("dashescalation");
            indexstatus = preferences.getString("L_INDEX", "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
