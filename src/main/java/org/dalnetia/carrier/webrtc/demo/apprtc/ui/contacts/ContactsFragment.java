/*
 * Shows the contact list grouped under header rows, with a header bar pinned at the top that
 * follows scrolling. Users can add a contact by typed address, camera QR scan or a QR image from
 * storage, rename a contact, or open its message screen. Contact data lives in the RuntimeData
 * singleton: each refresh reloads it, rebuilds the header and contact items, and passes them to
 * ContactListAdapter. Scan and image results return through onActivityResult and both end in
 * addNewFriend. A static INSTANCE and a static disconnect handler and callback are exposed for
 * reaching this fragment and ending a call.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.ui.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xuexiang.xqrcode.XQRCode;
import com.xuexiang.xqrcode.util.QRCodeAnalyzeUtils;
import com.xuexiang.xui.adapter.recyclerview.DividerItemDecoration;
import com.xuexiang.xui.adapter.recyclerview.XLinearLayoutManager;
import com.xuexiang.xui.adapter.simple.AdapterItem;
import com.xuexiang.xui.widget.actionbar.TitleBar;
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog;
import com.xuexiang.xui.widget.popupwindow.popup.XUISimplePopup;
import com.xuexiang.xutil.app.IntentUtils;
import com.xuexiang.xutil.app.PathUtils;

import java.util.ArrayList;
import java.util.List;

import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.webrtc.demo.apprtc.MainActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.R;
import org.dalnetia.carrier.webrtc.demo.apprtc.carrier.CarrierClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.Contact;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.ContactItem;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.call.CallFragment;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.message.MessagesActivity;
import org.dalnetia.carrier.webrtc.demo.apprtc.util.XToastUtils;

public class ContactsFragment extends Fragment {

    private static final String TAG = "contact_fragment";
    /**
     * Menu titles double as dispatch keys: initActionMenu compares the clicked item's title with
     * these strings, so changing a label changes which branch runs.
     */
    private static final String ACTION_SCAN = "Scan";
    private static final String ACTION_SCAN_IMAGE = "Gallery";
    private static final String ACTION_ADD = "Add";

    public final static int SCAN_REQUEST_CODE = 111;
    public  final static int IMAGE_REQUEST_CODE = 112;


    /**
     * Set in onCreate and onCreateView and cleared in onDestroy, so callers must expect null.
     */
    public static ContactsFragment INSTANCE;
    public static Handler DISCONNECT_HANDLER = new Handler();
    /**
     * Clears the cached call data in RuntimeData first, then disconnects the current CallFragment
     * only if one exists.
     */
    public static Runnable DISCONNECT_CALLBACK = () -> {
        RuntimeData.getInstance().clearCacheCallData();

        if(CallFragment.INSTANCE != null)
            CallFragment.INSTANCE.disconnect();
    };
    /**
     * Position of the first visible row as last seen by the scroll listener; a change in this
     * value triggers the header text update.
     */
    private int mFirstVisiblePosition;
    /**
     * Height of the pinned header, measured on each scroll state change; it stays 0 until the
     * first such change.
     */
    private int mTitleHeight;
    /**
     * Group name last written to the pinned header, kept so that repeated setText calls with the
     * same name are skipped.
     */
    private String mLastGroupName;

    private LinearLayoutManager layoutManager;
    private TextView titleView;
    private FrameLayout titleLayout;
    private RecyclerView contactListView;
    private ContactListAdapter contactListAdapter;

    private XUISimplePopup actionMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        INSTANCE = this;

        initActionMenu();

        View root = inflater.inflate(R.layout.fragment_contacts, container, false);

        contactListView = root.findViewById(R.id.contact_list_view);
        titleLayout = root.findViewById(R.id.contact_header_container);
        titleView = root.findViewById(R.id.contact_title_view);

        layoutManager = new XLinearLayoutManager(getContext());
        contactListView.setLayoutManager(layoutManager);
        contactListView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 0));
        contactListAdapter = new ContactListAdapter();
        contactListView.setAdapter(contactListAdapter);
        // Fills the adapter and the pinned header text right after the adapter is attached.
        refreshContactList();

        TitleBar titleBar = root.findViewById(R.id.titleBar_contacts);
        titleBar.addAction(new TitleBar.ImageAction(R.drawable.plus_white) {
            @Override
            public void performAction(View view) {
                actionMenu.showDown(view);
            }
        });

        // Tapping a contact opens MessagesActivity with the contact's id and name in an args
        // bundle plus the Contact itself; header rows carry no contact and are ignored.
        contactListAdapter.setOnItemClickListener((itemView, item, position) -> {
            if (item == null || item.getContact() == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putString("talkTo", item.getContact().getId());
            args.putString("name",  item.getContact().getName());

            Intent intent = new Intent(getActivity(), MessagesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("args", args);
            intent.putExtra("contact", item.getContact());
            startActivity(intent);
        });

        contactListAdapter.setOnItemLongClickListener((itemView, item, position) -> {
            if (item == null || item.getContact() == null) {
                return;
            }
            showModifyContactNameDialog(item);
        });

        contactListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Measured here rather than in onCreateView, because the layout has not yet been
                // measured when the view is created.
                mTitleHeight = titleLayout.getMeasuredHeight();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisPosition = layoutManager.findFirstVisibleItemPosition();
                int firstCompletelyVisPos = layoutManager.findFirstCompletelyVisibleItemPosition();
                List<ContactItem> items = contactListAdapter.getData();

                // Push-up effect: when the next header is the first fully visible row and its top
                // lies within the pinned header's height, the pinned header moves up by the
                // overlap; for example, a top of 20 with a height of 48 gives setY(-28).
                if (firstCompletelyVisPos > 0 && firstCompletelyVisPos < items.size()) {
                    if (items.get(firstCompletelyVisPos).isHeadSticky()) { // push the pinned header up as the next group header arrives
                        View view = layoutManager.findViewByPosition(firstCompletelyVisPos);
                        if (view != null) {
                            if (view.getTop() <= mTitleHeight) {
                                titleLayout.setY(view.getTop() - mTitleHeight);
                            }
                        }
                    }
                }

                // When the first visible row changes, the pinned header is reset to y 0 and
                // retitled with that row's group: the row's own title if it is a header, otherwise
                // the nearest header above it. Position 0 is excluded here; refreshContactList
                // sets the title for it.
                if (mFirstVisiblePosition != firstVisPosition && firstVisPosition > 0) {
                    mFirstVisiblePosition = firstVisPosition;
                    titleLayout.setY(0);
                    String groupName = "";
                    if (items.get(mFirstVisiblePosition).isHeadSticky()) {
                        groupName = items.get(mFirstVisiblePosition).getTitle();
                    } else {
                        groupName = findStickyHeadName(mFirstVisiblePosition);
                    }
                    if (TextUtils.isEmpty(mLastGroupName) || !mLastGroupName.equals(groupName)) {
                        mLastGroupName = groupName;
                        titleView.setText(mLastGroupName);
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        INSTANCE = this;
        // Loads contacts into RuntimeData before any view exists; refreshContactList loads them
        // again on each refresh.
        RuntimeData.getInstance().loadContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshContactList();

        // A cached invite is used once: it is cleared right after navigation so that the next
        // resume does not open the call again.
        if(RuntimeData.getInstance().getCacheInviteBundle() != null){
            MainActivity.navigateToCall(RuntimeData.getInstance().getCacheInviteBundle());
            RuntimeData.getInstance().setCacheInviteBundle(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data, such as cancellations, are ignored for both request codes.
        if (data == null) {
            return;
        }

        if(requestCode == SCAN_REQUEST_CODE && data != null){
            String content;
            /**
             * 处理二维码扫描结果
             */
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // result_type 1 carries the decoded text in result_data, which is treated as a
                // friend address; 2 only shows a failure toast, and any other value does nothing.
                if (bundle.getInt("result_type") == 1) {
                    content = bundle.getString("result_data");
                    Log.d(TAG, "onActivityResult: " + content);
                    addNewFriend(content);
                } else if (bundle.getInt("result_type") == 2) {
                    XToastUtils.toast("scan failed", Toast.LENGTH_LONG);
                }
            }
        } else if (requestCode == IMAGE_REQUEST_CODE) {
            // The picked image URI is turned into a file path and decoded by XQRCode; a successful
            // decode also ends in addNewFriend.
            getAnalyzeQRCodeResult(data.getData());
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the scroll listener, which holds this view's fields; a recreated view registers
        // a new one in onCreateView.
        contactListView.clearOnScrollListeners();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        INSTANCE = null;
    }

    public void refreshContactList()
    {
        // The whole rebuild is posted to the UI thread, so this method can be called from non-UI
        // callbacks.
        getActivity().runOnUiThread(()->{
            try{
                // Contacts are reloaded and header items rebuilt before the adapter gets the new
                // list; on any exception, the adapter receives the fixed list from loadContacts
                // instead.
                RuntimeData.getInstance().loadContacts();
                RuntimeData.getInstance().refreshContactItems();
                contactListAdapter.refresh(RuntimeData.getInstance().getContactItems());
            }catch (Exception e) {
                Log.e(TAG, "refreshContactList: ", e);
                contactListAdapter.refresh(loadContacts());
            }
            // Resets scroll tracking so that the next scroll away from the top updates the header,
            // and titles the pinned header from the first row when that row is a header.
            mFirstVisiblePosition = 0;
            if (contactListAdapter.getItem(0) != null && contactListAdapter.getItem(mFirstVisiblePosition).isHeadSticky()) {
                titleView.setText(contactListAdapter.getItem(mFirstVisiblePosition).getTitle());
            }
        });
    }

    private void addNewFriend(String address)
    {
        Log.d(TAG, "addNewFriend: " + address);
        try{
            // The friend request goes out first with the greeting hello; only if it does not throw
            // is a local contact named Unknown, keyed by the id taken from the address, merged
            // into RuntimeData.
            CarrierClient.getInstance(getContext()).getCarrier().addFriend(address, "hello");
            Contact contact = new Contact();
            contact.setName("Unknown");
            contact.setId(Carrier.getIdFromAddress(address));
            RuntimeData.getInstance().mergeContact(contact);

            XToastUtils.success("add " + address);
            refreshContactList();
        }catch (Exception e) {
            XToastUtils.error("add friend error");
            Log.e(TAG, "addNewFriend: error", e);
        }

    }

    private void getAnalyzeQRCodeResult(Uri uri) {
        XQRCode.analyzeQRCode(PathUtils.getFilePathByUri(getContext(), uri), new QRCodeAnalyzeUtils.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                addNewFriend(result);
            }

            @Override
            public void onAnalyzeFailed() {
                XToastUtils.toast("Failed to resolve QRCode");
            }
        });
    }

    /**
     * Walks back from position to the nearest header and returns its title, or an empty string if
     * no header comes before it, as with a list that starts with a contact row.
     */
    private String findStickyHeadName(int position) {
        while (position >= 0) {
            if (contactListAdapter.getItem(position).isHeadSticky()) {
                return contactListAdapter.getItem(position).getTitle();
            }
            position--;
        }
        return "";
    }

    private void initActionMenu() {
        AdapterItem[] menuItems = new AdapterItem[] {
                new AdapterItem(ACTION_ADD, R.drawable.plus_circle_gray),
                new AdapterItem(ACTION_SCAN, R.drawable.camera_circle_gray),
                new AdapterItem(ACTION_SCAN_IMAGE, R.drawable.camera_circle_gray)
        };

        actionMenu = new XUISimplePopup<>(getContext(), menuItems).create((adapter, item, position) -> {
            if(ACTION_SCAN.equals(item.getTitle())) {
                XQRCode.startScan(this, SCAN_REQUEST_CODE);
            } else if(ACTION_ADD.equals(item.getTitle())) {
                showAddDialog();
            } else if (ACTION_SCAN_IMAGE.equals(item.getTitle())) {
                // Opens a document picker for images; the chosen URI comes back under
                // IMAGE_REQUEST_CODE.
                startActivityForResult(IntentUtils.getDocumentPickerIntent("image/*"), IMAGE_REQUEST_CODE);
            }
        });
    }

    private void showAddDialog(){
        // The address input is limited to 30 to 60 characters; the input callback only echoes the
        // text as a toast, and the positive button reads the field again to add the friend.
        new MaterialDialog.Builder(getContext())
                .iconRes(R.drawable.smile_face)
                .title(R.string.add_address_title)
                .content(R.string.add_address_content)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .input(getString(R.string.add_address_placeholder), "", false, (dialog, input) -> {
                    XToastUtils.toast(input.toString());
                }).inputRange(30, 60)
                .positiveText(R.string.add_address_confirm)
                .negativeText(R.string.add_address_cancel)
                .onPositive((dialog, which)-> addNewFriend(dialog.getInputEditText().getText().toString()))
                .cancelable(false)
                .show();
    }

    private void showModifyContactNameDialog(ContactItem item){
        // Rename dialog prefilled with the current name and limited to 1 to 20 characters;
        // confirming renames the contact by id and refreshes the list.
        new MaterialDialog.Builder(getContext())
                .iconRes(R.drawable.icon_edit)
                .title(getString(R.string.modify_contact_title))
                .content(item.getContact().getId())
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .input(getString(R.string.modify_contact_placeholder), item.getContact().getName(), false, (dialog, input) -> {
                    XToastUtils.toast(input.toString());
                }).inputRange(1, 20)
                .positiveText(R.string.modify_contact_confirm)
                .negativeText(R.string.modify_contact_cancel)
                .onPositive((dialog, which)-> {
                    RuntimeData.getInstance().renameContact(item.getContact().getId(), dialog.getInputEditText().getText().toString());
                    refreshContactList();
                })
                .cancelable(false)
                .show();
    }

    /**
     * Builds a fixed list of four headers, A to D, each followed by repeated entries of one
     * contact; it is called only when the RuntimeData refresh throws.
     */
    private List<ContactItem> loadContacts() {
        List<ContactItem> items = new ArrayList<>();
        items.add(new ContactItem("A"));
        Contact contact = new Contact();
        contact.setId("7HkBXkPxVGEpsQ6MbauST3rutMES4aWmGawZdoo2KJu");
        contact.setAddress("7HkBXkPxVGEpsQ6MbauST3rutMES4aWmGawZdoo2KJu");
        contact.setName("XiaoMi");
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem("B"));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem("C"));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem("D"));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        items.add(new ContactItem(contact));
        return items;
    }
}
