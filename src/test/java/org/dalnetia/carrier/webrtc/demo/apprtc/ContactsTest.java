/*
 * Robolectric tests of the contacts tab. They cover adding a friend by a typed address, a scanned
 * QR code or a gallery image, renaming a contact with a long press, and accepting friend requests.
 * They also cover online colouring with delivery of cached messages, and the sorted list with
 * sticky letter headers. Each test starts the main activity, creates carrier peers, and drives the
 * UI through views, dialogs and activity results. It then checks the list adapter, toasts and
 * RuntimeData, often again after restart() to show that the state was stored. The private helpers
 * find the list, open the title bar's plus menu and write QR images to files.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xuexiang.xqrcode.XQRCode;
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dalnetia.carrier.Carrier;
import org.dalnetia.carrier.webrtc.demo.apprtc.carrier.CarrierClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.ContactItem;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.UserMessage;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.contacts.ContactListAdapter;
import org.dalnetia.carrier.webrtc.demo.apprtc.ui.contacts.ContactsFragment;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends AppTest {

    @Test
    public void addFriendByTypedAddress() throws Exception {
        startMain();
        Carrier bob = peer("Bob");
        AlertDialog dialog = plusMenu("Add");
        View add = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        TextView input = withInput(dialog);
        input.setText("too short for an address");
        // The positive button is enabled for exactly one address, but not for shorter text or for
        // two addresses joined together.
        assertFalse(add.isEnabled());
        input.setText(bob.getAddress() + bob.getAddress());
        assertFalse(add.isEnabled());
        input.setText(bob.getAddress());
        assertTrue(add.isEnabled());
        add.performClick();
        idle();
        // A contact added before the peer accepts has no name yet, so it shows as "Unknown" under
        // a "U" header, with the peer's user id below.
        assertEquals("U", ((TextView) list().getChildAt(0).findViewById(R.id.contact_title_view)).getText().toString());
        assertNotNull(withText(list(), "Unknown"));
        assertNotNull(withText(list(), bob.getUserId()));
        bob.acceptFriend(RuntimeData.getInstance().getUserId());

        dialog = plusMenu("Add");
        // A user id with eight extra characters is not a valid address, so the add fails with a
        // toast and the adapter keeps its two items, one header and one contact row.
        withInput(dialog).setText(bob.getUserId() + "00000000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("add friend error", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void addFriendByScannedCode() throws Exception {
        startMain();
        Carrier bob = peer("Bob");
        plusMenu("Scan");
        // The Scan item starts the XQRCode scanner for a result; the test answers that request
        // directly, so no camera runs.
        Intent scan = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(XQRCode.ACTION_SCAN, scan.getAction());
        // A result_type of 1 with the address in result_data is a successful scan and adds Bob as
        // a friend.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result_type", 1).putExtra("result_data", bob.getAddress()));
        assertNotNull(withText(list(), bob.getUserId()));
        bob.acceptFriend(RuntimeData.getInstance().getUserId());

        plusMenu("Scan");
        // A result_type of 2 with no data is the failed case, reported by the "scan failed" toast.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result_type", 2));
        idle();
        assertEquals("scan failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addFriendByGalleryImage() throws Exception {
        startMain();
        Carrier bob = peer("Bob");
        plusMenu("Gallery");
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The Gallery item asks for any image through ACTION_OPEN_DOCUMENT; the result's data Uri
        // points to a PNG file made by image().
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image(bob.getAddress())));
        assertNotNull(withText(list(), bob.getUserId()));
        bob.acceptFriend(RuntimeData.getInstance().getUserId());

        plusMenu("Gallery");
        // image(null) is a blank 400x400 bitmap with no code in it, so decoding fails and the app
        // shows "Failed to resolve QRCode".
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image(null)));
        idle();
        assertEquals("Failed to resolve QRCode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressRenamesContact() throws Exception {
        startMain();
        Carrier carol = friend("Carol");
        ((View) withText(list(), "Carol").getParent()).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The long press opens an input dialog; saving "Caz" replaces the shown name but keeps the
        // user id line, and the checks after restart() show the new name was stored.
        withInput(dialog).setText("Caz");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(withText(list(), "Carol"));
        assertNotNull(withText(list(), "Caz"));
        assertNotNull(withText(list(), carol.getUserId()));
        restart();
        assertNotNull(withText(list(), "Caz"));
        assertNotNull(withText(list(), carol.getUserId()));
    }

    @Test
    public void friendRequestIsAcceptedAndStored() throws Exception {
        startMain();
        Carrier dave = friend("Dave");
        // An incoming friend request is accepted without any user action and announced by a toast
        // with the requester's user id.
        assertEquals("new friend: " + dave.getUserId(), ShadowToast.getTextOfLatestToast());
        // A friend with an empty name is listed as "Unknown".
        friend("");
        assertNotNull(withText(list(), "Dave"));
        assertNotNull(withText(list(), "Unknown"));
        // The acceptance holds on both sides: Dave's carrier now lists this user as a friend.
        assertNotNull(dave.getFriend(RuntimeData.getInstance().getUserId()));
    }

    @Test
    public void onlineFriendIsColouredAndGetsCachedMessages() throws Exception {
        startMain();
        Carrier eve = friend("Eve");
        // An online friend's name uses online_color; after eve.kill() it falls back to
        // contact_item_name.
        assertEquals(color(R.color.online_color), ((TextView) withText(list(), "Eve")).getCurrentTextColor());
        List<String> received = received(eve);
        eve.kill();
        idle();
        assertEquals(color(R.color.contact_item_name), ((TextView) withText(list(), "Eve")).getCurrentTextColor());
        // A message cached while Eve is offline is sent as soon as she comes back, and the cache
        // is then emptied.
        RuntimeData.getInstance().addCacheMessage(new UserMessage(eve.getUserId(), "while you were away"));
        eve.start();
        idle();
        assertEquals(List.of("while you were away"), received);
        assertTrue(RuntimeData.getInstance().getCacheMessages().isEmpty());
        assertEquals(color(R.color.online_color), ((TextView) withText(list(), "Eve")).getCurrentTextColor());
    }

    @Test
    public void keptTextReachesFriendOnlineWhenAppOpensExactlyOnce() throws Exception {
        startMain();
        Carrier eve = friend("Eve");
        List<String> received = received(eve);
        eve.kill();
        RuntimeData.getInstance().addCacheMessage(new UserMessage(eve.getUserId(), "kept"));
        CarrierClient.getInstance(main).getCarrier().kill(); // the app closes
        // The cached text must reach Eve when the app starts again. The second restart() shows it
        // is not sent twice, because the first delivery empties the cache.
        eve.start();
        restart();
        restart();
        assertEquals(List.of("kept"), received);
        assertTrue(RuntimeData.getInstance().getCacheMessages().isEmpty());
    }

    @Test
    public void listIsSortedUnderStickyHeadersAndKept() throws Exception {
        startMain();
        // The names are given out of order, with "fay" in lower case. The expected list shows that
        // sorting ignores case and that each initial letter gets one header item before its group.
        for (String name : new String[] {"fay", "Ann", "Dan", "Cid", "Eli", "Bea", "Abe", "Cal", "Bo", "Ed", "Fox", "Di"}) {
            friend(name);
        }
        List<String> sorted = List.of("A", "Abe", "Ann", "B", "Bea", "Bo", "C", "Cal", "Cid", "D", "Dan", "Di",
                "E", "Ed", "Eli", "F", "fay", "Fox");
        assertEquals(sorted, shown());
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        // The first contact_title_view in the activity is the sticky header above the list; it
        // shows the letter of the group at the top.
        TextView sticky = main.findViewById(R.id.contact_title_view);
        assertEquals("A", sticky.getText().toString());
        // Scrolls in 10 px steps, at most 200 times (2000 px), until the first visible position
        // reaches Dan's index of 10, so that the "D" group is at the top.
        for (int i = 0; i < 200 && layout.findFirstVisibleItemPosition() < sorted.indexOf("Dan"); i++) {
            list().scrollBy(0, 10);
        }
        assertEquals("D", sticky.getText().toString());
        restart();
        assertEquals(sorted, shown());
    }

    /**
     * Flattens the adapter's data in its own order: header items become their title and contact
     * items their name, to compare with the expected sorted list.
     */
    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (ContactItem item : ((ContactListAdapter) list().getAdapter()).getData()) {
            shown.add(item.isHeadSticky() ? item.getTitle() : item.getContact().getName());
        }
        return shown;
    }

    /**
     * Clicks the last child of the contacts title bar, reads ContactsFragment's private actionMenu
     * popup by reflection, and clicks the item with the given text. Returns the latest
     * AlertDialog, which matters only for actions that open one.
     */
    private AlertDialog plusMenu(String action) throws Exception {
        ViewGroup titleBar = main.findViewById(R.id.titleBar_contacts);
        titleBar.getChildAt(titleBar.getChildCount() - 1).performClick();
        PopupWindow popup = (PopupWindow) field(ContactsFragment.class, "actionMenu").get(ContactsFragment.INSTANCE);
        assertTrue(popup.isShowing());
        withText(popup.getContentView(), action).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private TextView withInput(AlertDialog dialog) {
        // Input dialogs here are MaterialDialog instances, so the cast gives access to their edit
        // text.
        return ((MaterialDialog) dialog).getInputEditText();
    }

    private RecyclerView list() {
        // idle() runs first, so each lookup sees the list after the work posted by earlier actions
        // has run.
        idle();
        return main.findViewById(R.id.contact_list_view);
    }

    private int color(int id) {
        // Resolves the colour resource through the activity, for comparison with a TextView's
        // current text colour.
        return main.getColor(id);
    }

    private Uri image(String content) throws Exception {
        // A non-null content becomes a 400x400 QR code with no logo. The bitmap is written as a
        // PNG at quality 100 to a temp file, returned as a file Uri.
        Bitmap bitmap = content == null ? Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
                : XQRCode.createQRCodeWithLogo(content, 400, 400, null);
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
