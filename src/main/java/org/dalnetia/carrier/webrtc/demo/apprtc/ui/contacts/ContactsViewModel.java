/*
 * Holds one observable string for a contacts screen, set to fixed text in the constructor and
 * exposed read-only as LiveData.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.ui.contacts;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ContactsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public ContactsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is contacts fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
