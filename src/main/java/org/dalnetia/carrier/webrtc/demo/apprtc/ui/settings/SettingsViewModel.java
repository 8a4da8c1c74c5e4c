/*
 * Holds one fixed text string in LiveData, set once in the constructor and exposed to observers
 * through getText, which returns it typed as read-only LiveData.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc.ui.settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SettingsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SettingsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is settings fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
