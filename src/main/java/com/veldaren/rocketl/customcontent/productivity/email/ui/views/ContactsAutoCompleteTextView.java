/*
 * A multi-recipient autocomplete field that shows each chosen recipient as a chip image. The
 * `selected` list is the source of truth: setChips rebuilds the whole text from it, writing each
 * value followed by one space, and covers each value's character range with an ImageSpan drawn
 * from an inflated chip layout. The text watcher rebuilds chips when a space is typed and drops
 * any recipient whose value no longer appears in the text, telling the listener. Pressing Enter or
 * losing focus turns text typed after the chips into a recipient if it looks like an email address
 * or phone number. initialize must run before use to set the adapter, tokenizer and listeners;
 * onDetachedFromWindow clears them again.
 */
package com.veldaren.rocketl.customcontent.productivity.email.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.myhomescreen.messenger.home.emoji.lite.R;
import com.veldaren.rocketl.customcontent.productivity.email.adapters.ContactsAdapter;
import com.veldaren.rocketl.customcontent.productivity.email.utils.SpaceTokenizer;
import com.veldaren.rocketl.customcontent.productivity.email.vo.Contact;
import com.veldaren.rocketl.customcontent.productivity.email.vo.Recipient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class ContactsAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView
        implements AdapterView.OnItemClickListener {


    /**
     * Registered in initialize and removed in onDetachedFromWindow, so edits are only watched
     * between those calls.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // `count` is the number of characters inserted at `start`, so deletions never trigger
            // this; only an insertion whose first character is a space turns the finished token
            // into a chip.
            if (count >= 1) {
                if (charSequence.charAt(start) == ' ') {
                    setChips();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every edit, including the setText done by setChips; that text holds every
            // selected value, so that pass removes nothing.
            checkForRemovedSpan();

            // The else branch is simply the non-empty case: LinkMovementMethod lets the chips'
            // ClickableSpans take touches once there is text.
            if (TextUtils.isEmpty(getText().toString())) {
                setTextIsSelectable(true);
            } else if (!TextUtils.isEmpty(getText().toString())) {
                setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    };

    /**
     * Kept in the same order as the chips in the text, which both checkForPlainTextEmail and
     * setChips depend on to find where each value sits.
     */
    List<Recipient> selected = new ArrayList<>();
    ContactsAdapter contactsAdapter;
    OnRecipientsChangeListener onRecipientsChangeListener;

    public ContactsAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContactLimit(int limit) {
    }

    /**
     * Hands back the live list itself, so a caller that changes it changes what the next setChips
     * draws.
     */
    public List<Recipient> getSelected() {
        return selected;
    }

    public void setOnRecipientsChangeListener(OnRecipientsChangeListener onRecipientsChangeListener) {
        this.onRecipientsChangeListener = onRecipientsChangeListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter is consumed by returning true, so no newline or default editor action happens;
        // only the trailing text is checked.
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
            checkForPlainTextEmail();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            checkForPlainTextEmail();
        }
    }

    private void checkForPlainTextEmail() {
        String text = getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.size(); i++) {
            sb.append(selected.get(i).getValue());
            sb.append(" ");
        }
        String sbStr = sb.toString();
        if (sbStr.length() != text.length()) {
            if (sbStr.length() < text.length()) {
                String substring = text.substring(sbStr.length(), text.length());
                Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(substring);
                // find() accepts a match anywhere in the substring, but the whole substring, not
                // just the matched part, becomes the recipient's value.
                if (matcher.find() || Patterns.PHONE.matcher(substring).find()) {
                    addRecipient(new Recipient(substring));
                }
            }
        }
    }

    /**
     * SpaceTokenizer splits tokens on spaces, matching the single space setChips writes after each
     * chip, so completion only replaces the text typed after the last chip.
     */
    public void initialize(Context context, List<Recipient> recipients) {
        contactsAdapter = new ContactsAdapter(context, R.layout.item_contact_email, recipients);
        setAdapter(contactsAdapter);
        setTokenizer(new SpaceTokenizer());
        setOnItemClickListener(this);
        addTextChangedListener(textWatcher);
        // On regaining focus with existing text, the link movement method is restored so chips
        // react to touch again.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !TextUtils.isEmpty(getText().toString())) {
                    setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Dropdown items must be Recipients; the text put in place of the token on selection is
        // the recipient's value.
        Recipient recipient = (Recipient) selectedItem;
        return recipient.getValue();
    }

    public void addRecipient(Recipient recipient) {
        // Duplicates, as judged by equals, are ignored without a callback or redraw.
        if (selected.contains(recipient)) {
            return;
        }
        selected.add(recipient);
        if (onRecipientsChangeListener != null) {
            onRecipientsChangeListener.onRecipientAdded(recipient);
        }
        // Redraws the whole text from `selected`, so any partly typed text after the chips is
        // replaced.
        setChips();
    }


    void checkForRemovedSpan() {
        for (int i = selected.size() - 1; i >= 0; i--) {
            Recipient recipient = selected.get(i);
            if (!getText().toString().contains(recipient.getValue())) {
                selected.remove(recipient);
                if (onRecipientsChangeListener != null) {
                    onRecipientsChangeListener.onRecipientRemoved(recipient);
                }
            }
        }
    }


    public void setChips() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selected.size(); i++) {
            sb.append(selected.get(i).getValue());
            sb.append(" ");
        }
        // With nothing selected the text is left untouched, so typed text remains when there are
        // no chips.
        if (sb.length() == 0) {
            return;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());

        // Tracks where each value starts in the rebuilt text. Example: ["ab", "cde"] gives "ab cde
        // "; spans cover 0–2 and 3–6, and the +1 steps over each space.
        int startIndex = 0;
        for (int i = 0; i < selected.size(); i++) {
            Recipient recipient = selected.get(i);
            // A fresh, parentless view is inflated for every chip, filled by bindSpan, then turned
            // into a bitmap; it is never attached to a window.
            View contactSpan = View.inflate(getContext(), R.layout.layout_email_contact_span, null);
            bindSpan(recipient, contactSpan);

            Bitmap contactSpanBitmap = getBitmapFromView(contactSpan);
            ImageSpan imageSpan = new ImageSpan(getContext(), contactSpanBitmap);
            ClickableSpan clickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                }
            };

            String selectedTextStr = recipient.getValue();
            // EXCLUSIVE_EXCLUSIVE keeps text typed right before or after a chip from being drawn
            // as part of it.
            ssb.setSpan(imageSpan, startIndex, startIndex + selectedTextStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(clickSpan, startIndex, startIndex + selectedTextStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            startIndex += selectedTextStr.length() + 1;
        }

        // setText fires the text watcher again; the cursor is then moved past the final space so
        // typing continues after the last chip.
        setText(ssb);
        setSelection(getText().length());
    }

    /**
     * A view that already has a measured height is drawn at its current layout size over its
     * background, or white if it has none. Otherwise it is measured with no size limits, laid out
     * at its natural size at the origin and drawn without a fill. The freshly inflated chip views
     * from setChips have never been measured, so they take the second branch.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap;
        if (view.getMeasuredHeight() > 0) {
            returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null)
                bgDrawable.draw(canvas);
            else
                canvas.drawColor(Color.WHITE);
            view.draw(canvas);
        } else {
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);
        }
        return returnedBitmap;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // `position` indexes the adapter's filtered list, which holds the entries the dropdown is
        // currently showing.
        Recipient recipient = contactsAdapter.filtered.get(position);
        addRecipient(recipient);
    }

    void bindSpan(Recipient recipient, View view) {
        ImageView contactIv = view.findViewById(R.id.email_contact_chip_iv);
        TextView contactTv = view.findViewById(R.id.email_contact_chip_tv);
        // Contacts show their name and, if present, a photo. The photo is read at once, because
        // setChips draws the view into a bitmap straight after this. Any other recipient shows its
        // raw value.
        if (recipient instanceof Contact) {
            Contact contact = (Contact) recipient;
            if (contact.getPhotoUri() != null) {
                contactIv.setImageURI(Uri.parse(contact.getPhotoUri()));
            }
            contactTv.setText(contact.getName());
        } else {
            contactTv.setText(recipient.getValue());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        onRecipientsChangeListener = null;
        removeTextChangedListener(textWatcher);
        setOnItemClickListener(null);
        setOnFocusChangeListener(null);

        setAdapter(null);
        contactsAdapter = null;
        setTokenizer(null);
    }

    /**
     * onRecipientAdded fires only for new, non-duplicate recipients; onRecipientRemoved fires when
     * checkForRemovedSpan finds a value missing from the text.
     */
    public interface OnRecipientsChangeListener {

        void onRecipientAdded(Recipient recipient);

        void onRecipientRemoved(Recipient recipient);
    }
}
