/*
 * Fragment that collects SMS recipients in a contact autocomplete field and reports every change
 * to its host activity, if the host implements OnSMSRecipientListener. Contacts load at once when
 * READ_CONTACTS is granted; otherwise the permission is requested with code 202 and contacts load
 * on approval. The dialpad button asks the host to focus the field and switches it between
 * phone-number and text input. The field is held through a WeakReference that onDetach sets to
 * null, so callbacks arriving later must check it before use.
 */
package com.veldaren.rocketl.customcontent.sms.chat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.customcontent.productivity.email.ui.views.ContactsAutoCompleteTextView;
import com.veldaren.rocketl.customcontent.productivity.email.vo.Recipient;
import com.veldaren.rocketl.customcontent.sms.PhoneContactsController;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

public class SMSRecipientFragment extends Fragment {
    /**
     * Set in onCreateView and nulled in onDetach. getRecipients, addRecipient and
     * toggleKeyboardMode read it directly, so they expect the view to exist.
     */
    WeakReference<ContactsAutoCompleteTextView> autoCompleteTextView;
    ImageButton dialpadButton;
    OnSMSRecipientListener onSMSRecipientListener;
    PhoneContactsController phoneContactsController;

    public interface OnSMSRecipientListener {
        void onRecipientsChanged(List<Recipient> selected);
        void callKeyboardAndFocus(ContactsAutoCompleteTextView recipientsView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Timber.d("onAttach");
        // If the host does not implement the listener, recipient changes and dialpad requests go
        // nowhere.
        if(context instanceof OnSMSRecipientListener) {
            this.onSMSRecipientListener = (OnSMSRecipientListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Timber.d("onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.sms_recipient_fragment, container, false);

        this.autoCompleteTextView = new WeakReference<ContactsAutoCompleteTextView>(rootView.findViewById(R.id.contactsAutoCompleteTextView));

        // Adds and removals both report the whole current selection, not just the recipient that
        // changed.
        autoCompleteTextView.get().setOnRecipientsChangeListener(new ContactsAutoCompleteTextView.OnRecipientsChangeListener() {
            @Override
            public void onRecipientAdded(Recipient recipient) {
                if(onSMSRecipientListener != null) {
                    onSMSRecipientListener.onRecipientsChanged(getRecipients());
                }
            }

            @Override
            public void onRecipientRemoved(Recipient recipient) {
                if(onSMSRecipientListener != null) {
                    onSMSRecipientListener.onRecipientsChanged(getRecipients());
                }
            }
        });

        dialpadButton = rootView.findViewById(R.id.imageButton);
        // The host gets the field to focus it and show the keyboard first; only then does the
        // input type switch.
        dialpadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onSMSRecipientListener != null) {
                    onSMSRecipientListener.callKeyboardAndFocus(autoCompleteTextView.get());
                }
                toggleKeyboardMode();

            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Timber.d("onViewCreated");
        // When the permission is already granted, contacts load here; otherwise loading waits for
        // onRequestPermissionsResult.
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_CONTACTS)) {
            initializeContacts();
        } else {
            requestContactPerm();
        }

    }

    private void toggleKeyboardMode() {
        // Any type other than exactly TYPE_CLASS_PHONE switches to phone input, even a text type
        // with extra flags; phone input switches back to plain TYPE_CLASS_TEXT.
        if(autoCompleteTextView.get().getInputType() != InputType.TYPE_CLASS_PHONE) {
            autoCompleteTextView.get().setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            autoCompleteTextView.get().setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public List<Recipient> getRecipients() {
        return autoCompleteTextView.get().getSelected();
    }

    private void initializeContacts() {

        // The context is held weakly, so it may be null by the time the contacts arrive.
        WeakReference<Context> contextRef = new WeakReference<>(getContext());

        phoneContactsController = new PhoneContactsController(contextRef.get());
        phoneContactsController.getAllContacts(new PhoneContactsController.Callback() {
            @Override
            public void onSuccess(List<Recipient> phoneContacts) {
                // Contacts that arrive after onDetach cleared the field have nowhere to go.
                if(autoCompleteTextView == null || autoCompleteTextView.get() == null) {
                    return;
                }
                autoCompleteTextView.get().initialize(contextRef.get(), phoneContacts);
            }
        });
    }

    /**
     * Request code 202 must match the one checked in onRequestPermissionsResult.
     */
    private void requestContactPerm() {
        EasyPermissions.requestPermissions(this,
                "We need access to your contacts to suggest people from your address book",
                202,
                Manifest.permission.READ_CONTACTS);
    }

    public void addRecipient(Recipient recipient) {
        autoCompleteTextView.get().addRecipient(recipient);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial or cancelled request does nothing, and the field stays without contact
        // suggestions.
        if (requestCode == 202) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted, load the contacts
                initializeContacts();
            }
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(onSMSRecipientListener != null) {
            onSMSRecipientListener = null;
        }

        // Removing the change listener stops the view from calling back into a detached fragment
        // before the reference is dropped.
        if (autoCompleteTextView.get() != null) {
            autoCompleteTextView.get().setOnRecipientsChangeListener(null);
            autoCompleteTextView = null;
        }
    }
}
