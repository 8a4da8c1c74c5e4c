/*
 * Shows the local user's profile on a settings screen and lets the name be edited and saved. When
 * the view is created, its fields are filled from the RuntimeData singleton and the address is
 * drawn as a QR code. The address and ID rows expand on tap to reveal their full text. A Save
 * action in the title bar writes a changed name back to RuntimeData and to the carrier's self
 * info.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.ui.settings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.xuexiang.xqrcode.XQRCode;
import com.xuexiang.xui.widget.actionbar.TitleBar;
import com.xuexiang.xui.widget.layout.ExpandableLayout;
import com.xuexiang.xui.widget.textview.supertextview.SuperTextView;

import org.dalnetia.carrier.webrtc.demo.apprtc.R;
import org.dalnetia.carrier.webrtc.demo.apprtc.carrier.CarrierClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.AppUtils;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.XToastUtils;

public class SettingsFragment extends Fragment {
    private static final String TAG = "setting_fragment";

    private SuperTextView nameTextView;
    private SuperTextView addressTextView;
    private ExpandableLayout addressExpandableLayout;
    private TextView addressContentView;

    private SuperTextView idTextView;
    private ExpandableLayout idExpandableLayout;
    private TextView idContentView;

    private ImageView qrView;



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Binds views and listeners before the Save action is added, so the fields that the action
        // reads are already set by the time it can be clicked.
        init(view);

        // 标题栏TitleBar
        TitleBar titleBar = view.findViewById(R.id.titleBar_settings);
        titleBar.addAction(new TitleBar.TextAction("Save") {
            @Override
            public void performAction(View view) {
                //save changes
                String name = nameTextView.getCenterEditValue();
                Log.d(TAG, "performAction: " + name);
                // Saves only a non-empty name that differs from the stored one. For example, with
                // "alice" stored, typing "alice" again does nothing and shows no toast, while
                // typing "bob" saves it.
                if(!TextUtils.isEmpty(name) &&
                        (TextUtils.isEmpty(RuntimeData.getInstance().getUserName()) ||
                                !RuntimeData.getInstance().getUserName().equals(name))){
                    // RuntimeData is updated before the carrier call, so the local name changes
                    // even if that call throws.
                    RuntimeData.getInstance().setUserName(name);
                    try {
                        CarrierClient.getInstance(getContext()).getCarrier().getSelfInfo().setName(name);
                    }catch (Exception e){
                        Log.e(TAG, "performAction: set carrier name error");
                        Log.e(TAG, "performAction: ",e );
                    }
                    // The toast comes after the catch, so it shows whenever the name passed the
                    // check, whether or not the carrier update succeeded.
                    XToastUtils.success("save success");
                }
            }
        });
        return view;
    }


    private void init(View rootView){
        initViews(rootView);
        initListeners();
    }

    /**
     * Looks up every widget, then fills them from RuntimeData. The ID and address each appear
     * twice: once as the row's right-hand text and once as the expandable full text.
     */
    private void initViews(View rootView){
        if (rootView == null) {
            return;
        }
        nameTextView = rootView.findViewById(R.id.setting_name);
        addressTextView = rootView.findViewById(R.id.setting_address);
        addressExpandableLayout = rootView.findViewById(R.id.setting_address_expandable_layout);
        addressContentView = rootView.findViewById(R.id.setting_address_content);

        idTextView = rootView.findViewById(R.id.setting_id);
        idExpandableLayout = rootView.findViewById(R.id.setting_id_expandable_layout);
        idContentView = rootView.findViewById(R.id.setting_id_content);

        qrView = rootView.findViewById(R.id.iv_qrcode);

        nameTextView.getCenterEditText().setText(RuntimeData.getInstance().getUserName());

        idContentView.setText(RuntimeData.getInstance().getUserId());
        idTextView.getRightTextView().setText(RuntimeData.getInstance().getUserId());

        addressContentView.setText(RuntimeData.getInstance().getUserAddress());
        addressTextView.getRightTextView().setText(RuntimeData.getInstance().getUserAddress());

        // Encodes the user address as a 400 by 400 pixel QR bitmap with no logo.
        Bitmap bitmap = XQRCode.createQRCodeWithLogo(RuntimeData.getInstance().getUserAddress(), 400, 400, null);
        qrView.setImageBitmap(bitmap);
    }

    /**
     * Relies on initViews having already assigned the rows and layouts, because listeners are set
     * on them directly.
     */
    private void initListeners() {
        addressTextView.setOnSuperTextViewClickListener(view -> {
            if (addressExpandableLayout != null) {
                addressExpandableLayout.toggle();
                // The check follows toggle, so the text is handed to AppUtils.copy only on the tap
                // that opens the row, not on the one that closes it.
                if (addressExpandableLayout.isExpanded()) {
                    AppUtils.copy(getContext(), addressContentView.getText());
                }
            }
        });
        addressExpandableLayout.setOnExpansionChangedListener(((fraction, state) -> {
            if (addressTextView != null && addressTextView.getRightIconIV() != null) {
                // Turns the right icon with the expansion progress: fraction 0 gives 0 degrees,
                // 0.5 gives 45, and fully open gives 90.
                addressTextView.getRightIconIV().setRotation((fraction * 90));
            }
        }));
        // Applies the same toggle, copy and rotate pattern to the ID row.
        idTextView.setOnSuperTextViewClickListener(v ->{
            if (idExpandableLayout != null) {
                idExpandableLayout.toggle();
                if (idExpandableLayout.isExpanded()) {
                    AppUtils.copy(getContext(), idContentView.getText());
                }
            }
        });
        idExpandableLayout.setOnExpansionChangedListener(((fraction, state) -> {
            if (idTextView != null && idTextView.getRightIconIV() != null) {
                idTextView.getRightIconIV().setRotation((fraction * 90));
            }
        }));
    }
}
